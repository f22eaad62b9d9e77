/*
 * Exercises the screen jobs of a running AppActivity and of the MultiDex loading screen under
 * Robolectric, and checks them through the static game callback log GameNatives.calls. Each test
 * starts the activity, acts on it, then runs the main looper's posted work with idle() or with
 * AppStartTest.await before asserting. The reminder test arms, fires and stops an alarm and
 * inspects the posted notification. The swipe test feeds touch sequences to the GL view and
 * changes SDK_INT for one gesture. The loading screen test turns System.exit into an exception
 * through a temporary SecurityManager.
 */
package com.DordaLio.garnovex;

import static com.DordaLio.garnovex.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.garnovex.toolkit.LoginLibrary;

import com.facebook.login.LoginManager;

import org.cocos2dx.cpp.WakeupAlarmManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The app's screen jobs from a started AppActivity (splash without a window background, reminder,
 * edge swipes, Facebook relay) and the MultiDex loading screen, with the game callbacks recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreenJobsTest {
    /**
     * GameNatives.calls is static and outlives each test, so without this clear an earlier test's
     * callbacks would break exact-list assertions such as the swipe order.
     */
    @Before
    public void clearCalls() {
        GameNatives.calls.clear();
    }

    /**
     * setup() runs the whole start sequence up to resume, so callers get a visible, resumed
     * activity.
     */
    private static AppActivity startApp() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void noWindowBackgroundMeansNoSplashCover() {
        // Only create() runs here, and the theme is set before it so the window is built without a
        // background drawable.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        controller.get().setTheme(android.R.style.Theme_NoDisplay);
        AppActivity activity = controller.create().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A single child means no splash cover ImageView was laid over the content.
        assertEquals(1, content.getChildCount());

        // Hiding the cover must also work when there is no cover, and it must leave the decor
        // background null once the looper runs.
        AppActivity.hideSplashCover();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getWindow().getDecorView().getBackground());
    }

    @Test
    public void reminderPostsNotificationRearmsAndStops() {
        AppActivity activity = startApp();
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);

        long before = System.currentTimeMillis();
        // The bounds below show that the 60 is in seconds: the trigger lands 60_000 ms ahead.
        WakeupAlarmManager.sendRemind(activity, 60);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The clock is read both before and after the call, so the trigger must fall between those
        // two times plus 60 s.
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);

        // Firing delivers the alarm's broadcast, and idling the looper lets the receiver post the
        // notification and re-arm.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 1001, and its title, text and tap intent are then
        // checked.
        Notification notification = shadowOf(nm).getNotification(1001);
        assertNotNull(notification);
        assertEquals("GarnoVex", shadowOf(notification).getContentTitle().toString());
        assertEquals(activity.getString(R.string.local_reminder_content), shadowOf(notification).getContentText().toString());
        // The tap intent reopens AppActivity and carries the 24-hour reminder type under its extra
        // name.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(AlarmReceiver.ALARM_NOTIFY_TYPE_24HOUR, open.getIntExtra(AlarmReceiver.ALARM_NOTIFY_TYPE_NAME, 0));

        // Re-armed for the next day, replacing the fired one.
        List<ShadowAlarmManager.ScheduledAlarm> rearmed = alarms.getScheduledAlarms();
        // Exactly one alarm after firing shows that the new alarm replaced the fired one rather
        // than adding a second.
        assertEquals(1, rearmed.size());
        // 86_400_000 ms is one day, so the new trigger is at least a day after the first call.
        assertTrue(rearmed.get(0).getTriggerAtMs() >= before + 86_400_000L);

        // Stopping cancels the pending alarm and leaves none scheduled.
        WakeupAlarmManager.stopRemind(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void edgeSwipesReachTheGame() {
        AppActivity activity = startApp();
        View glView = activity.getGLSurfaceView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Every swipe travels a third of the screen width; for example, a 480 px wide screen gives
        // 160 px.
        int move = w / 3;

        // Each start point sits 1 px inside an edge, so the gesture begins at that edge.
        swipe(glView, w / 2f, 1, w / 2f, 1 + move);           // from the top
        swipe(glView, w / 2f, h - 1, w / 2f, h - 1 - move);   // from the bottom
        swipe(glView, 1, h / 2f, 1 + move, h / 2f);           // from the left
        swipe(glView, w - 1, h / 2f, w - 1 - move, h / 2f);   // from the right: not on Android 13+
        shadowOf(Looper.getMainLooper()).idle();
        // Only three callbacks are expected: at the runner's default SDK level the right-edge
        // swipe reaches no game callback.
        assertEquals(Arrays.asList("onEdgeSwipeTopToBottom()", "onEdgeSwipeBottomToTop()",
                "onEdgeSwipeLeftToRight()"), swipes());

        // Below Android 13 the swipe from the right edge reaches the game too.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 for this one swipe and restored in finally, so a failure cannot
        // leave later tests on the wrong level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            swipe(glView, w - 1, h / 2f, w - 1 - move, h / 2f);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The fourth callback is appended after the earlier three, and their order is kept.
        assertEquals(Arrays.asList("onEdgeSwipeTopToBottom()", "onEdgeSwipeBottomToTop()",
                "onEdgeSwipeLeftToRight()", "onEdgeSwipeRightToLeft()"), swipes());
    }

    private static List<String> swipes() {
        // The stream keeps the log's order, so the assertions also check the order of the swipes.
        return GameNatives.calls.stream().filter(c -> c.startsWith("onEdgeSwipe")).collect(Collectors.toList());
    }

    private static void swipe(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // All four events share downTime t and are 10 ms apart: a down, a move to the midpoint, a
        // move to the end, then an up, which forms one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void facebookLoginReachesTheGame() {
        AppActivity activity = startApp();
        LoginLibrary.facebookLogin();
        // The login intent started for result is kept, so the reply can be routed back to it
        // through receiveResult.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());

        Intent result = new Intent().putExtra(LoginManager.EXTRA_PROFILE, "{\"id\":\"fb-1001\",\"name\":\"Ann\"}");
        // The reply carries a profile JSON in the extra, and the game should get its id.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, result);
        // Delivery can be asynchronous, so the log is polled until the success callback with that
        // id appears.
        await(() -> GameNatives.calls.contains("onFacebookLoginSuccess(fb-1001)"));
    }

    @Test
    public void loadingScreenInstallsFinishesAndExits() {
        // System.exit stays in the app: here it is turned into an exception so the test JVM lives on.
        SecurityManager previous = System.getSecurityManager();
        // checkPermission accepts every check, including the later restore of the previous
        // manager, while checkExit throws with the status in its message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        ActivityController<LoadResActivity> screen = Robolectric.buildActivity(LoadResActivity.class);
        try {
            screen.setup();
            // await(() -> false) keeps running the looper until the app's exit throws; if no exit
            // comes within 10 s, await's AssertionError is not caught and fails the test.
            await(() -> false);
        } catch (SecurityException e) {
            // The loading screen must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored in finally, whatever happened, so later tests can
            // exit normally.
            System.setSecurityManager(previous);
        }
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        // The loading view tree is checked after the exit: its first child's first child is the
        // progress bar.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        assertTrue(screen.get().isFinishing());
        // The install must have written at least one log line under the MainApplication tag.
        assertFalse(ShadowLog.getLogsForTag("MainApplication").isEmpty());
    }
}
