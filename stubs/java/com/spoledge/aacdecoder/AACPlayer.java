/*
 * Stand-in for the aacdecoder library's AACPlayer, which no registry serves: only what the app's
 * player service calls. javasound-aac decodes the ADTS stream; the audio goes to an AudioTrack.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

import java.io.EOFException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plays an ADTS AAC stream from a URL on a thread of its own and reports to a PlayerCallback.
 */
public class AACPlayer {

    /** Audio the track holds, in milliseconds. */
    private static final int CAPACITY_MS = 1500;
    /** Audio buffered before the track starts playing, in milliseconds. */
    private static final int START_MS = 500;
    private static final int TIMEOUT_MS = 5000;

    private final PlayerCallback callback;
    private Thread thread;
    private volatile boolean stopped;
    private volatile InputStream input;

    public AACPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public synchronized void playAsync(final String url) {
        stopped = false;
        thread = new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        }, "AACPlayer");
        thread.start();
    }

    /** Ends a running stream and waits until it has reported playerStopped; an idle player is left as it is. */
    public synchronized void stop() {
        if (thread == null || !thread.isAlive()) {
            return;
        }
        stopped = true;
        close(input);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void play(String url) {
        AudioTrack track = null;
        long decodeNanos = 0, bytes = 0, decodedMs = 0, started = 0;
        int bytesPerSecond = 0;
        Throwable failure = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            input = connection.getInputStream();
            if (stopped) {
                close(input); // stop() came while connecting: the first read ends the stream
            } else {
                callback.playerStarted();
            }
            ADTSDemultiplexer adts = new ADTSDemultiplexer(input);
            Decoder decoder = Decoder.create(adts.getDecoderInfo());
            SampleBuffer samples = new SampleBuffer();
            samples.setBigEndian(false);
            while (!stopped) {
                byte[] frame = adts.readNextFrame();
                long t = System.nanoTime();
                decoder.decodeFrame(frame, samples);
                decodeNanos += System.nanoTime() - t;
                byte[] pcm = samples.getData();
                if (track == null) {
                    bytesPerSecond = samples.getSampleRate() * samples.getChannels() * 2;
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, samples.getSampleRate(),
                            samples.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT, bytesPerSecond * CAPACITY_MS / 1000, AudioTrack.MODE_STREAM);
                    callback.playerAudioTrackCreated(track);
                }
                track.write(pcm, 0, pcm.length);
                bytes += pcm.length;
                decodedMs = bytes * 1000 / bytesPerSecond;
                if (started == 0 && decodedMs >= START_MS) {
                    track.play();
                    started = System.currentTimeMillis();
                }
                long buffered = started == 0 ? decodedMs : Math.max(0, decodedMs - (System.currentTimeMillis() - started));
                callback.playerPCMFeedBuffer(started != 0, (int) Math.min(buffered, CAPACITY_MS), CAPACITY_MS);
                if (buffered > CAPACITY_MS) {
                    // A full track blocks the writer until it has played the excess.
                    Thread.sleep(buffered - CAPACITY_MS);
                }
            }
        } catch (EOFException end) {
            // The server ended the stream.
        } catch (Throwable t) {
            failure = stopped ? null : t; // after stop(), the closed stream's error is the end
        }
        close(input);
        release(track);
        if (failure != null) {
            callback.playerException(failure);
        } else {
            callback.playerStopped((int) (decodeNanos / 10000 / Math.max(1, decodedMs)));
        }
    }

    private static void release(AudioTrack track) {
        if (track != null) {
            track.release();
        }
    }

    private static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception ignored) {
        }
    }
}
