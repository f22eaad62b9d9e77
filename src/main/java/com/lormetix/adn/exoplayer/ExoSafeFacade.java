/*
 * Guards each entry into ExoPlayer code. Every method first asks ExoPlayerGate whether ExoPlayer
 * is available, then runs the call and turns any throwable into a null, false or silent return.
 * Linkage errors, such as a missing Media3 class, are reported as CLASS_NOT_FOUND, and other
 * unexpected throwables as INIT_EXCEPTION; both disable ExoPlayer and persist that. A
 * VirtualMachineError never does.
 */
package com.lormetix.adn.exoplayer;

import android.content.Context;

import com.lormetix.adn.player.Player2;
import com.lormetix.adn.player.PlayerListener;

public abstract class ExoSafeFacade {

    public static Player2 createView(Context context, PlayerListener listener, boolean useSharedPool) {
        if (!ExoPlayerGate.isAvailable()) {
            return null;
        }

        try {
            // Here a RuntimeException from the constructor is not caught on its own, so it reaches
            // the Throwable branch and disables ExoPlayer.
            return new ExoTextureView(context, listener, useSharedPool);
        } catch (LinkageError e) {
            ExoPlayerGate.onClassNotFound(e);
            return null;
        } catch (VirtualMachineError e) {
            return null;
        } catch (Throwable t) {
            ExoPlayerGate.onInitException(t);
            return null;
        }
    }

    public static void preWarmPool() {
        if (!ExoPlayerGate.isAvailable()) {
            return;
        }

        try {
            // Unlike createView and isCached, pre-warming and preloading ignore runtime exceptions
            // without disabling ExoPlayer.
            ExoPlayerPool.preWarm();
        } catch (LinkageError e) {
            ExoPlayerGate.onClassNotFound(e);
        } catch (VirtualMachineError e) {
        } catch (RuntimeException e) {
        } catch (Throwable t) {
            ExoPlayerGate.onInitException(t);
        }
    }

    public static void preload(String sourceUri, long bytesToPreload, int bitrateBps, PreloadCache.PreloadListener listener) {
        if (!ExoPlayerGate.isAvailable()) {
            return;
        }

        try {
            PreloadCache.preloadAsync(sourceUri, bytesToPreload, (long) bitrateBps, listener);
        } catch (LinkageError e) {
            ExoPlayerGate.onClassNotFound(e);
        } catch (VirtualMachineError e) {
        } catch (RuntimeException e) {
        } catch (Throwable t) {
            ExoPlayerGate.onInitException(t);
        }
    }

    public static boolean isCached(String sourceUri) {
        if (!ExoPlayerGate.isAvailable()) {
            return false;
        }

        try {
            return PreloadCache.isFullyCached(sourceUri);
        } catch (LinkageError e) {
            ExoPlayerGate.onClassNotFound(e);
            return false;
        } catch (VirtualMachineError e) {
            return false;
        } catch (Throwable t) {
            ExoPlayerGate.onInitException(t);
            return false;
        }
    }
}
