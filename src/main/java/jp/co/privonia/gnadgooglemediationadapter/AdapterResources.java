/*
 * Holds no members beyond a private constructor, so it cannot be instantiated.
 */
package jp.co.privonia.gnadgooglemediationadapter;

/**
 *  広告SDKアダプタのリソースキー定義　
 */
public final class AdapterResources {
    private AdapterResources() {
    }
}
