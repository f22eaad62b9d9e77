/*
 * Stand-in for the Cocos2d-x engine data manager (device performance hints); there is no engine
 * to tune here.
 */
package org.cocos2dx.lib;

public class Cocos2dxEngineDataManager {
    public static void disable() {
    }
}
