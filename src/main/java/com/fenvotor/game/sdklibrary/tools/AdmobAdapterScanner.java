/*
 * Reports which ad mediation adapters can be loaded and what versions they have, using reflection
 * only, so no adapter class is referenced directly. getAdapterList caches the result of one scan.
 * The scan walks BUILD_CONFIGS in order and reads each adapter's ADAPTER_VERSION through
 * readAdapterVersion. It takes the SDK version from the first three segments of that value, or for
 * zmaticoo asks the SDK itself, then appends a privonia item detected by class presence. A class
 * that cannot be loaded drops its adapter from the list, while a loaded class with an unreadable
 * version yields "unknown".
 */
package com.fenvotor.game.sdklibrary.tools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 版本扫描器
 * <p>
 * 通过反射读取主流广告适配器的 BuildConfig.ADAPTER_VERSION，
 * 获取适配器版本与底层 SDK 版本。
 */
public final class AdmobAdapterScanner {

    /**
     * Log tag passed to every warning written by this class.
     */
    private static final String TAG = "AdapterScanner";
    /**
     * Placeholder returned when a class loads but its version value is null, blank or unreadable.
     */
    private static final String UNKNOWN = "unknown";
    private static final String ADAPTER_VERSION_FIELD = "ADAPTER_VERSION";
    /**
     * Cached scan result; volatile so the unlocked isEmpty check in getAdapterList sees a list
     * assigned under the lock by another thread. It starts as an empty list, which getAdapterList
     * treats as not yet scanned.
     */
    private static volatile ArrayList<AdapterInfoItem> mAdapterList = new ArrayList<>();

    private AdmobAdapterScanner() {
    }

    /**
     * 广告适配器列表，用于绑定 BuildConfig 类名与适配器名称。
     */
    private static final AdapterBuildConfig[] BUILD_CONFIGS = {
            new AdapterBuildConfig("applovin", "com.applovin.mediation.BuildConfig"),
            new AdapterBuildConfig("chartboost", "com.google.ads.mediation.chartboost.BuildConfig"),
            new AdapterBuildConfig("facebook", "com.google.ads.mediation.facebook.BuildConfig"),
            new AdapterBuildConfig("fyber", "com.google.ads.mediation.fyber.BuildConfig"),
            new AdapterBuildConfig("inmobi", "com.google.ads.mediation.inmobi.BuildConfig"),
            new AdapterBuildConfig("ironsource", "com.google.ads.mediation.ironsource.BuildConfig"),
            new AdapterBuildConfig("mintegral", "com.google.ads.mediation.mintegral.BuildConfig"),
            new AdapterBuildConfig("moloco", "com.google.ads.mediation.moloco.BuildConfig"),
            new AdapterBuildConfig("pangle", "com.google.ads.mediation.pangle.BuildConfig"),
            new AdapterBuildConfig("unity", "com.google.ads.mediation.unity.BuildConfig"),
            new AdapterBuildConfig("vungle", "com.vungle.mediation.BuildConfig"),
            new AdapterBuildConfig("bidmachine", "com.google.ads.mediation.bidmachine.BuildConfig"),
            new AdapterBuildConfig("line", "com.google.ads.mediation.line.BuildConfig"),
            new AdapterBuildConfig("pubmatic", "com.google.ads.mediation.pubmatic.BuildConfig"),
            new AdapterBuildConfig("soltalin", "net.soltalin.sdk.adapter.BuildConfig"),
            new AdapterBuildConfig("bigo", "com.google.ads.mediation.bigo.BuildConfig"),
            new AdapterBuildConfig("tornerel", "com.google.ads.mediation.tornerel.BuildConfig"),
            new AdapterBuildConfig("lormetix", "com.google.ads.mediation.lormetix.LormeTixCustomEvent"),
            new AdapterBuildConfig("zmaticoo", "com.maticoo.sdk.mediation.admob.BuildConfig"),
    };

    /**
     * 获取广告适配器列表
     *
     * @return 每项为 AdapterInfoItem：{适配器名, 适配器版本, SDK版本}。
     */
    public static List getAdapterList() {
        // Fast path without locking. Because an empty list means not scanned, a device with no
        // matching adapters rescans on every call.
        if (!mAdapterList.isEmpty()) {
            return mAdapterList;
        }
        // 避免并发重复扫描：双重检查加锁
        synchronized (AdmobAdapterScanner.class) {
            if (mAdapterList.isEmpty()) {
                // The cast holds because scanBuildConfigVersions always builds an ArrayList;
                // callers receive this shared list itself, not a copy.
                mAdapterList = (ArrayList<AdapterInfoItem>) scanBuildConfigVersions();
            }
            return mAdapterList;
        }
    }

