/*
 * Stand-in for the evolution server and for the tracking web service (neither is available here).
 * It answers the app's POSTs from in-memory state seeded from datos.json beside it:
 * /evolution_server/api/... with one form field "data" holding JSON, and /ws/proyecto/... with
 * plain form fields (reached through the JVM's http.proxyHost and http.proxyPort settings, and
 * over HTTPS through https.proxyHost and https.proxyPort, a tunnel on PUERTO_TUNEL).
 */
package servidor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ServidorEvolution {
    private static final int PUERTO = 8080;
    private static final int PUERTO_TUNEL = 8443;
    private static final String FECHA = "dd-MM-yyyy";
    private static final char[] CLAVE = "servidor".toCharArray();
    private static HttpServer server;
    private static HttpsServer seguro;
    private static ServerSocket tunel;
    private static SSLContext tls;
    private static JsonObject datos;

    /** Starts the server on PUERTO if it is not running, with the seed data loaded. */
    public static synchronized void iniciar() throws IOException {
        if (server == null) {
            reiniciar();
            server = HttpServer.create(new InetSocketAddress("localhost", PUERTO), 0);
            server.createContext("/", ServidorEvolution::atender);
            server.start();
            seguro = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
            seguro.setHttpsConfigurator(new HttpsConfigurator(tls()));
            seguro.createContext("/", ServidorEvolution::atender);
            seguro.start();
            ServerSocket escucha = new ServerSocket(PUERTO_TUNEL, 50, InetAddress.getLoopbackAddress());
            int puerto = seguro.getAddress().getPort();
            tunel = escucha;
            hilo(() -> aceptar(escucha, puerto));
        }
    }

    public static synchronized void detener() {
        if (server != null) {
            server.stop(0);
            server = null;
            seguro.stop(0);
            try {
                tunel.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * A self-signed certificate for api.example, made once with the JDK's keytool. The JVM's HTTPS
     * connections trust it, as a device does once the server's certificate is installed.
     */
    private static SSLContext tls() throws IOException {
        if (tls == null) {
            File almacen = new File(System.getProperty("java.io.tmpdir"), "servidor-" + UUID.randomUUID() + ".p12");
            almacen.deleteOnExit();
            try {
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "servidor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                        "-dname", "CN=api.example", "-ext", "SAN=dns:api.example", "-storetype", "PKCS12",
                        "-keystore", almacen.getPath(), "-storepass", new String(CLAVE)).redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool no pudo crear el certificado");
                }
                KeyStore llaves = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(almacen)) {
                    llaves.load(in, CLAVE);
                }
                KeyStore confianza = KeyStore.getInstance("PKCS12");
                confianza.load(null, null);
                confianza.setCertificateEntry("servidor", llaves.getCertificate("servidor"));
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(llaves, CLAVE);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(confianza);
                SSLContext contexto = SSLContext.getInstance("TLS");
                contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
                tls = contexto;
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** The HTTPS proxy: each connection's CONNECT request is answered and joined to the HTTPS server. */
    private static void aceptar(ServerSocket escucha, int puerto) {
        try {
            while (true) {
                Socket cliente = escucha.accept();
                hilo(() -> unir(cliente, puerto));
            }
        } catch (IOException e) {
            // closed by detener
        }
    }

    private static void unir(Socket cliente, int puerto) {
        try (Socket origen = cliente; Socket destino = new Socket(InetAddress.getLoopbackAddress(), puerto)) {
            InputStream entrada = origen.getInputStream();
            // The request ends at its first blank line: four CR and LF bytes in a row.
            for (int seguidos = 0; seguidos < 4; ) {
                int b = entrada.read();
                if (b < 0) {
                    return;
                }
                seguidos = b == '\r' || b == '\n' ? seguidos + 1 : 0;
            }
            origen.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            hilo(() -> copiar(destino, origen));
            copiar(origen, destino);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void copiar(Socket de, Socket a) {
        try {
            de.getInputStream().transferTo(a.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void hilo(Runnable tarea) {
        Thread hilo = new Thread(tarea, "servidor");
        hilo.setDaemon(true);
        hilo.start();
    }

    /** Goes back to the seed data. */
    public static synchronized void reiniciar() {
        datos = new Gson().fromJson(new InputStreamReader(
                ServidorEvolution.class.getResourceAsStream("datos.json"), StandardCharsets.UTF_8), JsonObject.class);
    }

    public static synchronized JsonObject estado() {
        return datos;
    }

    private static void atender(HttpExchange ex) throws IOException {
        Map<String, String> campos = new HashMap<>();
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                campos.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String ruta = ex.getRequestURI().getPath();
        JsonObject r;
        synchronized (ServidorEvolution.class) {
            if (ruta.startsWith("/evolution_server/api/")) {
                JsonObject data = campos.containsKey("data")
                        ? new Gson().fromJson(campos.get("data"), JsonObject.class) : new JsonObject();
                r = api(ruta.substring("/evolution_server/api/".length()), data);
            } else if (ruta.endsWith("/usuario/validar") && ex instanceof HttpsExchange) {
                JsonObject u = buscar("usuarios", "usuario", campos.get("usuario"));
                r = new JsonObject();
                r.addProperty("respuesta", u != null && texto(u, "contrasena").equals(campos.get("password")));
            } else if (ruta.endsWith("/evento/grabar")) {
                r = grabarEvento(campos);
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        }
        byte[] salida = r.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, salida.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(salida);
        }
    }

    private static JsonObject grabarEvento(Map<String, String> campos) {
        JsonObject r = new JsonObject();
        String latitud = campos.getOrDefault("latitud", ""), longitud = campos.getOrDefault("longitud", "");
        if (latitud.isEmpty() || longitud.isEmpty()) {
            r.addProperty("respuesta", false);
            r.addProperty("mensaje", "No hay ubicación para el evento");
            return r;
        }
        JsonObject evento = new JsonObject();
        for (String campo : new String[]{"latitud", "longitud", "evento", "usuario"}) {
            evento.addProperty(campo, campos.getOrDefault(campo, ""));
        }
        evento.addProperty("Fecha", new SimpleDateFormat(FECHA + " HH:mm:ss").format(new Date()));
        datos.getAsJsonArray("eventos").add(evento);
        r.addProperty("respuesta", true);
        r.addProperty("mensaje", "Evento " + evento.get("evento").getAsString() + " guardado");
        return r;
    }

    private static JsonObject api(String ruta, JsonObject d) {
        JsonObject r = new JsonObject();
        if (ruta.equals("usuario/login")) {
            JsonObject u = buscar("usuarios", "usuario", texto(d, "usuario"));
            if (u == null || !texto(u, "contrasena").equals(texto(d, "contrasena"))) {
                return error("Usuario o contraseña incorrectos");
            }
            u.addProperty("token", UUID.randomUUID().toString());
            r.add("IDU", u.get("IDU"));
            r.add("token", u.get("token"));
            r.addProperty("info", u.get("info").toString());
            return ok(r);
        }
        JsonObject u = buscar("usuarios", "IDU", texto(d, "idu"));
        if (u == null || texto(u, "token").isEmpty() || !texto(u, "token").equals(texto(d, "token"))) {
            return error("Usuario incorrecto");
        }
        String idu = texto(u, "IDU");
        String[] partes = ruta.split("/");
        String op = partes[partes.length - 2], variante = partes[partes.length - 1];
        JsonObject s = d.has("Id_Solicitud") ? buscar("solicitudes", "Id_Solicitud", texto(d, "Id_Solicitud"))
                : buscar("solicitudes", "Codigo", texto(d, "Codigo"));
        if (s != null && !texto(s, "IDU").equals(idu)) {
            s = null;
        }
        switch (op) {
            case "regPushId":
                u.add("PushId", d.get("PushId"));
                break;
            case "infoUsuario":
                r.addProperty("info", u.get("info").toString());
                break;
            case "logout":
                u.addProperty("token", "");
                break;
            case "listaCatalogosGenerales":
                JsonArray catalogos = new JsonArray();
                catalogos.add(datos.get("catalogos"));
                r.add("catalogos_generales", catalogos);
                break;
            case "listaUbicacion_Cliente":
                r.add("ubicacion_cliente", filtrar("ubicaciones", idu, null, null, null, false));
                break;
            case "generarSolicitud":
                return generarSolicitud(d, idu, variante.equals("1"));
            case "listaSolicitud_Hist_Por_Id_Usuario_Estado":
                r.add("solicitudes", filtrar("solicitudes", idu, null, null, null, true));
                break;
            case "contSolicitud_Hist_Por_Id_Usuario_Estado":
                r.addProperty("alertas_total", filtrar("solicitudes", idu, null, null, null, true).size());
                break;
            case "listaSolicitud_Hist_Por_Id_Usuario":
            case "listaSolicitud_Hist_Por_Id_Usuario_Ubicacion":
                Date desde = fecha(texto(d, "FechaInicio")), hasta = fecha(texto(d, "FechaFinal"));
                if (desde == null || hasta == null) {
                    return error("Fechas no válidas, use " + FECHA);
                }
                r.add("solicitudes", filtrar("solicitudes", idu,
                        d.has("Id_Ubicacion_Cliente") ? texto(d, "Id_Ubicacion_Cliente") : null, desde, hasta, false));
                break;
            case "infoSolicitud":
            case "infoVisita":
            case "infoSolicitudHistorial_codigo":
            case "infoSolicitud_codigo":
            case "obtenerComentarios":
            case "posicionEjecutor":
            case "cancelarSolicitud":
            case "confirmarDespacho":
                return s == null ? error("Solicitud no encontrada") : solicitud(op, s, r);
            case "cambiarClaveSeguridad":
                u.addProperty("Clave_Seguridad", texto(d, "Clave_Seguridad"));
                break;
            case "cambiarContrasena":
                if (texto(d, "Contrasena").length() < 6) {
                    return error("La contraseña debe tener al menos 6 caracteres");
                }
                u.addProperty("contrasena", texto(d, "Contrasena"));
                break;
            default:
                return error("Operación desconocida: " + ruta);
        }
        return ok(r);
    }

    private static JsonObject solicitud(String op, JsonObject s, JsonObject r) {
        String estado = texto(s, "estado_actual");
        switch (op) {
            case "infoSolicitud":
                r.add("solicitud", s);
                break;
            case "infoVisita":
                r.add("visitas", s.get("visitas"));
                break;
            case "obtenerComentarios":
                r.add("comentarios", s.get("comentarios"));
                break;
            case "posicionEjecutor":
                JsonObject e = buscar("ejecutores", "Id_Ejecutor", texto(s, "Id_Ejecutor"));
                if (e == null || estado.equals("FNLZ") || estado.equals("CNCL")) {
                    return error("La solicitud no tiene ejecutor en camino");
                }
                r.add("latitud", e.get("latitud"));
                r.add("longitud", e.get("longitud"));
                break;
            case "cancelarSolicitud":
            case "confirmarDespacho":
                boolean cancelar = op.equals("cancelarSolicitud");
                if (cancelar ? estado.equals("FNLZ") || estado.equals("CNCL") : !estado.equals("ECCL")) {
                    return error("La solicitud está en estado " + estado);
                }
                s.addProperty("estado_actual", cancelar ? "CNCL" : "ASGN");
                r.add("Id_Solicitud", s.get("Id_Solicitud"));
                break;
            default:
                JsonArray una = new JsonArray();
                una.add(s);
                r.add("solicitud", una);
        }
        return ok(r);
    }

    private static JsonObject generarSolicitud(JsonObject d, String idu, boolean alarma) {
        JsonObject s = new JsonObject();
        if (alarma) {
            if (texto(d, "Latitud").isEmpty() || texto(d, "Longitud").isEmpty()) {
                return error("No se recibió la ubicación del dispositivo");
            }
            s.add("Latitud", d.get("Latitud"));
            s.add("Longitud", d.get("Longitud"));
            s.addProperty("Observaciones", "Alarma móvil");
        } else {
            JsonObject ubicacion = buscar("ubicaciones", "Id_Ubicacion_Cliente", texto(d, "Id_Ubicacion_Cliente"));
            if (ubicacion == null || !texto(ubicacion, "IDU").equals(idu)) {
                return error("Ubicación no válida");
            }
            s.add("Id_Ubicacion_Cliente", d.get("Id_Ubicacion_Cliente"));
            s.add("Observaciones", d.get("Observaciones"));
            s.add("archivos", d.get("archivos"));
        }
        JsonArray todas = datos.getAsJsonArray("solicitudes");
        String id = String.valueOf(101 + todas.size());
        s.addProperty("Id_Solicitud", id);
        s.addProperty("Codigo", "SL" + id);
        s.addProperty("IDU", idu);
        s.addProperty("estado_actual", "PEND");
        s.addProperty("Fecha", new SimpleDateFormat(FECHA).format(new Date()));
        s.add("FechaHora_Programacion", d.get("FechaHora_Programacion"));
        s.add("servicios", d.get("servicios"));
        s.add("Id_Ejecutor", null);
        s.add("visitas", new JsonArray());
        s.add("Fotos", null);
        s.add("comentarios", new JsonArray());
        todas.add(s);
        JsonObject r = new JsonObject();
        r.addProperty("Id_Solicitud", id);
        r.addProperty("Codigo", "SL" + id);
        return ok(r);
    }

    /** The user's entries of a list; for requests, only the open ones, or those of a place and dates. */
    private static JsonArray filtrar(String lista, String idu, String ubicacion, Date desde, Date hasta, boolean abiertas) {
        JsonArray salida = new JsonArray();
        for (JsonElement el : datos.getAsJsonArray(lista)) {
            JsonObject o = el.getAsJsonObject();
            String estado = texto(o, "estado_actual");
            Date f = fecha(texto(o, "Fecha"));
            if (texto(o, "IDU").equals(idu)
                    && (!abiertas || !(estado.equals("FNLZ") || estado.equals("CNCL")))
                    && (ubicacion == null || ubicacion.equals(texto(o, "Id_Ubicacion_Cliente")))
                    && (desde == null || f != null && !f.before(desde) && !f.after(hasta))) {
                salida.add(o);
            }
        }
        return salida;
    }

    private static Date fecha(String texto) {
        SimpleDateFormat formato = new SimpleDateFormat(FECHA);
        formato.setLenient(false);
        try {
            return formato.parse(texto);
        } catch (ParseException e) {
            return null;
        }
    }

    private static JsonObject buscar(String lista, String campo, String valor) {
        for (JsonElement el : datos.getAsJsonArray(lista)) {
            if (texto(el.getAsJsonObject(), campo).equals(valor)) {
                return el.getAsJsonObject();
            }
        }
        return null;
    }

    private static String texto(JsonObject o, String campo) {
        JsonElement v = o.get(campo);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static JsonObject ok(JsonObject r) {
        r.addProperty("resultado", "true");
        return r;
    }

    private static JsonObject error(String msj) {
        JsonObject r = new JsonObject();
        r.addProperty("resultado", "false");
        r.addProperty("msj", msj);
        return r;
    }
}
