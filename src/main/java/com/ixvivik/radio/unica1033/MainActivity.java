/*
 * Shows the radio player screen. It binds to and starts the player service, and wires play and
 * pause buttons, a volume bar, and contact and social links read from string resources. A
 * CheckStatus task polls the service each second and keeps the buttons in step with it. It reads
 * the service's playing, working and error flags and chooses whether play, pause or the loading
 * spinner is visible. When error is set, it calls play again. Once the service connection binds,
 * playback starts if nothing is playing. onDestroy unbinds and cancels the poller.
 */
package com.ixvivik.radio.unica1033;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class MainActivity extends AppCompatActivity {

    protected ImageButton icPlay = null;
    protected ImageButton icPause = null;
    protected ProgressBar pbCargando = null;
    protected SeekBar skVolume = null;
    /**
     * srv stays null until onServiceConnected. play, stop and the poller catch the resulting
     * exceptions, so calls made before binding start nothing.
     */
    private player srv;
    /**
     * playIntent also records that binding was requested. onStart binds only while it is null, and
     * onDestroy unbinds only once it is set.
     */
    private Intent playIntent;
    private boolean srvBound = false;
    /**
     * Holds the current CheckStatus poller so that onStart and onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Void> check;
    /**
     * Refers to this activity, for the anonymous listeners in which `this` means the listener.
     */
    public MainActivity ths;
    /**
     * An empty string here hides the matching icon in onCreate.
     */
    public String fbLink = "", twtLink = "", emailLink = "";
    /**
     * Chooses between making the txtLocu texts open a web page and hiding them. It is set true at
     * declaration.
     */
    public boolean locLink = true;


    private String nro_whatsapp = "";

    //Connect to service
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because player.onBind returns its playerBinder.
            player.playerBinder binder = (player.playerBinder) service;
            //get service
            srv = binder.getService();
            // url stays empty until the service's play has run init. On a first bind the panel
            // keeps its layout visibility, and it is shown only when the service has already
            // loaded the stream URL.
            if(!srv.url.equals("")) {
                findViewById(R.id.PlayerCtl).setVisibility(View.VISIBLE);
            }
            srvBound = true;
            // A freshly bound idle service is started at once. Rebinding to a service that is
            // already playing leaves it alone.
            if(!srv.playing){
                play();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // srv keeps its last reference. Only the bound flag is cleared.
            srvBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Asks the user, on every creation, to exempt the app from battery optimization. The
        // system screen opens on top of the player.
        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));

        //reads the screen timeout; the value is not used
        Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);

        ths = this;

        fbLink = this.getResources().getString(R.string.url_facebook);
        twtLink = this.getResources().getString(R.string.url_twitter);
        emailLink = this.getResources().getString(R.string.email);

        // An empty number hides the message button below.
        nro_whatsapp = this.getResources().getString(R.string.whatsapp);

        
        icPlay = findViewById(R.id.icPlay);
        icPause = findViewById(R.id.icPause);
        pbCargando = findViewById(R.id.pbCargando);
        skVolume = findViewById(R.id.skVolume);

        findViewById(R.id.cmdMensaje).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ths, Mensaje.class);
                startActivity(i);
            }
        });

        
        if(fbLink.equals("")){
            findViewById(R.id.imgFb).setVisibility(View.GONE);
        }

        if(twtLink.equals("")){
            findViewById(R.id.imgTwt).setVisibility(View.GONE);
        }

        if(emailLink.equals("")){
            findViewById(R.id.imgMail).setVisibility(View.GONE);
        }

        if(nro_whatsapp.equals("")){
            findViewById(R.id.cmdMensaje).setVisibility(View.GONE);
        }


        // This replaces the listener set above on the same button. A tap opens a chat for the
        // configured number in a messaging app, with the number string itself as the text. Plus
        // signs and spaces are stripped, so "+12 345 678" becomes "12345678" before the fixed
        // suffix is appended.
        findViewById(R.id.cmdMensaje).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                String toNumber = getResources().getString(R.string.whatsapp).replace("+", "").replace(" ",""); // contains spaces.
                try {
                    Intent sendIntent =new Intent("android.intent.action.MAIN");
                    sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.whatsapp));
                    sendIntent.putExtra("jid", toNumber + "@s.whatsapp.net"); //phone number without "+" prefix
                    sendIntent.setPackage("com.whatsapp");
                    // Any failure, such as the app not being installed, is swallowed and the tap
                    // does nothing.
                    startActivity(sendIntent);
                } catch(Exception e) {}
            }
        });

        findViewById(R.id.imgFb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse(fbLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // When no app can handle the URI, the tap is ignored rather than throwing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.imgTwt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse(twtLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.imgMail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email string is used as a view URI. It opens only if some app handles that
                // URI as written, for example a mailto: address.
                Uri webpage = Uri.parse(emailLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        if(locLink){
            findViewById(R.id.txtLocu).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Opens the page on touch-down. Returning false lets the view still receive
                    // the rest of the gesture.
                    if(event.getAction()==MotionEvent.ACTION_DOWN){
                        Uri uri = Uri.parse("http://www.studio.example");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    return false;
                }
            });

            findViewById(R.id.txtLocu2).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_DOWN){
                        Uri uri = Uri.parse("http://www.studio.example");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    return false;
                }
            });
        }else{
            findViewById(R.id.txtLocu).setVisibility(View.GONE);
            findViewById(R.id.txtLocu2).setVisibility(View.GONE);
            // With both texts hidden, the main layout gets 20 px padding on each side.
            findViewById(R.id.LinearLayout1).setPadding(20,20,20,20);
        }

        findViewById(R.id.NoPlayer).setVisibility(View.GONE);

        skVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last position. The volume is applied only when the user lets go, so
            // dragging does not change the stream on every step, and the setProgress call in
            // onCreate only updates this value.
            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChanged = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // Flag 0 sets the volume without showing the system volume UI or playing a sound.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progressChanged, 0);
            }

        });

        icPlay.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event){
                // Acts on touch-down instead of a click.
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    play();
                }
                return false;
            }
        });

        icPause.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event){
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    stop();
                }
                return false;
            }
        });

        // Both are hidden until the first poll decides which one to show.
        icPlay.setVisibility(View.GONE);
        icPause.setVisibility(View.GONE);
        // A max and a start position both read from the stream keep the bar and the stream
        // index in step.
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        skVolume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        skVolume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean retorno;

        switch(item.getItemId()){

            // Stops the stream, then closes the activity. onDestroy then unbinds from the service.
            case R.id.item1:
                stop();
                finish();
                retorno = true;
                break;

            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;
    }

    /**
     * Shows pause and the spinner immediately, and the poller corrects them within a second.
     * Exceptions, for example while srv is still null, are swallowed.
     */
    protected void play(){
        try {
            icPause.setVisibility(View.VISIBLE);
            pbCargando.setVisibility(View.VISIBLE);
            srv.play();
        }catch(Exception ex){
        }
    }
    protected void stop(){
        try {
            srv.stop();
        }catch(Exception ex){
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds and starts once per activity instance. Because startService is also called, the
        // service is started, not only bound, so playback can continue after this activity
        // unbinds.
        if(playIntent==null){
            playIntent = new Intent(this, player.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }

        // The earlier poller is cancelled, and a new one is created on each start and replaces
        // the field.
        if(check != null) {
            check.cancel(true);
        }
        check = new CheckStatus();
        check.execute();
    }

    @Override
    public void onDestroy() {
        // playIntent is set when onStart binds, so the binding is released even before it connects.
        if(playIntent != null) {
            unbindService(musicConnection);
        }
        // cancel(true) interrupts the poller's sleep, and its loop exits at the next isCancelled
        // check.
        check.cancel(true);
        super.onDestroy();
    }

    /**
     * Background loop that mirrors the service state onto the three controls. Each UI change is
     * posted with runOnUiThread because the loop runs on the AsyncTask worker thread.
     */
    private class CheckStatus extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            check();
            return null;
        }

        private void check(){
            // The states are checked in priority order: playing, then working, then error, then
            // idle. Only the first match decides the visible control.
            while(true){
                if (isCancelled())
                    break;
                try {
                    if(srv.playing){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                icPlay.setVisibility(View.GONE);
                                icPause.setVisibility(View.VISIBLE);
                                pbCargando.setVisibility(View.GONE);
                            }
                        });
                    }else{
                        if(srv.working) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    icPlay.setVisibility(View.GONE);
                                    icPause.setVisibility(View.GONE);
                                    pbCargando.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            // Example with playing false, working false and error true: srv.play
                            // runs on this worker thread and the spinner shows. play sets working,
                            // so the next tick takes the working branch instead of retrying. error
                            // itself is cleared only by the AAC player's stop callback.
                            if(srv.error){
                                srv.play();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        icPlay.setVisibility(View.GONE);
                                        icPause.setVisibility(View.GONE);
                                        pbCargando.setVisibility(View.VISIBLE);
                                    }
                                });
                            }else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        icPlay.setVisibility(View.VISIBLE);
                                        icPause.setVisibility(View.GONE);
                                        pbCargando.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                }catch (Exception ignored) {
                }
                try{
                    // Sets a poll period of about one second.
                    Thread.sleep(1000);
                }catch (Exception ignored) {
                }
            }
        }

    }
}
