/*
 * Fetches one URL asynchronously into memory through OkHttp with Firebase performance tracing, and
 * retries once against a backup URL on a network error or a non-2xx status. It reports the outcome
 * to Cocos2dxDownloader.onFinish under the task id, and a successful download also asks the
 * downloader to start its next queued task.
 */
package org.cocos2dx.lib;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class DownloadTask {
    private final String url;
    private final Cocos2dxDownloader downloader;
    private final OkHttpClient client;
    private final int id;
    private final String backupUrl;

    public DownloadTask(OkHttpClient client, Cocos2dxDownloader downloader, int id, String url,String backupUrl) {
        this.client = client;
        this.downloader = downloader;
        this.id = id;
        this.url = url;
        this.backupUrl = backupUrl;
    }

    /**
     * A backup counts only when it is non-null and non-empty; otherwise the first failure is
     * reported directly.
     */
    private boolean hasBackupUrl() {
        return backupUrl != null && backupUrl.length() > 0;
    }

    public void execute() {
        execute(false);
    }

    public void execute(final boolean useBackup) {
        // The useBackup flag is captured by the callbacks, so a backup attempt never retries again
        // and each task makes at most two requests.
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
                        // Network failures report status 0 and the exception text, with no data.
                        downloader.onFinish(id, 0, errorMsg, null);
                    }

                    @Override
                    public void onResponse(Call call,Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            // The failed response is closed before retrying or reporting, so its
                            // connection is released.
                            response.close();
                            if (!useBackup && hasBackupUrl()) {
                                execute(true);
                                return;
                            }
                            String errorMsg = "Unexpected code " + response;
                            downloader.onFinish(id, response.code(), errorMsg, null);
                        } else {
                            // bytes() reads the whole body into memory and closes it; the status
                            // passed on success is 0.
                            byte[] bytes = response.body().bytes();
                            downloader.onFinish(id, 0, null, bytes);
                            runNextTask();
                        }
                    }
                });
    }

    public void runNextTask() {
        downloader.runNextTaskIfExists();
    }
}
