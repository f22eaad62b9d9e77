/*
 * Drives a mediation adapter under Robolectric the way Google Mobile Ads would, and keeps a text
 * log of what happens. The constructor builds a resumed Activity and instantiates the adapter from
 * its class name. initialize and the adapter's load methods then receive configurations built from
 * serverParameters, along with one Load per format. Each Load records onSuccess or onFailure and,
 * on success, hands back a proxy callback that logs every call under the same format label. The
 * show methods put the ad on screen, tap it and close it, idling the main looper between steps so
 * posted callbacks land in events, which eventsOf filters by format.
 */
package mediationhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Google Mobile Ads' part for a mediation adapter under Robolectric: creates the adapter by
 * class name, hands it configurations, shows what it loads the way GMA does, and records (and
 * optionally prints) every callback the adapter makes.
 */
public class MediationHost {
    /**
     * CopyOnWriteArrayList lets callbacks append from other threads while eventsOf iterates over a
     * snapshot.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final Activity activity;
    public final Adapter adapter;
    private final String name;
    private final boolean print;

    public MediationHost(String name, String adapterClassName, boolean print) throws ReflectiveOperationException {
        this.name = name;
        this.print = print;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Needs a no-argument constructor; the version calls below run immediately, so an adapter
        // whose getVersionInfo or getSDKVersionInfo throws fails construction.
        adapter = (Adapter) Class.forName(adapterClassName).getDeclaredConstructor().newInstance();
        record("created " + adapterClassName + " | version " + adapter.getVersionInfo()
                + " | sdk " + adapter.getSDKVersionInfo());
    }

    public void record(String event) {
        events.add(event);
        if (print) {
            System.out.println("[" + name + "] " + event);
        }
    }

    public boolean has(String event) {
        return events.contains(event);
    }

    public static Bundle serverParameters(String parameter) {
        Bundle bundle = new Bundle();
        // A null parameter leaves the key out entirely, giving a bundle with no "parameter" entry.
        if (parameter != null) {
            bundle.putString("parameter", parameter);
        }
        return bundle;
    }

    public void initialize(Bundle... serverParameters) {
        // One MediationConfiguration per bundle in argument order; calling with no bundles passes
        // an empty list.
        List<MediationConfiguration> configurations = new ArrayList<>();
        for (Bundle bundle : serverParameters) {
            configurations.add(new MediationConfiguration(bundle));
        }
        adapter.initialize(activity, new InitializationCompleteCallback() {
            @Override
            public void onInitializationSucceeded() {
                record("init: onInitializationSucceeded");
            }

            @Override
            public void onInitializationFailed(String error) {
                record("init: onInitializationFailed " + error);
            }
        }, configurations);
        // Idles once so callbacks the adapter posts to the main looper during initialization are
        // recorded before this returns; work that finishes later on other threads is not waited
        // for.
        idle();
    }

    /** A load callback for one format; a success gets an event callback that records each call. */
    public <A, C> Load<A, C> load(String format, Class<C> callbackType) {
        return new Load<>(format, callbackType);
    }

    /**
     * Inner (non-static) so record writes to the enclosing host's events under this load's format
     * label.
     */
    public class Load<A, C> implements MediationAdLoadCallback<A, C> {
        final String format;
        final Class<C> callbackType;
        /**
         * Volatile because onSuccess or onFailure may run on another thread while await polls
         * these fields from the test thread.
         */
        public volatile A ad;
        public volatile AdError error;

        Load(String format, Class<C> callbackType) {
            this.format = format;
            this.callbackType = callbackType;
        }

