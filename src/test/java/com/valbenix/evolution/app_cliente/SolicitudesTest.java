/*
 * Drives the client's JavaScript bridge through pagina and checks each reply in one of two ways:
 * by the javascript: URL the bridge emits, read back with esperar, or by the server's in-memory
 * state from ServidorEvolution.estado() and the app's local store activity.dbm. Every test starts
 * with entrar(), because the server refuses every api call except login unless it carries a
 * matching token. solicitud(i) reads the server's request list directly, so a test can see state
 * changes that the page is never told about.
 */
package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import servidor.ServidorEvolution;

/**
 * The catalogs, locations, requests, alerts, history and comments, asked for by cliente1 through
 * the "Android" interface.
 */
public class SolicitudesTest extends PruebaApp {
    /**
     * Index i follows the server's list order: seeded requests first, then each request that
     * generarSolicitud appends at the end. Index 0 is request 101.
     */
    private JsonObject solicitud(int i) {
        return ServidorEvolution.estado().getAsJsonArray("solicitudes").get(i).getAsJsonObject();
    }

    @Test
    public void catalogosYUbicacionesQuedanEnDbLib() throws Exception {
        entrar();
        pagina.ObtenerCatalogosGenerales();
        String catalogos = esperar("javascript:LlenarCatalogos(");
        // The catalog JSON is passed as a quoted string argument, which is why an escaped quote
        // comes before the opening brace.
        assertTrue(catalogos.startsWith("javascript:LlenarCatalogos(\"{") && catalogos.contains("Alarma móvil"));
        // Key 1 of dbm holds the catalog object itself, not the server reply that wraps it in
        // catalogos_generales.
        assertTrue(activity.dbm.ObtenerJson(1).startsWith("{\"servicios\""));
        pagina.ObtenerUbicaciones();
        assertTrue(esperar("javascript:LlenarUbicaciones(").contains("Bodega Sur"));
        // The server filters locations by the caller's IDU, so Local Centro being absent from key
        // 2 shows the filtered list is what was stored.
        assertTrue(activity.dbm.ObtenerJson(2).contains("Bodega Sur"));
        assertFalse(activity.dbm.ObtenerJson(2).contains("Local Centro"));
        // Neither call above fills key 3, so it reads as empty.
        assertEquals("", activity.dbm.ObtenerJson(3));
    }

    @Test
    public void generarSolicitudLaCreaEnElServidor() throws Exception {
        entrar();
        // The first argument becomes Id_Ubicacion_Cliente and the last, a JSON array written as
        // text, becomes archivos, as the asserts below check.
        pagina.GenerarSolicitud("2", "1", "1", "Puerta forzada", "18-12-2026 08:30:00", "[\"foto.jpg\"]");
        esperar("javascript:FinalizarSolicitud()");
        // Index 5 is the request just created, provided the seed data holds five requests.
        JsonObject nueva = solicitud(5);
        assertEquals("2", nueva.get("Id_Ubicacion_Cliente").getAsString());
        assertEquals("foto.jpg", nueva.getAsJsonArray("archivos").get(0).getAsString());
        // A location of another client is refused.
        pagina.GenerarSolicitud("3", "1", "1", "", "18-12-2026 08:30:00", "[]");
        esperar("javascript:MostrarError('No se pudo poner la solicitud por favor vuelve a intentar')");
    }

    @Test
    public void alertasAbiertasYSuCuenta() throws Exception {
        entrar();
        pagina.MisAlertas();
        String alertas = esperar("javascript:LlenarAlertas(");
        // Only requests not in FNLZ or CNCL count as open. SL103 to SL105 fail that test or the
        // owner test, which leaves two.
        assertTrue(alertas.contains("SL101") && alertas.contains("SL102"));
        assertFalse(alertas.contains("SL103") || alertas.contains("SL104") || alertas.contains("SL105"));
        pagina.ContAlertas();
        // The count uses the same open filter as the list, so it has to equal the two alerts
        // above.
        esperar("javascript:ActualizarBurbujaCont(JSON.parse(\"2\"))");
    }

