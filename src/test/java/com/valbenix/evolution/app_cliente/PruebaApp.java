/*
 * Base for the app's Robolectric tests and a helper set for Anfitrion. Before each test, lanzar
 * resets ServidorEvolution and the URL log and builds MainActivity, and iniciarApp keeps its
 * controller, the activity and the page's "Android" interface object. The static helpers produce
 * outside events: a push message, a GPS location, the back key and a camera frame. esperar and
 * entrar wait on the URLs recorded by GrabadorWebView.
 */
package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servidor.ServidorEvolution;

/**
 * Starts the stand-in server with its seed data and MainActivity as the launcher does, with the
 * location permission granted; the page's calls are made through the "Android" interface.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
    protected ActivityController<MainActivity> controlador;
    protected MainActivity activity;
    protected MainActivity.JavaScriptInterface pagina;

    @Before
    public void iniciarApp() throws Exception {
        controlador = lanzar();
        activity = controlador.get();
        pagina = (MainActivity.JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        // Cleared after launch so that tests see only calls caused by their own actions; the
        // startup main.html load is dropped.
        GrabadorWebView.URLS.clear();
    }

    /** Seeds and starts the stand-in server, then launches MainActivity with GPS on and permission granted. */
    static ActivityController<MainActivity> lanzar() throws IOException {
        // The server is started and then restored to its seed data, so each test begins from the
        // same server state.
        ServidorEvolution.iniciar();
        ServidorEvolution.reiniciar();
        // Cleared before the build so that the new activity's first URL is at index 0.
        GrabadorWebView.URLS.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Permission and GPS are set before the build because the activity checks them when it is
        // created.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The push service hands FirebaseMessageService a data message. */
    static void push(String tipo, String envio, String msj) {
        Map<String, String> data = new HashMap<>();
        data.put("tipo", tipo);
        data.put("envio", envio);
        data.put("msj", msj);
        // A new service instance gets each message; the third constructor argument is null, so
        // only the data map carries content.
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage("servidor", data, null));
    }

    /** The GPS reports a fix. */
    static void fijarGps(Context context, double latitud, double longitud) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitud);
        fix.setLongitude(longitud);
        // The location goes to the registered listeners, and idle delivers the callbacks queued on
        // the main thread.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The back key is pressed and released. */
    static void pulsarAtras(Activity activity) {
        // Down then up, the pair a real key press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Holds a QR code of texto to the scanner's camera: one NV21 frame with the code in its middle. */
    static void mostrarCodigo(CodeScanner escaner, String texto) throws Exception {
        ZXingScannerView vista = (ZXingScannerView) ((ViewGroup) escaner.findViewById(android.R.id.content)).getChildAt(0);
        // Waits up to 100 rounds of 20 ms for the scanner view to get a child view before feeding
        // it a frame.
        for (int i = 0; i < 100 && vista.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Camera camara = Camera.open();
        Camera.Size tam = camara.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 200, 200);
        // An NV21 frame is width×height luminance bytes plus half as many chroma bytes; 640×480
        // gives 307200 + 153600 = 460800. Filling with 255 makes it white, and the code is drawn
        // only in the luminance plane.
        byte[] cuadro = new byte[tam.width * tam.height * 3 / 2];
        Arrays.fill(cuadro, (byte) 255);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Dark modules are 0, and each one is shifted to the centre: for 640×480, row
                // offset 140 and column offset 220, so module (0,0) lands at 140×640+220 = 89820.
                // The preview must be at least 200×200.
                cuadro[(y + (tam.height - 200) / 2) * tam.width + x + (tam.width - 200) / 2] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The frame goes straight to the view's preview callback, as the camera would deliver it,
        // and idle lets the decoded result be handled.
        vista.onPreviewFrame(cuadro, camara);
        camara.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the page gets a call that starts with inicio, and returns it. */
    protected String esperar(String inicio) throws InterruptedException {
        // Up to 200 rounds of 50 ms. The first matching URL in order is removed, so a second
        // esperar with the same prefix needs a new call, while URLs that do not match stay.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String url : GrabadorWebView.URLS) {
                if (url.startsWith(inicio)) {
                    GrabadorWebView.URLS.remove(url);
                    return url;
                }
            }
            Thread.sleep(50);
        }
        // The failure message lists the URLs still recorded.
        fail("La página no recibió " + inicio + "; recibió " + GrabadorWebView.URLS);
        return null;
    }

    protected void entrar() throws InterruptedException {
        pagina.Login("cliente1", "clave1");
        // VistaConSesion is the last of the login calls, so waiting for it lets the login finish
        // before the log is cleared.
        esperar("javascript:VistaConSesion()");
        GrabadorWebView.URLS.clear();
    }
}
