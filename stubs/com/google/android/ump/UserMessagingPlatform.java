/*
 * Stand-in for the User Messaging Platform: one consent state per process; a shown form is
 * answered at once with consent given and dismissed on the main looper; the forms shown are
 * kept in order for tests.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserMessagingPlatform {
    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();
    /** "consent" or "privacy_options" for each form shown. */
    public static final List<String> shownForms = new CopyOnWriteArrayList<>();

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    /** Shows the consent form when consent is required and not yet given. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        final boolean required = CONSENT_INFORMATION.getConsentStatus() == ConsentInformation.REQUIRED;
        dismiss(activity, required, "consent", listener);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        boolean required = CONSENT_INFORMATION.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        if (!required) {
            fail(listener, new FormError(3, "Privacy options form is not required."));
            return;
        }
        dismiss(activity, true, "privacy_options", listener);
    }

    private static void dismiss(final Activity activity, final boolean shown, String form,
                                final ConsentForm.OnConsentFormDismissedListener listener) {
        if (shown && activity != null) {
            shownForms.add(form);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shown && activity == null) {
                    listener.onConsentFormDismissed(new FormError(1, "No activity to show the form."));
                    return;
                }
                if (shown) {
                    CONSENT_INFORMATION.onConsentGiven();
                }
                listener.onConsentFormDismissed(null);
            }
        });
    }

    private static void fail(final ConsentForm.OnConsentFormDismissedListener listener, final FormError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(error);
            }
        });
    }
}
