/*
 * Stand-in for the aacdecoder library's PlayerCallback, which no registry serves: only the events
 * that the app's player service overrides.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

/**
 * Events of an AACPlayer, called on its own thread.
 */
public interface PlayerCallback {

    /** The stream is open; audio is not playing yet. */
    void playerStarted();

    /** After each write of decoded audio: whether the track plays, and its buffer in milliseconds. */
    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    /** The stream ended, by stop() or by the server; perf is the decoding time in percent of the audio's. */
    void playerStopped(int perf);

    /** Connecting, reading or decoding failed; the stream is over. */
    void playerException(Throwable t);

    /** The track that the decoded audio goes to. */
    void playerAudioTrackCreated(AudioTrack audioTrack);

    /** Stream metadata; this stand-in reads none. */
    void playerMetadata(String key, String value);
}
