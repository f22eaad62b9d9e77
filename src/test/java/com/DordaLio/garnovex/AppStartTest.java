/*
 * Checks that the test application is BaseApplication and that a fully started AppActivity lays a
 * splash cover over its content, registers with ToolsSDK and reports the end of ad initialisation
 * to the game. The file also holds await, the polling helper the other test classes share.
 */
package com.DordaLio.garnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvotor.game.sdklibrary.tools.ToolsSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The app starts as its host starts it: BaseApplication from the manifest, then AppActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void clearCalls() {
        GameNatives.calls.clear();
    }

    @Test
    public void startsWithSplashCoverToolsSdkAndAds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cover is expected as the last, topmost child of the content view.
        View cover = content.getChildAt(content.getChildCount() - 1);
        assertTrue(cover instanceof ImageView);
        assertEquals(activity, ToolsSDK.getActivity());

        await(() -> GameNatives.calls.contains("onAdmobInitFinish()"));

        AppActivity.hideSplashCover();
        // Looper time is advanced 300 ms, so any cover removal scheduled within that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertNull(cover.getParent());
        assertNull(activity.getWindow().getDecorView().getBackground());
    }

    /**
     * await polls the condition, idling the main looper and sleeping 10 ms between checks so
     * background threads can progress. It fails after 10 s and lists the callbacks seen so far.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; game callbacks so far: " + GameNatives.calls);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
