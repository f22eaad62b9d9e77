/*
 * Downloads one URL asynchronously to a file path by streaming the body into a sibling .tmp file,
 * reporting progress per chunk, and then moving that file over the destination. As in
 * DownloadTask, a network error or a non-2xx status triggers one retry against the backup URL. The
 * final failure goes to Cocos2dxDownloader.handleDownloaderFail and to onFinish with no data. A
 * completed download, or one whose write failed, also asks the downloader to start its next queued
 * task.
 */
package org.cocos2dx.lib;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class FileDownloadTask {
    private final String url;
    private final String path;
    private final String backupUrl;
    private final Cocos2dxDownloader downloader;
    private final OkHttpClient client;
    private final int id;

    public FileDownloadTask(OkHttpClient client, Cocos2dxDownloader downloader, int id, String url, String path,String backupUrl) {
        this.client = client;
        this.downloader = downloader;
        this.id = id;
        this.url = url;
        this.path = path;
        this.backupUrl = backupUrl;
    }

    private boolean hasBackupUrl() {
        return backupUrl != null && backupUrl.length() > 0;
    }

    public void execute() {
        execute(false);
    }

    /**
     * useBackup is captured by the callbacks, so the backup request is the last attempt and never
     * retries.
     */
    public void execute(final boolean useBackup) {
        final String requestUrl = useBackup ? backupUrl : url;
        final Request request = new Request.Builder()
                .url(requestUrl)
                .build();

        FirebasePerfOkHttpClient.enqueue(client.newCall(request),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!useBackup && hasBackupUrl()) {
                            execute(true);
                            return;
                        }
                        String errorMsg = e.toString();
                        // The reported URL is the one actually requested, so a failed backup
                        // attempt names the backup URL; the prefix tells which callback failed.
                        Cocos2dxDownloader.handleDownloaderFail(requestUrl,"onFailure:"+errorMsg);
                        downloader.onFinish(id, 0, errorMsg, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        if (!response.isSuccessful()) {
                            // Closing the unsuccessful response releases its connection before a
                            // retry starts.
                            response.close();
                            if (!useBackup && hasBackupUrl()) {
                                execute(true);
                                return;
                            }
                            String errorMsg = "Unexpected code " + response;
                            Cocos2dxDownloader.handleDownloaderFail(requestUrl,"onResponse:"+errorMsg);
                            downloader.onFinish(id, response.code(), errorMsg, null);
                        } else {
                            // The body goes to path plus .tmp first, so the destination is
                            // replaced only after the whole stream has been read.
                            final String tempPath = path + ".tmp";
                            File tempFile = new File(tempPath);
                            // A non-empty leftover temp file from an earlier attempt is emptied; a
                            // failure here is only logged and the download continues.
                            if (tempFile.length() > 0) {
                                try {
                                    PrintWriter pw = new PrintWriter(tempFile);
                                    pw.print(""); //remove old content
                                    pw.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    Log.e("TestCDN", "remove temp file content fail ex=" + e.getMessage());
                                }
                            }

                            try {
                                // Try-with-resources closes the body stream and the temp file
                                // output on every path, including exceptions.
                                try(InputStream is = response.body().byteStream();
                                    FileOutputStream fos = new FileOutputStream(tempFile)) {
                                    int len;
                                    long total = 0;
                                    byte buf[] = new byte[4096];
                                    // contentLength() is -1 when the server sends no
                                    // Content-Length, and that value is passed to onProgress
                                    // unchanged.
                                    long totalLength = response.body().contentLength();

                                    while ((len = is.read(buf)) != -1) {
                                        fos.write(buf, 0, len);
                                        total += len;
                                        // Each read reports its own size, the running total and
                                        // the expected total; a 10000-byte body read in full
                                        // 4096-byte chunks gives totals of 4096, 8192 and 10000.
                                        downloader.onProgress(id, len, total, totalLength);
                                    }
                                    // Completion is decided by reaching the end of the stream, so
                                    // a body without Content-Length finishes once.
                                    {
                                            String errorMsg = null;
                                            File destFile = new File(path);
                                            // An existing destination is deleted before the
                                            // rename; if it is a directory the message is set, and
                                            // a failed delete then replaces it with the removal
                                            // message.
                                            if (destFile.exists()) {
                                                if (destFile.isDirectory()) {
                                                    errorMsg = "Dest file is directory:" + destFile.getAbsolutePath();
                                                }
                                                if (!destFile.delete()) {
                                                    errorMsg = "Can't remove old file:" + destFile.getAbsolutePath();
                                                }
                                            }
                                            tempFile.renameTo(destFile);
                                            // Status 0 is sent here even when errorMsg is set; a
                                            // null errorMsg means any old file was removed.
                                            downloader.onFinish(id, 0, errorMsg, null);
                                            runNextTask();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e("TestCDN", "write file fail ex=" + ex.getMessage());
                                // Any exception while writing, renaming or reporting is sent as
                                // status 404 with the exception message, and the queue still
                                // advances afterwards.
                                downloader.onFinish(id, 404, "write file fail." + ex.getMessage(), null);
                                runNextTask();
                            }
                        }
                    }
                });
    }

    public void runNextTask() {
        downloader.runNextTaskIfExists();
    }
}
