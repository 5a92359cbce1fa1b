package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the app's start, and its start with a stored session. */
public class InicioTest extends PruebaApp {
    @Test
    public void cargaLaPaginaYConSesionPideLasAlertas() throws Exception {
        entrar();
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/main.html", GrabadorWebView.URLS.get(0));
        assertNotNull(shadowOf(otra.webView).getJavascriptInterface("Android"));
        assertEquals("1", otra.idu);
        esperar("javascript:sL()");
        esperar("javascript:ActualizarBurbujaCont(JSON.parse(\"2\"))");
        esperar("javascript:LlenarAlertas(");
    }
}
