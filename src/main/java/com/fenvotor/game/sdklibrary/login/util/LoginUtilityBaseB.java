/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.fenvotor.game.sdklibrary.login.util;

public abstract class LoginUtilityBaseB {
}