    /**
     * 从版本号字符串中提取前三段，用作SDK版本的近似值。
     *
     * @param version 完整的适配器版本字符串
     * @return 前三段，例如 "7.8.0.123" → "7.8.0"
     */
    private static String getShortVersion(String version) {
        // Null passes through unchanged, but the scan never hands this method null because it
        // skips those adapters first.
        if (version == null) return null;

        // Splits on a literal dot: "unknown" has no dot and comes back as is, and "22.3" keeps
        // both segments as "22.3".
        String[] segments = version.split("\\.");
        int count = Math.min(segments.length, 3);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(".");
            sb.append(segments[i]);
        }
        return sb.toString();
    }

    /**
     * 从适配器的 BuildConfig.ADAPTER_VERSION 读取适配器版本。
     *
     * @param classLoader  进行扫描的类加载器
     * @param buildConfigClassName  要读取的 BuildConfig 类名称
     * @return 适配器版本字符串；如果缺少或为空，则为 "unknown"；
     * 如果类本身不存在，则为 null。
     */
    private static String readAdapterVersion(ClassLoader classLoader, String buildConfigClassName) {
        Class<?> buildConfigClass;

        try {
            // Passing false loads the class without running its static initializers.
            // ClassNotFoundException is the ordinary absent-adapter case and is not logged.
            buildConfigClass = Class.forName(buildConfigClassName, false, classLoader);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Throwable t) {
            // Other load failures, such as linkage errors, are logged and treated like absence.
            ToolsLogUtils.w(TAG, "Failed to load BuildConfig class: " + buildConfigClassName, t);
            return null;
        }

        try {
            Field field;
            try {
                // getField finds only public fields, so a non-public ADAPTER_VERSION falls back to
                // getDeclaredField with access forced on. If neither exists, the
                // NoSuchFieldException reaches the outer catch and gives UNKNOWN.
                field = buildConfigClass.getField(ADAPTER_VERSION_FIELD);
            } catch (NoSuchFieldException e) {
                field = buildConfigClass.getDeclaredField(ADAPTER_VERSION_FIELD);
                field.setAccessible(true);
            }

            // A null target works only for a static field; an instance field throws and ends in
            // UNKNOWN.
            Object value = field.get(null);
            if (value == null) {
                return UNKNOWN;
            }

            // String.valueOf lets a non-String constant, such as a number, still produce a version
            // string.
            String version = String.valueOf(value).trim();
            return version.isEmpty() ? UNKNOWN : version;
        } catch (Throwable t) {
            ToolsLogUtils.w(TAG, "Failed to read ADAPTER_VERSION from: " + buildConfigClassName, t);
            return UNKNOWN;
        }
    }

    /**
     * 从{@code jp.co.privonia.gnadsdk.BuildConfig}中读取VERSION_NAME。
     *
     * @param classLoader 进行扫描的类加载器
     * @return SDK版本字符串；若缺失则返回"unknown"
     */
    private static String readPrivoniaSdkVersion(ClassLoader classLoader) {
        try {
            Class<?> buildConfigClass = Class.forName("jp.co.privonia.gnadsdk.BuildConfig", false, classLoader);
            // Unlike readAdapterVersion, only a public VERSION_NAME is read, and a missing class
            // is logged and gives UNKNOWN rather than null. It runs only after an adapter class
            // was detected.
            Field field = buildConfigClass.getField("VERSION_NAME");
            Object value = field.get(null);

            if (value == null) {
                return UNKNOWN;
            }

            String version = String.valueOf(value).trim();
            return version.isEmpty() ? UNKNOWN : version;
        } catch (Throwable t) {
            ToolsLogUtils.w(TAG, "Failed to read Privonia SDK version", t);
            return UNKNOWN;
        }
    }

    /**
     * 检测Geniee适配器是否存在，并构建[适配器，SDK版本]条目。
     * <p>
     * 检测通过适配器包中的类完成：
     * {@code jp.co.privonia.gnadgooglemediationadapter} 或
     * {@code jp.co.privonia.gnadmobadmanageradapter}。
     * <p>
     * 适配器版本列为"unknown"，SDK版本从
     * {@code jp.co.privonia.gnadsdk.BuildConfig.VERSION_NAME}读取。
     *
     * @param classLoader 用于扫描的类加载器
     * @return [适配器名, 适配器版本, SDK版本]，如果未找到Geniee适配器类则返回null
     */
    private static AdapterInfoItem readPrivoniaVersionInfo(ClassLoader classLoader) {
        // privonia has no BuildConfig entry. It is detected by either of two adapter classes, and
        // the second lookup only runs if the first class is absent.
        boolean detected = false;

        try {
            Class.forName("jp.co.privonia.gnadgooglemediationadapter.GNGoogleMediationAdapter", false, classLoader);
            detected = true;
        } catch (ClassNotFoundException ignored) {
            /* not present */
        } catch (Throwable t) {
            // A load error other than absence aborts detection and leaves privonia out of the
            // list, even if the second class exists.
            ToolsLogUtils.w(TAG, "Failed to load Privonia adapter class", t);
            return null;
        }

        if (!detected) {
            try {
                Class.forName("jp.co.privonia.gnadmobadmanageradapter.GNAdMobAdManagerAdapter", false, classLoader);
                detected = true;
            } catch (ClassNotFoundException ignored) {
                /* not present */
            } catch (Throwable t) {
                ToolsLogUtils.w(TAG, "Failed to load Privonia adapter class", t);
                return null;
            }
        }

        if (!detected) {
            return null;
        }

        // The adapter version is always UNKNOWN for privonia; only the SDK version is looked up.
        String sdkVersion = readPrivoniaSdkVersion(classLoader);
        return new AdapterInfoItem("privonia", UNKNOWN, sdkVersion);
    }

    /**
     * 从 MaticooAds.getSDKVersion() 中读取 zMaticoo SDK 版本。
     *
     * @param classLoader 正在执行扫描的类加载器
     * @return SDK 版本字符串；如果缺失，则为"unknown"
     */
    private static String readZmaticooSdkVersion(ClassLoader classLoader) {
        try {
            Class<?> maticooAdsClass = Class.forName("com.maticoo.sdk.core.MaticooAds", false, classLoader);
            // invoke(null) calls the static no-argument getSDKVersion. Invoking a static method
            // initializes the class, even though it was loaded with initialize set to false.
            Object value = maticooAdsClass.getMethod("getSDKVersion").invoke(null);

            if (value == null) {
                return UNKNOWN;
            }

            String version = String.valueOf(value).trim();
            return version.isEmpty() ? UNKNOWN : version;
        } catch (Throwable t) {
            ToolsLogUtils.w(TAG, "Failed to read zMaticoo SDK version", t);
            return UNKNOWN;
        }
    }

    /**
     * 解析此扫描允许使用的类加载器。
     *
     * @return 类加载器，如果线程上下文加载器和库加载器都不可用，则为 null
     */
    private static ClassLoader resolveClassLoader() {
        // The thread context loader is preferred, and this class's own loader is used only when
        // the context loader is null.
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        if (contextLoader != null) {
            return contextLoader;
        }
        return AdmobAdapterScanner.class.getClassLoader();
    }

    private static List<AdapterInfoItem> scanBuildConfigVersions() {
        ClassLoader classLoader = resolveClassLoader();
        List<AdapterInfoItem> results = new ArrayList<>();
        // With no loader the scan returns an empty list, which getAdapterList does not keep as a
        // finished scan.
        if (classLoader == null) {
            ToolsLogUtils.w(TAG, "scanBuildConfigVersions: classLoader is null.");
            return results;
        }

        // Output order follows BUILD_CONFIGS, with the privonia item, when found, appended last.
        for (AdapterBuildConfig config : BUILD_CONFIGS) {
            // Null means the class is absent, so the adapter is left out. UNKNOWN still produces
            // an item.
            String adapterVersion = readAdapterVersion(classLoader, config.buildConfigClassName);
            if (adapterVersion == null) {
                continue;
            }

            String sdkVersion;
            if ("zmaticoo".equals(config.adapterName)) {
                sdkVersion = readZmaticooSdkVersion(classLoader);
            } else {
                sdkVersion = getShortVersion(adapterVersion);
            }

            results.add(new AdapterInfoItem(config.adapterName, adapterVersion, sdkVersion));
        }

        AdapterInfoItem privoniaInfo = readPrivoniaVersionInfo(classLoader);
        if (privoniaInfo != null) {
            results.add(privoniaInfo);
        }

        return results;
    }

    /**
     * 广告适配器信息，包括名称、适配器版本和底层 SDK 版本。
     */
    public static class AdapterInfoItem {
        /**
         * Plain mutable holder; the scanner fills all three fields, with adapterVersion UNKNOWN
         * for privonia.
         */
        public String adapterName;
        public String adapterVersion;
        public String sdkVersion;

        public AdapterInfoItem(String objAdapterName, String objAdapterVersion, String objSdkVersion) {
            adapterName = objAdapterName;
            adapterVersion = objAdapterVersion;
            sdkVersion = objSdkVersion;
        }
    }

    /**
     * 适配器名称与 BuildConfig 类之间的映射。
     */
    public static final class AdapterBuildConfig {
        /**
         * Immutable pairing read only by the scan loop. The named class is read the same way
         * whatever it is, so any class carrying a static ADAPTER_VERSION works.
         */
        public final String adapterName;
        public final String buildConfigClassName;

        public AdapterBuildConfig(String objAdapterName, String objBuildConfigClassName) {
            adapterName = objAdapterName;
            buildConfigClassName = objBuildConfigClassName;
        }
    }
}
