/*
 * Receives preload callbacks for one playback session and, when a preload completes, logs an event
 * carrying the session's request bitrate and a computed download bitrate; the other callbacks
 * report nothing.
 */
package com.lormetix.adn.exoplayer;

import com.lormetix.adn.event.EventFactory;
import com.lormetix.adn.event.EventParamsBuilder;
import com.lormetix.adn.session.PlaybackSession;
import com.lormetix.adn.support.BitrateCalculator;
import com.lormetix.adn.tracking.EventLogger;

public class BitratePreloadListener implements PreloadCache.PreloadListener {

    public final int bitrate;
    public final PlaybackSession sessionInfo;

    public BitratePreloadListener(int bitrate, PlaybackSession sessionInfo) {
        this.bitrate = bitrate;
        this.sessionInfo = sessionInfo;
    }

    @Override
    public void onStarted(String videoUrl) {

    }

    @Override
    public void onAlreadyCached(String videoUrl, long duration) {

    }

    @Override
    public void onProgress(String videoUrl, long cachedBytes, long totalBytes) {
        // Converts bits per second to bytes per second with integer division, so a bitrate below 8
        // gives 0 and the method returns before dividing by it; at 800000 bps, 250000 cached bytes
        // come to 2 seconds.
        long bps = this.bitrate / 8L;
        if (bps == 0L) {
            return;
        }
        long secondsCached = cachedBytes / bps;

    }

    @Override
    public void onInterrupted(String videoUrl, long requestDuration, long duration, long elapsedTime) {

    }

    @Override
    public void onError(String videoUrl, Exception exception) {
        String errMsg = exception.getMessage();

    }

    @Override
    public void onCompleted(String videoUrl, long requestDuration, long downloadDuration, long durationAtCompletion) {
        // PreloadCache passes the newly cached bytes and the elapsed milliseconds as the third and
        // fourth arguments, and both feed the download bitrate here.
        long downloadBitrate = BitrateCalculator.calculate(downloadDuration, durationAtCompletion);
        long requestBitrate = this.sessionInfo.getRequestBitrate();
        EventParamsBuilder params = (new EventParamsBuilder()).put("request_bitrate", requestBitrate).put("download_bitrate", downloadBitrate);
        EventLogger.log(6000906, EventFactory.create(this.sessionInfo), null, params);
    }
}
