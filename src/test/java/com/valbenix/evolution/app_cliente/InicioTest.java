package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class InicioTest extends PruebaApp {
    @Test
    public void cargaLaPaginaConLaInterfazAndroid() {
        assertEquals("file:///android_asset/main.html", GrabadorWebView.URLS.get(0));
        assertNotNull(android);
    }
}
