/*
 * Message form. The listener's name and message are posted as a URL-encoded form to a fixed HTTP
 * endpoint, together with the client identifier Cli. The send button requires both fields to be
 * non-empty. It then hides the keyboard and buttons, shows a progress bar and runs MyAsyncTask.
 * That task posts on a background thread, then on the UI thread either closes the screen with a
 * success toast or restores the buttons with an error toast.
 */
package com.ixvivik.radio.unica1033;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Mensaje extends AppCompatActivity {


    public Activity t;
    /**
     * Sent as form field "c" with every message.
     */
    public String Cli = "YOUR_CLIENT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje);


        findViewById(R.id.cmdVolver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Kept so that the click listener can pass this activity to hideKeyboard.
        t = this;

        findViewById(R.id.cmdEnviar).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                String n = ((EditText)findViewById(R.id.txtNombre)).getText().toString();
                String m = ((EditText)findViewById(R.id.txtMensaje)).getText().toString();
                // The name is checked first, so with both fields empty only the name toast shows.
                // Text is not trimmed, so a field holding only spaces passes.
                if(n.equals("")){
                    Toast.makeText(getApplicationContext(),"Ingresa tu nombre.",Toast.LENGTH_SHORT).show();
                }else{
                    if(m.equals("")){
                        Toast.makeText(getApplicationContext(),"Ingresa el mensaje.",Toast.LENGTH_SHORT).show();
                    }else{
                        hideKeyboard(t);
                        findViewById(R.id.divBtns).setVisibility(View.GONE);
                        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                        MyAsyncTask myTask = new MyAsyncTask(n, m, Cli);
                        // MainActivity's status poller was started with plain execute() and loops
                        // while its activity lives, holding the default serial executor on
                        // Honeycomb and later. The thread pool lets this post run alongside it
                        // instead of waiting behind it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            myTask.execute();
                    }
                }
            }
        });

    }

    /**
     * Hides the soft keyboard for the given activity.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View f = activity.getCurrentFocus();

        //hide the keyboard
        if (f != null && f.getWindowToken() != null && EditText.class.isAssignableFrom(f.getClass())) {
            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }


    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        String n, m, c;
        /**
         * Set on the worker thread and read in the posted Runnable. It becomes true whenever
         * execute returns without throwing, because the response itself is not inspected.
         */
        boolean ok = false;

        public MyAsyncTask(String n, String m, String c){
            this.n = n;
            this.m = m;
            this.c = c;
        }

        @Override
        protected Void doInBackground(Void... params){
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://clients.studio.example/app_mensaje.php");

            try{
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("n", n));
                nameValuePairs.add(new BasicNameValuePair("m", m));
                nameValuePairs.add(new BasicNameValuePair("c", c));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpclient.execute(httppost);

                ok = true;
            } catch(Exception e){
            }
            // Runs whether or not the post succeeded, because the catch above falls through to it.
            httpclient.getConnectionManager().shutdown();
            // The result is shown from doInBackground through runOnUiThread. On success the screen
            // closes before the toast appears; on failure the buttons come back for a retry.
            runOnUiThread(new Runnable() {
                public void run() {
                    if(ok){
                        finish();
                        Toast.makeText(getApplicationContext(),"Mensaje enviado!",Toast.LENGTH_LONG).show();
                    }else{
                        findViewById(R.id.divBtns).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBar1).setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(),"Ocurrio un problema al enviar el mensaje. Reintenta en un momento.",Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return null;
        }
    }

}
