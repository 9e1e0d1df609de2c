/*
 * Background service that streams the URL from the url_streaming string resource and reports its
 * state through the public playing, working and error flags, which MainActivity polls. Clients
 * bind through playerBinder and call play and stop directly. play first runs init, which builds
 * one player: an AACPlayer while isMp3 is false, otherwise a MediaPlayer. Their callbacks update
 * the flags and show or remove an ongoing notification. working means starting or buffering,
 * playing means audio is flowing, and error marks a failure that the activity answers by calling
 * play again.
 */
package com.ixvivik.radio.unica1033;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class player extends Service {

    private MediaPlayer mediaPlayer;
    private AACPlayer aacPlayer = null;

    public boolean playing = false;
    public boolean working = false;
    /**
     * Set by the failure callbacks of both backends. It is cleared only in the AAC playerStopped
     * callback.
     */
    public boolean error = false;

    private final IBinder bind = new playerBinder();

    /**
     * When set, the MediaPlayer starts as soon as it is prepared. play sets it, and onPrepared and
     * stop clear it.
     */
    public boolean autostart = false;

    private boolean isMp3 = false; //Change to true for test mp3 streaming type, path must be a mp3 type streaming


    public class playerBinder extends Binder {
        /**
         * Returns the running instance, so bound clients in the same process call its methods and
         * read its fields directly.
         */
        player getService() {
            return player.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it. The start intent itself is not used.
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent arg0) {
        //binding the service
        return bind;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Stays empty until init reads the resource. MainActivity uses an empty url to keep the player
     * panel hidden.
     */
    public String url = "";

    private void init(){
        url = this.getResources().getString(R.string.url_streaming);
        // With an empty resource no player is built, and play's calls end in its catch, so nothing
        // plays.
        if(!url.equals("")) {
            // Trace: when isMp3 is false the outer test passes and the inner one needs aacPlayer
            // null, so the AAC player is built once and reused. When isMp3 is true the outer test
            // needs mediaPlayer null, so the MediaPlayer is also built only once.
            if (!isMp3 || mediaPlayer == null) {
                if (isMp3 || aacPlayer == null) {
                    working = true;
                    if (isMp3) {
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(url);
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    working = false;
                                    if(autostart) {
                                        notif();
                                        autostart = false;
                                        playing = true;
                                        mediaPlayer.start();
                                    }else{
                                        playing = false;
                                    }
                                }
                            });
                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                                    playing = false;
                                    working = false;
                                    error = true;
                                    removeNotif();
                                    return false;
                                }
                            });
                            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                @Override
                                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                    if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                                    {
                                        working = true;
                                    }
                                    else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                                    {
                                        working = false;
                                    }
                                    return false;
                                }
                            });
                        } catch (Exception e) {
                            // A failed setup leaves mediaPlayer null so that the next init tries
                            // again.
                            mediaPlayer = null;
                        }
                    } else {
                        aacPlayer = new AACPlayer(new PlayerCallback() {
                            @Override
                            public void playerStarted() {
                                // Connecting state: working but not yet playing. The notification
                                // appears as soon as the stream starts.
                                playing = false;
                                working = true;
                                notif();
                            }

                            @Override
                            public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
                                // Each buffer report sets both flags. Audio playing gives playing
                                // true, and otherwise working marks buffering.
                                playing = isPlaying;
                                working = !isPlaying;
                            }

                            @Override
                            public void playerStopped(int perf) {
                                playing = false;
                                error = false;
                                working = false;
                                removeNotif();
                            }

                            @Override
                            public void playerException(Throwable t) {
                                playing = false;
                                working = false;
                                error = true;
                                removeNotif();
                            }

                            @Override
                            public void playerAudioTrackCreated(AudioTrack audioTrack) {
                            }

                            @Override
                            public void playerMetadata(String key, String value) {
                                // do nothing
                            }
                        });
                    }
                }
            }
        }
    }

    public void play() {
        init();
        try {
            // MP3 path: prepareAsync returns at once, and onPrepared starts playback because
            // autostart was just set.
            if(isMp3) {
                working = true;
                autostart = true;
                mediaPlayer.prepareAsync();
            } else {
                // Stopping first makes play also restart a stream that is already running before
                // playAsync opens url again.
                aacPlayer.stop();
                working = true;
                aacPlayer.playAsync(url);
            }
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        try {
            if(isMp3) {
                // The MP3 path clears the notification and playing here. The AAC path leaves that
                // to its playerStopped callback.
                removeNotif();
                playing = false;
                mediaPlayer.stop();
            }else{
                aacPlayer.stop();
            }
        } catch (Exception ignored) {
        }
        autostart = false;
    }

    protected void notif(){
        try {
            // Ongoing notification whose tap reopens MainActivity. It is shown while a stream is
            // starting or playing.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Reproduciendo")
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                    .setOngoing(true);
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // removeNotif cancels the same ID, so it removes exactly this notification. Posting
            // again with this ID replaces it rather than adding a second one.
            mgr.notify(998877, notificationBuilder.build());
        } catch (Exception ignored){
        }
    }

    protected void removeNotif(){
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(998877);
        } catch (Exception ignored){
        }
    }
}
