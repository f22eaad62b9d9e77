/*
 * Keeps static waterfall state for the app: two containers and one shared list of ad items they
 * report. initData must run first, because it stores the activity and builds the two containers,
 * each from a remote config key and a local fallback string. Lifecycle and request calls are then
 * forwarded to every container in turn. Showing picks the loaded, not yet shown item with the
 * lowest priority value. A volatile flag and a sequence counter track whether a show is under way;
 * afterShowAd clears the flag one second later.
 */
package cn.garnovex.toolkit.waterfallad;

import android.widget.FrameLayout;

import cn.garnovex.toolkit.AdmobLibrary;
import cn.garnovex.toolkit.DeviceLibrary;
import cn.garnovex.toolkit.FenvoTorLog;

import com.DordaLio.garnovex.AppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class AdmobWaterfallContainerLibrary {
    /**
     * Compared with DeviceLibrary.getTotalMemory() using <=, so a device reporting exactly this
     * value counts as low memory.
     */
    private static final int LOW_MEMORY_DEVICE_MB = 2048;
    private static String TAG = "WaterfallAdList";
    private static AppActivity mAppActivity = null;
    /**
     * Filled only by initData, with container 1 added before container 2, and every forwarding
     * method walks it in that order.
     */
    private static List<AdmobWaterfallContainer> mWaterfallContainerList = new ArrayList<AdmobWaterfallContainer>();
    /**
     * needRequestAds returns true while fewer than this many loaded, unshown items exist; with 1,
     * it asks for ads only when none is ready.
     */
    private static final int mAdCacheMaxNum = 1;
    // 远程配置表项名
    private static String mRemoteConfigKey1 = "indexgroupa";
    private static String mRemoteConfigKey2 = "indexgroupb";
    // Android 本地配置项
    private static String mLocalConfigStr1 = "0-1-ca-app-pub-0000000000000000/0000000001;0-2-ca-app-pub-0000000000000000/0000000002;0-2.6-ca-app-pub-0000000000000000/0000000003;1-4-ca-app-pub-0000000000000000/0000000004;0-6-ca-app-pub-0000000000000000/0000000005;1-8-ca-app-pub-0000000000000000/0000000006;0-10-ca-app-pub-0000000000000000/0000000007;0-10.8-ca-app-pub-0000000000000000/0000000008;";
    private static String mLocalConfigStr2 = "0-1.2-ca-app-pub-0000000000000000/0000000009;1-2.5-ca-app-pub-0000000000000000/0000000010;0-3-ca-app-pub-0000000000000000/0000000011;0-5-ca-app-pub-0000000000000000/0000000012;1-7-ca-app-pub-0000000000000000/0000000013;0-9-ca-app-pub-0000000000000000/0000000014;1-10.2-ca-app-pub-0000000000000000/0000000015;0-11-ca-app-pub-0000000000000000/0000000016;";
    /**
     * Items are appended by addAdItem and pruned by cleanAdItem, and every selection and count
     * scans this list.
     */
    private static List<AdmobWaterfallAdBaseItem> mAdItemList = new ArrayList<AdmobWaterfallAdBaseItem>();
    private static TreeSet<AdmobWaterfallAdBaseItem> mAdItemSet = new TreeSet<>();
    /**
     * Written only while holding the class lock, in setShowingAd and in the timer task; volatile
     * makes isShowingAd see the newest value from any thread.
     */
    private static volatile boolean mIsShowingAd = false;
    private static volatile int mShowAdSeq = 0;
    /**
     * Replaces the list with only the loaded, unshown items, so items still waiting for a
     * response, failed loads and shown items are all dropped from it without being destroyed.
     */
    public static void cleanAdItem(){
        List<AdmobWaterfallAdBaseItem> tempList = new ArrayList<AdmobWaterfallAdBaseItem>();
        for(AdmobWaterfallAdBaseItem item : mAdItemList){
            if(item.isAdLoaded() && !item.hasShowed()){
                tempList.add(item);
            }
        }
        mAdItemList = tempList;
    }
    public static void doShowAd() {
        if(mAppActivity == null){
            return;
        }
        FenvoTorLog.i(TAG, "doShowAd");
        AdmobWaterfallAdBaseItem item = getHighPriorityAdItem();
        if (item != null) {
            // Set before the show call so isShowingAd is already true. It is cleared only by
            // afterShowAd, one second later, unless another show began in that second.
            setShowingAd();
            item.doShowAd();
            // Only items that report the type string "nativeAd" set the native display flag;
            // full-screen items report "fullAd" and skip it.
            if(item.getAdTypeStr().equals("nativeAd")){
                AdmobLibrary.setIsDisplayNativeAd(true);
            }
        }
    }
    public static int getCanShowAdCount(){
        int count = 0;
        for(AdmobWaterfallAdBaseItem item : mAdItemList){
            if(item.isAdLoaded() && !item.hasShowed()){
                count++;
            }
        }
        return count;
    }
    /**
     * Picks by a linear scan rather than compareTo. The strict < keeps the first item in list
     * order when priorities tie, and because the scan starts at the integer maximum, an item with
     * exactly that priority is never chosen. For example, with loaded priorities 2.6, 1 and 4, it
     * returns the item with 1.
     */
    public static AdmobWaterfallAdBaseItem getHighPriorityAdItem() {
        float minPriority = Integer.MAX_VALUE;
        AdmobWaterfallAdBaseItem minAd = null;
        for (AdmobWaterfallAdBaseItem item : mAdItemList) {
            if (item.isAdLoaded() && !item.hasShowed()) {
                float curPriority = item.getPriority();
                if (curPriority < minPriority) {
                    minPriority = curPriority;
                    minAd = item;
                }
            }
        }
        if (minAd != null) {
            return minAd;
        } else {
            return null;
        }
    }
    /**
     * Each container receives its own number (1 or 2), and the full-screen items use that number
     * as a suffix on their log tag.
     */
    public static void initData(AppActivity activity, FrameLayout layout){
        mAppActivity = activity;
        AdmobWaterfallContainer container1 = new AdmobWaterfallContainer();
        container1.initData(mAppActivity, layout, 1,
                mRemoteConfigKey1, mLocalConfigStr1);
        AdmobWaterfallContainer container2 = new AdmobWaterfallContainer();
        container2.initData(mAppActivity, layout, 2,
                mRemoteConfigKey2, mLocalConfigStr2);
        mWaterfallContainerList.add(container1);
        mWaterfallContainerList.add(container2);
    }
    public static void onDestroy(){
        for(int i = 0; i < mWaterfallContainerList.size(); i++){
            mWaterfallContainerList.get(i).onDestroy();
        }
    }
    public static void onPause(){
        for(int i = 0; i < mWaterfallContainerList.size(); i++){
            mWaterfallContainerList.get(i).onPause();
        }
    }
    public static void onResume(){
        for(int i = 0; i < mWaterfallContainerList.size(); i++){
            mWaterfallContainerList.get(i).onResume();
        }
    }
    public static void requestAd(){
        for(AdmobWaterfallContainer container : mWaterfallContainerList){
            container.requestAd();
        }
    }
    /**
     * Only shows items already in the shared list, and only if loaded and not yet shown. The item
     * is marked for reward mode before the show call. Unlike doShowAd, this path never sets the
     * native display flag.
     */
    public static void showAsVideoAd(AdmobWaterfallAdBaseItem item){
        if(!mAdItemList.contains(item)){
            return;
        }
        if (item.isAdLoaded() && !item.hasShowed()) {
            setShowingAd();
            item.setIsShowAsRewardAd(true);
            item.doShowAd();
        }
    }
    public static void tryRequestNormalAds(){
        for(AdmobWaterfallContainer container : mWaterfallContainerList){
            container.tryRequestNormalAds();
        }
    }
    public static void tryRestartRequestRound(){
        for(AdmobWaterfallContainer container : mWaterfallContainerList){
            container.tryRestartRequestRound();
        }
    }
    public static void addAdItem(AdmobWaterfallAdBaseItem adItem){
        mAdItemList.add(adItem);
    }
    /**
     * Callers run this once a show has finished; the flag is only reset later, on a timer.
     */
    public static void afterShowAd(){
        delayResetIsShowingAd();
    }
    /**
     * This uses the same class lock as the timer task, so an increment cannot interleave with that
     * task's comparison.
     */
    private static synchronized void setShowingAd(){
        mShowAdSeq++;
        mIsShowingAd = true;
    }
    /**
     * A new Timer is created on every call and cancelled once it has run. The flag is reset after
     * 1000 ms on that timer's thread, not on the UI thread, unless another show began meanwhile.
     */
    private static void delayResetIsShowingAd()
    {
        // For example, a show raises the sequence to 3 and afterShowAd captures 3. If another show
        // raises it to 4 within 1000 ms, the comparison fails and the flag stays true for the
        // newer show.
        final int showAdSeq = mShowAdSeq;
        final Timer timer2 = new Timer();
        timer2.schedule(new TimerTask()
        {
            public void run()
            {
                synchronized (AdmobWaterfallContainerLibrary.class) {
                    if (showAdSeq == mShowAdSeq) {
                        mIsShowingAd = false;
                    }
                }
                // Cancelling ends this timer's background thread once its single task has run.
                timer2.cancel();
            }
        },1000);
    }
    public static boolean isAdLoaded(){
        if(getCanShowAdCount() > 0){
            return true;
        }
        return false;
    }
    public static boolean isLowMemoryDevice(){
        long memory = DeviceLibrary.getTotalMemory();
        if(memory <= LOW_MEMORY_DEVICE_MB){
            return true;
        }
        return false;
    }
    public static boolean isShowingAd(){
        return mIsShowingAd;
    }
    /**
     * This counts the same loaded and unshown items as getCanShowAdCount.
     */
    public static boolean needRequestAds(){
        int count = 0;
        for(AdmobWaterfallAdBaseItem item : mAdItemList){
            if(item.isAdLoaded() && !item.hasShowed()){
                count++;
            }
        }
        if(count < mAdCacheMaxNum){
            return true;
        }
        return false;
    }
}