    @Test
    public void infoDeUnaSolicitud() throws Exception {
        entrar();
        // This call passes Id_Solicitud "102" where others pass Codigo "SL102"; the server looks a
        // request up by Id_Solicitud when that field is present and by Codigo otherwise.
        pagina.InfoSolicitud("102");
        assertTrue(esperar("javascript:MostrarSolicitud(").contains("Ruido en la bodega"));
    }

    @Test
    public void posicionDelEjecutor() throws Exception {
        entrar();
        pagina.PosicionEjecutor("SL102");
        // SL102 has an executor and is neither FNLZ nor CNCL, so its coordinates come back. SL104
        // fails that check, and the app shows its own message instead of the server's.
        esperar("javascript:MoverEjecutor(JSON.parse(\"-0.1901\"),JSON.parse(\"-78.4822\"))");
        pagina.PosicionEjecutor("SL104");
        esperar("javascript:MostrarError('No se encontro al ejecutor')");
    }

    @Test
    public void historialPorFechasYPorUbicacion() throws Exception {
        entrar();
        // Dates are dd-MM-yyyy and parsed strictly. A request matches when its Fecha lies within
        // both bounds, inclusive, so November keeps SL103 and SL104 and drops SL101.
        pagina.HistorialUsuario("01-11-2026", "30-11-2026");
        String historial = esperar("javascript:LlenarHistorial(");
        assertTrue(historial.contains("SL103") && historial.contains("SL104"));
        assertFalse(historial.contains("SL101"));
        // With a location id the server also compares Id_Ubicacion_Cliente, so only requests for
        // location 2 remain.
        pagina.HistorialUsuarioUbicacion("2", "01-11-2026", "31-12-2026");
        String ubicacion = esperar("javascript:LlenarHistorialUbicacion(");
        assertTrue(ubicacion.contains("SL102") && ubicacion.contains("SL104"));
        assertFalse(ubicacion.contains("SL101") || ubicacion.contains("SL103"));
    }

    @Test
    public void detalleDeVisitas() throws Exception {
        entrar();
        pagina.VerSolicitudDetalle("SL102");
        assertTrue(esperar("javascript:LlenarDetalle(").contains("En camino a la bodega"));
    }

    @Test
    public void solicitudFinalizadaConSusFotos() throws Exception {
        entrar();
        pagina.InfoSolicitudHistorial("SL103");
        // The first message must leave out the Fotos field; the photos arrive afterwards as
        // separate AgregarInfoFoto calls.
        String info = esperar("javascript:MostrarInfoSolicitud(");
        assertTrue(info.contains("Ventana rota"));
        assertFalse(info.contains("Fotos"));
        assertTrue(esperar("javascript:AgregarInfoFoto(").contains("Ventana asegurada"));
        assertTrue(esperar("javascript:AgregarInfoFoto(").contains("Acta firmada"));
    }

    @Test
    public void aceptarServicioSoloDesdeEcclYCancelar() throws Exception {
        entrar();
        // confirmarDespacho accepts only ECCL and moves the request to ASGN, so the second attempt
        // on 101 finds ASGN and is refused.
        pagina.AceptarServicio("101");
        esperar("javascript:DoneAceptarServicio(\"101\")");
        assertEquals("ASGN", solicitud(0).get("estado_actual").getAsString());
        pagina.AceptarServicio("101");
        esperar("javascript:MostrarError('No se pudo confirmar el servicio, vuelve a intentar')");
        // Cancelling is refused only for FNLZ or CNCL, so 102 becomes CNCL.
        pagina.CancelarServicio("102");
        esperar("javascript:DoneCancelarSolicitud(\"102\")");
        assertEquals("CNCL", solicitud(1).get("estado_actual").getAsString());
    }

    @Test
    public void comentariosDeUnaSolicitud() throws Exception {
        entrar();
        pagina.ObtenerComentarios("SL101");
        assertTrue(esperar("javascript:LlenarComentarios(JSON.parse(").contains("Confirme el despacho"));
    }
}
