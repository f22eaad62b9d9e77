/*
 * Stand-in for the Cocos2d-x engine's downloader: the game asks it (over JNI) for downloads; it
 * queues them as DownloadTask (to memory) or FileDownloadTask (to a file), runs at most maxTasks
 * at once, and reports progress and results to the game on the GL thread.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Cocos2dxDownloader {
    private static final String TAG = "Cocos2dxDownloader";

    private final int mId;
    private final int mMaxTasks;
    private final OkHttpClient mHttpClient;
    private final Queue<Runnable> mTaskQueue = new LinkedList<>();
    private int mRunningTasks = 0;

    static native void nativeOnProgress(int id, int taskId, long dl, long dlnow, long dltotal);

    static native void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data);

    private Cocos2dxDownloader(int id, int timeoutInSeconds, int maxTasks) {
        mId = id;
        mMaxTasks = maxTasks;
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .build();
    }

    public static Cocos2dxDownloader createDownloader(int id, int timeoutInSeconds, int maxTasks) {
        return new Cocos2dxDownloader(id, timeoutInSeconds, maxTasks);
    }

    /**
     * An empty path downloads into memory; otherwise into the file at path.
     */
    public static void createTask(final Cocos2dxDownloader downloader, final int id, final String url,
                                  final String path, final String backupUrl) {
        Runnable task = path == null || path.isEmpty()
                ? () -> new DownloadTask(downloader.mHttpClient, downloader, id, url, backupUrl).execute()
                : () -> new FileDownloadTask(downloader.mHttpClient, downloader, id, url, path, backupUrl).execute();
        synchronized (downloader) {
            downloader.mTaskQueue.add(task);
        }
        downloader.runNextTaskIfExists();
    }

    void onProgress(final int id, final long downloadBytes, final long downloadNow, final long downloadTotal) {
        Cocos2dxActivity.post(() -> nativeOnProgress(mId, id, downloadBytes, downloadNow, downloadTotal));
    }

    /**
     * Frees the task's slot; a failed task starts the next one here, since the tasks themselves
     * do so only after a success or a write error.
     */
    void onFinish(final int id, final int errCode, final String errStr, final byte[] data) {
        synchronized (this) {
            mRunningTasks--;
        }
        Cocos2dxActivity.post(() -> nativeOnFinish(mId, id, errCode, errStr, data));
        runNextTaskIfExists();
    }

    void runNextTaskIfExists() {
        while (true) {
            Runnable next;
            synchronized (this) {
                if (mRunningTasks >= mMaxTasks || mTaskQueue.isEmpty()) {
                    return;
                }
                next = mTaskQueue.poll();
                mRunningTasks++;
            }
            next.run();
        }
    }

    static void handleDownloaderFail(String url, String msg) {
        Log.e(TAG, "download fail url=" + url + " msg=" + msg);
    }
}
