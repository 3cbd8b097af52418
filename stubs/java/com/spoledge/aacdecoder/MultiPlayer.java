/*
 * Stand-in for the AAC decoder library's stream player (the library is served by no registry
 * reachable here). It opens the stream on a thread of its own and reads it like the real player,
 * reporting start (once its audio buffer would be full, audioBufferCapacityMs of reading), stop and
 * failures through the callback; it decodes nothing and plays no sound.
 */
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MultiPlayer {

    private final PlayerCallback playerCallback;
    private final int audioBufferCapacityMs;
    private volatile InputStream stream;
    private volatile boolean stopped;

    /**
     * decodeBufferCapacityMs is ignored, unlike in the library's player.
     */
    public MultiPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.playerCallback = playerCallback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    public void playAsync(final String url) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "MultiPlayer").start();
    }

    private void play(String url) {
        long startedAt = 0;
        long firstReadAt = 0;
        try {
            URLConnection connection = new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            stream = in;
            byte[] buffer = new byte[4096];
            int read;
            // Never calls playerPCMFeedBuffer, playerMetadata or playerAudioTrackCreated, unlike
            // the library's player.
            while (!stopped && (read = in.read(buffer)) >= 0) {
                if (firstReadAt == 0 && read > 0) {
                    firstReadAt = System.currentTimeMillis();
                }
                if (startedAt == 0 && firstReadAt > 0 && System.currentTimeMillis() - firstReadAt >= audioBufferCapacityMs) {
                    startedAt = System.currentTimeMillis();
                    playerCallback.playerStarted();
                }
            }
            in.close();
        } catch (Exception e) {
            if (!stopped) {
                playerCallback.playerException(e);
            }
        }
        playerCallback.playerStopped(startedAt == 0 ? 0 : (int) (System.currentTimeMillis() - startedAt));
    }

    public void stop() {
        stopped = true;
        InputStream in = stream;
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                // the reading thread ends either way
            }
        }
    }
}
