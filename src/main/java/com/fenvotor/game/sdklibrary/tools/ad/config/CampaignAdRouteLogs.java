/*
 * Turns campaign ad-route state into plain log lines and returns them as lists without printing
 * anything. A header line names the route, format and profile, with the day and the full-show
 * count. Each selected reference of the route's FormatPair then adds an indented detail line with
 * its key, source, value, status, stage, reason and entry count. A null context gives a single
 * legacy line instead. The initial, switch and local-fallback builders differ only in the profile
 * they name and the references they list, while createLogMessage summarises a resolver RouteResult
 * in one string.
 */
package com.fenvotor.game.sdklibrary.tools.ad.config;

import java.util.ArrayList;
import java.util.List;

/** Builds the log lines that tell which campaign route and ad list each format uses. */
public final class CampaignAdRouteLogs {
    private CampaignAdRouteLogs() {
    }

    /** The route a manager was started with, kept for its later switch log. */
    public static final class CampaignRouteContext {
        public final String routeId;
        public final String format;
        public final CampaignAdRouteResolver.FormatPair pair;

        public CampaignRouteContext(String routeId, String format, CampaignAdRouteResolver.FormatPair pair) {
            this.routeId = routeId;
            this.format = format;
            this.pair = pair;
        }
    }

    /** A route section that fell back to the local config. */
    public static final class RouteSection {
        public final String routeId;
        public final String format;
        public final CampaignAdRouteResolver.FormatPair pair;

        public RouteSection(String routeId, String format, CampaignAdRouteResolver.FormatPair pair) {
            this.routeId = routeId;
            this.format = format;
            this.pair = pair;
        }
    }

    /**
     * Whenever pair is set, both the primary and the secondary lines are added. A null reference
     * among them reads "none" rather than being skipped.
     */
    public static List<String> buildRouteLogs(CampaignRouteContext context, String profile, int day, int fullShowCount) {
        List<String> lines = new ArrayList<>();
        if (context == null) {
            lines.add("campaign_route route=legacy profile=" + profile);
            return lines;
        }
        lines.add("campaign_route route=" + context.routeId + " format=" + context.format + " profile=" + profile
                + " day=" + day + " full_show_count=" + fullShowCount);
        if (context.pair != null) {
            lines.add(referenceLine("primary", context.pair.primary, context.pair.primaryConfig));
            lines.add(referenceLine("secondary", context.pair.secondary, context.pair.secondaryConfig));
        }
        return lines;
    }

    /**
     * Delegates unchanged to buildRouteLogs, so both give the same lines.
     */
    public static List<String> buildInitialRouteLogs(CampaignRouteContext context, String profile, int day, int fullShowCount) {
        return buildRouteLogs(context, profile, day, fullShowCount);
    }

    /**
     * Always names profile=secondary and lists only the secondary reference, even when a primary
     * exists.
     */
    public static List<String> buildSwitchLogs(CampaignRouteContext context, int day, int fullShowCount) {
        List<String> lines = new ArrayList<>();
        if (context == null) {
            lines.add("campaign_route_switch route=legacy profile=secondary");
            return lines;
        }
        lines.add("campaign_route_switch route=" + context.routeId + " format=" + context.format
                + " profile=secondary day=" + day + " full_show_count=" + fullShowCount);
        if (context.pair != null) {
            lines.add(referenceLine("secondary", context.pair.secondary, context.pair.secondaryConfig));
        }
        return lines;
    }

    /**
     * Delegates unchanged to buildSwitchLogs.
     */
    public static List<String> buildSwitchRouteLogs(CampaignRouteContext context, int day, int fullShowCount) {
        return buildSwitchLogs(context, day, fullShowCount);
    }

    /**
     * Unlike the other builders, this one has no null check, so section must not be null. It lists
     * only the primary reference under profile=local_fallback.
     */
    public static Iterable<String> createRouteLog(RouteSection section, int day, int fullShowCount) {
        List<String> lines = new ArrayList<>();
        lines.add("campaign_route route=" + section.routeId + " format=" + section.format
                + " profile=local_fallback day=" + day + " full_show_count=" + fullShowCount);
        if (section.pair != null) {
            lines.add(referenceLine("primary", section.pair.primary, section.pair.primaryConfig));
        }
        return lines;
    }

    /**
     * With no route, the string ends in route=legacy and has no switch_condition, for example
     * "campaign_route_result reason=R campaign=C country=X route=legacy".
     */
    public static String createLogMessage(CampaignAdRouteResolver.RouteResult result) {
        if (result == null) {
            return "campaign_route_result none";
        }
        return "campaign_route_result reason=" + result.reason + " campaign=" + result.campaign
                + " country=" + result.country + " route=" + (result.route == null ? "legacy" : result.route.routeId)
                + (result.route == null ? "" : " switch_condition=" + result.route.flags);
    }

    /**
     * Indented by two spaces to sit under its header line. A null config counts as zero entries,
     * so a reference without a parsed list still logs its key and status with entries=0.
     */
    private static String referenceLine(String name, CampaignAdRouteResolver.AdReference reference, AdConfigSet config) {
        if (reference == null) {
            return "  " + name + " none";
        }
        return "  " + name + " key=" + reference.key + " source=" + reference.source + " value=" + reference.displayValue
                + " status=" + reference.status + " stage=" + reference.stage + " reason=" + reference.reason
                + " entries=" + (config == null ? 0 : config.entries().size());
    }
}
