/*
 * Each test builds another MainActivity beside the one PruebaApp starts and checks what happens on
 * creation: the page asset loads, a stored session is reused, and missing location permission or
 * GPS leads to requests and settings.
 */
package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The app's start, with a stored session, and without GPS or location permission. */
public class InicioTest extends PruebaApp {
    @Test
    public void cargaLaPaginaYConSesionPideLasAlertas() throws Exception {
        // Without a session, the only URL loaded is the page asset.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Arrays.asList("file:///android_asset/main.html"), GrabadorWebView.URLS);
        entrar();
        // After entrar, a new instance reads the stored session: idu is "1", and it asks for sL(),
        // the bubble count of 2 from the server's data and the alerts.
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/main.html", GrabadorWebView.URLS.get(0));
        assertNotNull(shadowOf(otra.webView).getJavascriptInterface("Android"));
        assertEquals("1", otra.idu);
        esperar("javascript:sL()");
        esperar("javascript:ActualizarBurbujaCont(JSON.parse(\"2\"))");
        esperar("javascript:LlenarAlertas(");
    }

    @Test
    public void sinGpsNiPermisoAbreAjustesYPideElPermiso() throws Exception {
        // The permission is denied and GPS disabled before the new activity is created, since
        // creation is where they are checked.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity otra = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(otra).getLastRequestedPermission().requestedPermissions);
        // The first started activity is skipped; the second must be the location settings screen.
        shadowOf(otra).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(otra).getNextStartedActivity().getAction());
        // A denial answered for request code 1 shows the denial toast.
        otra.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permiso de uso de ubicación denegado.", ShadowToast.getTextOfLatestToast());
    }
}
