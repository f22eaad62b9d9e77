/*
 * Caches device facts in static fields. initDeviceInfo must run first: it stores the Activity and
 * takes a one-time snapshot of total and available RAM in megabytes plus Build.DEVICE, which the
 * getters then return. isTablet reads the screen size through the stored Activity, which
 * clearActivity drops. Internal storage size is read fresh on each call.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DeviceMgr {
    private static String mDeviceModel = "";
    public final static int MEMTOTAL = 1001;
    public final static int MEMFREE = 1002;
    /**
     * Both memory fields start at 1024. They keep that value if initDeviceInfo never runs or its
     * memory query fails.
     */
    private static long mTotalMemoryMB = 1024;
    private static long mFreeMemoryMB = 1024;
    private static String TAG = "DeviceMgr";

    public static void initDeviceInfo(Activity activity) {
        mActivity = activity;

        try {
            ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes are divided down to whole megabytes, e.g. a totalMem of 3,221,225,472 gives
            // 3072.
            mTotalMemoryMB = mi.totalMem / (1024 * 1024);
            mFreeMemoryMB = mi.availMem / (1024 * 1024);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mDeviceModel = Build.DEVICE;
            ToolsLogUtils.d(TAG,"mDeviceModel="+mDeviceModel);
        } catch (Exception e) {
            e.printStackTrace();
            ToolsLogUtils.e(TAG,"get mDeviceModel err="+e.getMessage());
        }
    }

    public static String getDeviceModel() {
        return mDeviceModel;
    }

    /**
     * Total size in bytes of the partition holding the data directory, as block count times block
     * size. Returns 0 if reading it throws.
     */
    public static long getInternalToatalSpace() {
        long tatalsize=0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            tatalsize=totalBlocks * blockSize;
        }catch (Exception exception){
            return 0;
        }
        return tatalsize;
    }

    /**
     * Returns the free memory measured during initDeviceInfo, not a live reading.
     */
    public static long getMemoryFree() {

        ToolsLogUtils.i(TAG,"FreeMemoryMB = " + mFreeMemoryMB);
        return mFreeMemoryMB;
    }

    public static long getTotalMemory() {

        return mTotalMemoryMB;
    }

    public static void clearActivity() {

        // Dropping the reference lets the Activity be reclaimed. isTablet returns false
        // afterwards.
        mActivity = null;
    }

    public static boolean isTablet() {

        if (mActivity == null)
            return false;

        // Masks out the size bits of screenLayout, so large and xlarge screens count as tablets.
        boolean tablet = ((mActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        ToolsLogUtils.e(TAG,"Tablet = " + tablet);
        return  tablet;
    }

    /**
     * Set by initDeviceInfo and cleared by clearActivity. Only isTablet reads it.
     */
    private static Activity mActivity;
}
