/*
 * Exercises the message form against the local StudioServer. A filled form is posted, and the
 * activity finishes with a toast. A failed post keeps the form open with its buttons back. An
 * empty field is refused before any request, and the back button closes the form. The server's
 * messages queue is how tests see which decoded fields actually arrived.
 */
package com.ixvivik.radio.unica1033;

import static com.ixvivik.radio.unica1033.MainActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import studio.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class MensajeTest {

    /**
     * Left null where the post must fail; close stops it otherwise.
     */
    private StudioServer server;

    @After
    public void close() {
        if (server != null) {
            server.stop();
        }
    }

    private Mensaje open() {
        // setup takes the form through create, start and resume, so its views are ready to fill.
        return Robolectric.buildActivity(Mensaje.class, new Intent(RuntimeEnvironment.getApplication(), Mensaje.class)).setup().get();
    }

    private static void send(Mensaje form, String name, String message) {
        ((EditText) form.findViewById(R.id.txtNombre)).setText(name);
        ((EditText) form.findViewById(R.id.txtMensaje)).setText(message);
        // Sets both fields before the click, so one call covers each validation case.
        form.findViewById(R.id.cmdEnviar).performClick();
    }

    @Test
    public void postsTheMessageAndCloses() throws Exception {
        server = new StudioServer();
        Mensaje form = open();

        // Accents and inverted punctuation check that the post's character encoding survives to
        // the server's decoding.
        send(form, "José Peña", "¡Saludos a todos, qué tal!");
        // Right after the click, before any reply, the buttons hide and the progress bar shows.
        assertEquals(View.GONE, form.findViewById(R.id.divBtns).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.progressBar1).getVisibility());
        // Blocks up to 15 s for the form the server received; null would mean nothing was posted.
        Map<String, String> got = server.messages.poll(15, TimeUnit.SECONDS);
        assertEquals(Map.of("n", "José Peña", "m", "¡Saludos a todos, qué tal!", "c", "YOUR_CLIENT_ID"), got);
        // The form finishes only after the reply arrives, so the main looper must run until then.
        idleUntil(form::isFinishing);
        assertEquals("Mensaje enviado!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staysOpenWhenTheEndpointIsUnreachable() throws Exception {
        Mensaje form = open();

        send(form, "Ana", "Hola");
        // With no server the post fails off the main thread; wait for its toast.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ocurrio un problema al enviar el mensaje. Reintenta en un momento.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // After a failure the buttons return and the progress bar hides, so the user can retry.
        assertEquals(View.VISIBLE, form.findViewById(R.id.divBtns).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void asksForTheNameThenTheMessageAndPostsNothing() throws Exception {
        server = new StudioServer();
        Mensaje form = open();

        // The name is checked before the message, each empty field with its own toast.
        send(form, "", "Hola");
        assertEquals("Ingresa tu nombre.", ShadowToast.getTextOfLatestToast());
        send(form, "Ana", "");
        assertEquals("Ingresa el mensaje.", ShadowToast.getTextOfLatestToast());
        // Waiting one second finds nothing, so neither refused form reached the server.
        assertNull(server.messages.poll(1, TimeUnit.SECONDS));
        assertEquals(View.VISIBLE, form.findViewById(R.id.divBtns).getVisibility());
    }

    @Test
    public void backClosesTheForm() {
        Mensaje form = open();
        form.findViewById(R.id.cmdVolver).performClick();
        assertTrue(form.isFinishing());
    }
}