        @Override
        public C onSuccess(A mediationAd) {
            ad = mediationAd;
            // The ad's simple class name lets tests check which ad type was produced, as in
            // "banner: onSuccess " followed by that name.
            record(format + ": onSuccess " + mediationAd.getClass().getSimpleName());
            return callbackType.cast(Proxy.newProxyInstance(callbackType.getClassLoader(),
                    new Class<?>[]{callbackType}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                // equals and hashCode are by identity, and any other Object method
                                // returns "<format> callback", so comparing or printing the proxy
                                // never adds an event.
                                return method.getName().equals("equals") ? proxy == args[0]
                                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                        : format + " callback";
                            }
                            // Each call becomes "<format>: <method>" plus describe(args), e.g.
                            // "rewarded: reportAdImpression" for a call with no arguments.
                            record(format + ": " + method.getName() + describe(args));
                            return null;
                        }
                    }));
        }

        @Override
        public void onFailure(AdError adError) {
            // error is set before recording, so await can stop as soon as it becomes non-null.
            error = adError;
            record(format + ": onFailure " + adError.getCode() + " " + adError.getMessage());
        }

        /** Runs the main looper until the load ends; returns the loaded ad, or null. */
        public A await() {
            // until gives up without throwing after 10 s, so a load that never ends also returns
            // null here; only error tells a failure apart from a timeout.
            until(() -> ad != null || error != null);
            return ad;
        }
    }

    private static String describe(Object[] args) {
        // Null args means a no-argument method, and such calls get no parentheses at all.
        if (args == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (Object arg : args) {
            if (arg instanceof AdError) {
                parts.add(((AdError) arg).getCode() + " " + ((AdError) arg).getMessage());
            } else if (arg instanceof RewardItem) {
                parts.add(((RewardItem) arg).getAmount() + " " + ((RewardItem) arg).getType());
            } else {
                parts.add(String.valueOf(arg));
            }
        }
        // Arguments are joined in order, e.g. an AdError with code 102 and message "Context is not
        // an Activity" becomes "(102 Context is not an Activity)".
        return "(" + String.join(", ", parts) + ")";
    }

    /** Puts the banner's view on screen, taps it, and closes what the tap opened. */
    public void showBanner(MediationBannerAd banner) {
        View view = banner.getView();
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Idles after attaching so work posted on attach runs before the tap, and again after the
        // click so its handling completes.
        idle();
        view.performClick();
        idle();
        // The click above is the tap, so this only dismisses a dialog the click may have opened.
        closeScreen(false);
    }

    /** Shows a full-screen ad (its showAd(Context)), taps it and closes it if it is on screen. */
    public void showFullScreen(Object ad) throws ReflectiveOperationException {
        showFullScreen(ad, activity);
    }

    public void showFullScreen(Object ad, Context context) throws ReflectiveOperationException {
        // getMethod resolves a public showAd(Context) on the ad's runtime class; an exception
        // thrown by showAd arrives wrapped in InvocationTargetException.
        ad.getClass().getMethod("showAd", Context.class).invoke(ad, context);
        idle();
        // closeScreen does nothing when no dialog is showing, as when the show failed.
        closeScreen(true);
    }

    /**
     * Renders a native ad in a NativeAdView with headline and call-to-action views, hands the
     * views to the mapper's trackViews, and taps the call to action.
     */
    public void showNative(Object mapper, String headline, String callToAction) throws ReflectiveOperationException {
        NativeAdView container = new NativeAdView(activity);
        TextView headlineView = new TextView(activity);
        headlineView.setText(headline);
        Button callToActionView = new Button(activity);
        callToActionView.setText(callToAction);
        container.addView(headlineView);
        container.addView(callToActionView);
        container.setHeadlineView(headlineView);
        container.setCallToActionView(callToActionView);
        activity.addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Map<String, View> clickable = new HashMap<>();
        // Both views go in as clickable under the keys "3001" and "3002"; the non-clickable map
        // passed below is empty.
        clickable.put("3001", headlineView);
        clickable.put("3002", callToActionView);
        // Recorded before trackViews, so the log shows the render ahead of any callback that
        // trackViews triggers.
        record("native: shown | headline=" + headline + " | callToAction=" + callToAction);
        mapper.getClass().getMethod("trackViews", View.class, Map.class, Map.class)
                .invoke(mapper, container, clickable, Collections.<String, View>emptyMap());
        idle();
        // The tap comes after trackViews and an idle, so the mapper already has the views when the
        // click arrives.
        callToActionView.performClick();
        idle();
    }

    /** Taps (if asked) and closes the dialog an ad put on screen, if any. */
    private void closeScreen(boolean tap) {
        // Only the most recently created dialog is checked; one already dismissed by an earlier
        // show fails isShowing and is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        if (tap) {
            ViewGroup content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
            // Taps the first child of the dialog's content frame and idles so the click's
            // callbacks are recorded before the dismiss.
            content.getChildAt(0).performClick();
            idle();
        }
        // Dismisses and then idles so dismiss listeners, and the callbacks they post, run before
        // this returns.
        dialog.dismiss();
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (up to 10 s: loads may wait on a server). */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // Idles before the first check so already posted work can satisfy the condition without
        // any sleep.
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns with the condition possibly still false.
                Thread.currentThread().interrupt();
                return;
            }
            idle();
        }
    }

    public List<String> eventsOf(String format) {
        List<String> result = new ArrayList<>();
        for (String event : events) {
            // The ": " in the prefix keeps "rewarded" from matching "rewarded interstitial: ..."
            // entries; "banner: onSuccess X" yields "onSuccess X".
            if (event.startsWith(format + ": ")) {
                result.add(event.substring(format.length() + 2));
            }
        }
        return result;
    }

    @SafeVarargs
    public static <T> List<T> list(T... items) {
        // Arrays.asList gives a fixed-size list whose equals compares elements in order, so it can
        // be compared directly with eventsOf results.
        return Arrays.asList(items);
    }
}
