/*
 * Bridges a host Activity's start, resume, pause, stop and destroy events to a
 * GNSLifecycleCallback. For a LifecycleOwner activity, it adds an androidx lifecycle observer.
 * Otherwise it registers application-wide activity callbacks and keeps only events whose activity
 * is the host, by identity. On destroy, either path calls onHostDestroy and then unbind, which
 * detaches whichever hook was used and clears the references.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class GNSLifecycleBinder implements Application.ActivityLifecycleCallbacks {
    public interface GNSLifecycleCallback {
        void onHostStart();

        void onHostStop();

        void onHostResume();

        void onHostPause();

        void onHostDestroy();
    }

    private Activity mHostActivity;
    private Application mApplication;
    private Lifecycle mLifecycle;
    private DefaultLifecycleObserver mObserver;
    private final GNSLifecycleCallback mCallback;

    /**
     * With a null activity or callback, nothing is registered; the callback is still stored, and
     * unbind has nothing to release.
     */
    public GNSLifecycleBinder(@NonNull Activity ownerActivity, @NonNull GNSLifecycleCallback callback) {
        mCallback = callback;
        if (ownerActivity == null || callback == null) {
            // 何もしない
            return;
        }
        if (ownerActivity instanceof LifecycleOwner) {
            // LifecycleOwner の場合
            mLifecycle = ((LifecycleOwner)ownerActivity).getLifecycle();
            mObserver = new DefaultLifecycleObserver() {
                @Override
                public void onStart(@NonNull LifecycleOwner owner) {
                    mCallback.onHostStart();
                }

                @Override
                public void onResume(@NonNull LifecycleOwner owner) {
                    mCallback.onHostResume();
                }

                @Override
                public void onPause(@NonNull LifecycleOwner owner) {
                    mCallback.onHostPause();
                }

                @Override
                public void onStop(@NonNull LifecycleOwner owner) {
                    mCallback.onHostStop();
                }

                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    mCallback.onHostDestroy();
                    unbind();
                }
            };
            // An androidx observer added late is first brought up to the owner's current state, so
            // onStart and onResume fire here if the host is already running.
            mLifecycle.addObserver(mObserver);
        } else {
            // LifecycleOwner でない場合
            mHostActivity = ownerActivity;
            mApplication = ownerActivity.getApplication();
            if (mApplication != null) {
                mApplication.registerActivityLifecycleCallbacks(this);
            }
            // Registration only sees later transitions, so onHostStart is reported once right
            // away; later starts arrive through onActivityStarted.
            mCallback.onHostStart();
        }
    }

    private boolean isHost(Activity hostActivity) {
        // Matches by reference, so events from other activities in the app are ignored.
        return (hostActivity != null) && (hostActivity == mHostActivity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (isHost(activity)) {
            mCallback.onHostStart();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (isHost(activity)) {
            mCallback.onHostResume();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (isHost(activity)) {
            mCallback.onHostPause();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (isHost(activity)) {
            mCallback.onHostStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (isHost(activity)) {
            mCallback.onHostDestroy();
            // Unregisters after the destroy callback, so no events for this host arrive after it.
            unbind();
        }
    }

    /**
     * Can be called repeatedly; later calls find the fields already null and do nothing.
     */
    public void unbind() {
        if (mLifecycle != null && mObserver != null) {
            mLifecycle.removeObserver(mObserver);
        }
        mLifecycle = null;
        mObserver = null;
        if (mApplication != null) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
            mApplication = null;
        }
        mHostActivity = null;
    }

}
