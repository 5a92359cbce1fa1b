/*
 * Checks the features that need a device location: the mobile alarm request, event saving together
 * with the automatic tracking it starts, and the user check of the tracking service. Each runs
 * through MainActivity or ConsumoWebService against ServidorEvolution. Results are read from
 * javascript: URLs, Robolectric's latest toast, the server's eventos and solicitudes arrays, and
 * the set of live threads. Because these results come from background threads, the helpers poll
 * with short sleeps instead of asserting at once.
 */
package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorEvolution;

/** The GPS fix, the mobile alarm and the tracking web service. */
public class UbicacionTest extends PruebaApp {
    /**
     * Polls up to 200 times with 50 ms between tries, about 10 seconds in all. Each round idles
     * the main looper so that posted toasts get shown. Only the latest toast is examined, so a
     * matching toast that a later one replaced is missed.
     */
    private String esperarToast(String inicio) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String texto = ShadowToast.getTextOfLatestToast();
            if (texto != null && texto.startsWith(inicio)) {
                return texto;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No hubo toast " + inicio + "; el último fue " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmaMovilConYSinUbicacion() throws Exception {
        entrar();
        // The permission is denied before a second activity is built, so that activity runs
        // without location access. Its bridge is taken from the WebView's registered Android
        // interface.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity sinPermiso = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity.JavaScriptInterface) shadowOf(sinPermiso.webView).getJavascriptInterface("Android")).GenerarAlarmaMovil();
        esperar("javascript:MostrarError('No se pudo obtener tu ubicación, verifica que tu GPS para la aplicación este activado')");
        // The original activity has permission but no fix yet, so it fails the same way until
        // fijarGps sets a position.
        pagina.GenerarAlarmaMovil();
        esperar("javascript:MostrarError('No se pudo obtener tu ubicación, verifica que tu GPS para la aplicación este activado')");
        fijarGps(activity, -0.2105, -78.4913);
        pagina.GenerarAlarmaMovil();
        esperar("javascript:FinalizarSolicitudAlarmaMovil()");
        // The alarm is appended after the seed requests, and the server stores Latitud and
        // Longitud exactly as sent.
        JsonObject alarma = ServidorEvolution.estado().getAsJsonArray("solicitudes").get(5).getAsJsonObject();
        assertEquals("-0.2105", alarma.get("Latitud").getAsString());
        assertEquals("-78.4913", alarma.get("Longitud").getAsString());
    }

    @Test
    public void eventoGuardadoYSeguimientoAutomatico() throws Exception {
        // With no fix yet the save fails, and the failure toast shows this.
        activity.ejecutarPeticionGuardarUltimaLocalizacionDetectadaServer("2");
        esperarToast("No se pudo guardar evento:  2");
        fijarGps(activity, -0.2105, -78.4913);
        // Timer threads are captured before the save so that the ones it starts can be told apart
        // afterwards.
        Set<Thread> antes = hilos(hilo -> hilo.getName().startsWith("Timer-"));
        activity.ejecutarPeticionGuardarUltimaLocalizacionDetectadaServer("2");
        esperarToast("Se guardo con exito el evento 2 Latitud,Longitud: -0.2105,-78.4913");
        JsonArray eventos = ServidorEvolution.estado().getAsJsonArray("eventos");
        // Events are written asynchronously, so this waits up to 5 seconds for the saved event 2
        // and the first tracking tick, which records event 1.
        for (int i = 0; i < 100 && eventos.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("2", eventos.get(0).getAsJsonObject().get("evento").getAsString());
        assertEquals("1", eventos.get(1).getAsJsonObject().get("evento").getAsString());
        assertEquals("-78.4913", eventos.get(1).getAsJsonObject().get("longitud").getAsString());

        // A second saved event replaces the running tracking instead of adding another loop.
        Set<Thread> seguimiento = hilos(hilo -> hilo.getName().startsWith("Timer-"));
        // What remains is only the Timer threads started by the first successful save.
        seguimiento.removeAll(antes);
        activity.ejecutarPeticionGuardarUltimaLocalizacionDetectadaServer("3");
        esperarToast("Se guardo con exito el evento 3");
        for (int i = 0; i < 100 && eventos.size() < 4; i++) {
            Thread.sleep(50);
        }
        // The fourth entry has to be a tracking tick (event 1) that follows the saved event 3.
        assertEquals("1", eventos.get(3).getAsJsonObject().get("evento").getAsString());
        // Each old tracking thread must end within 2 seconds, which shows the second save stopped
        // it.
        for (Thread hilo : seguimiento) {
            hilo.join(2000);
            assertFalse(hilo.isAlive());
        }
        // The tracking ticks share one request queue.
        ConsumoWebService servicio = new ConsumoWebService(activity);
        // The first call may create the request queue and its dispatcher threads. The later calls
        // must not add any, so the set of dispatchers stays the same.
        servicio.ejecutarPeticionGuardarUltimaLocalizacionDetectadaServerAutomatico("1");
        Set<Thread> despachadores = hilos(hilo -> hilo instanceof NetworkDispatcher);
        servicio.ejecutarPeticionGuardarUltimaLocalizacionDetectadaServerAutomatico("1");
        servicio.ejecutarPeticionGuardarUltimaLocalizacionDetectadaServerAutomatico("1");
        assertEquals(despachadores, hilos(hilo -> hilo instanceof NetworkDispatcher));
    }

    /**
     * Copies the live threads from getAllStackTraces and keeps those that match cuales. Working on
     * a copy leaves the JVM's map untouched.
     */
    private static Set<Thread> hilos(Predicate<Thread> cuales) {
        Set<Thread> hilos = new HashSet<>(Thread.getAllStackTraces().keySet());
        hilos.removeIf(cuales.negate());
        return hilos;
    }

    @Test
    public void validacionDeUsuarioDelSeguimiento() throws Exception {
        ConsumoWebService servicio = new ConsumoWebService(activity);
        servicio.iniciarSesion("cliente1", "clave1");
        esperarToast("Login Satisfactorio");
        // Same call with a different password: the result depends only on whether it matches the
        // stored one.
        servicio.iniciarSesion("cliente1", "otra");
        esperarToast("Usuario o Password Incorrecto");
    }
}
