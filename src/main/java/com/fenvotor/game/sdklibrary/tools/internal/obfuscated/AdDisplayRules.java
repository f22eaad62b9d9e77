/*
 * Decides whether an ad may be shown: global switch on, not a paid user, screen enabled, and a
 * non-null SwitchCondition whose matches check accepts the session count and active days.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

public final class AdDisplayRules {
    private AdDisplayRules() {
    }

    public static boolean canDisplay(
            boolean globalEnabled,
            boolean paidUser,
            boolean screenEnabled,
            SwitchCondition switchCondition,
            int sessionCount,
            int activeDays) {
        return globalEnabled
                && !paidUser
                && screenEnabled
                && switchCondition != null
                && switchCondition.matches(sessionCount, activeDays);
    }
}
