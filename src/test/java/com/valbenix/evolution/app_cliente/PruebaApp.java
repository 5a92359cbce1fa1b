package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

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
        ServidorEvolution.iniciar();
        ServidorEvolution.reiniciar();
        GrabadorWebView.URLS.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controlador.get();
        pagina = (MainActivity.JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
        // With no stored session the first resume still asks for the alerts, and the server
        // answers "Usuario incorrecto".
        esperar("javascript:UsuarioInvalido()");
        GrabadorWebView.URLS.clear();
    }

    /** Runs the main looper until the page gets a call that starts with inicio, and returns it. */
    protected String esperar(String inicio) throws InterruptedException {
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
        fail("La página no recibió " + inicio + "; recibió " + GrabadorWebView.URLS);
        return null;
    }

    protected void entrar() throws InterruptedException {
        pagina.Login("cliente1", "clave1");
        esperar("javascript:VistaConSesion()");
        GrabadorWebView.URLS.clear();
    }
}
