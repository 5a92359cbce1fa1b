/*
 * Sends login and location events to a remote web service with Volley and, once a location event
 * is accepted, starts a repeating background upload of the last detected position. iniciarSesion
 * and guardarLatitudYLongitudServer each build their own request queue, show a blocking progress
 * dialog, and dismiss it in both the success and the error listener. A successful event save calls
 * enviarUltimaLocalizacionAutomatico, whose timer runs CustomTimerTask every 30 seconds. Each tick
 * creates a DetectorUbicacion and posts its coordinates through
 * guardarLatitudLongitudSeguimientoServer. Every location request sends the user held in the
 * usuario field, which guardarLatitudYLongitudServer sets.
 */
package com.valbenix.evolution.app_cliente;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase es la encargada de realizar todas las peticiones al WEb services
 */
public class ConsumoWebService {
    private Context context;
    /**
     * Shared by iniciarSesion and guardarLatitudYLongitudServer and built in the constructor from
     * the given context, so that context must be able to display a dialog.
     */
    private ProgressDialog progress;
    //tiempo para el seguimiento en milisegundos (cada 30 segundos)
    private static final int TIEMPO_SEGUIMIENTO = 30000;
    /**
     * Holds the timer passed to guardarLatitudYLongitudServer until tracking starts, then the
     * timer created by enviarUltimaLocalizacionAutomatico.
     */
    private Timer timer;
    //el seguimiento en curso, de cualquier instancia; se detiene al lanzar uno nuevo
    private static Timer seguimiento;
    //una sola cola para las peticiones del seguimiento de esta instancia
    private RequestQueue colaSeguimiento;
    private DetectorUbicacion detectorUbicacion;
    /**
     * Sent as the usuario parameter of every location request. It stays empty until
     * guardarLatitudYLongitudServer stores its user argument, so tracking sends the last user
     * stored on this instance.
     */
    private String usuario;

    public ConsumoWebService(Context context) {
        this.context = context;
        progress = new ProgressDialog(this.context);
        usuario = "";
    }

    /**
     * Posts usuario and password as form parameters and hands the reply to
     * gestionarRespuestaLogin, while a network failure only shows a connectivity toast. The dialog
     * is shown before the request is queued, so it is already visible when either listener
     * dismisses it.
     */
    public void iniciarSesion(final String usuario, final String password) {
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        String url = "https://api.example/ws/proyecto/usuario/validar";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.dismiss();
                Log.i("Mensaje", "Respuesta web Service: " + response);
                gestionarRespuestaLogin(response, usuario);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Log.i("Error", error.toString());
                Log.i("Mensaje", "Error consumo Web service");
                Toast.makeText(context, "Verifique su Conexión a internet", Toast.LENGTH_SHORT)
                        .show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("usuario", usuario);
                params.put("password", password);
                return params;
            }
        };
        progress.setMessage("Iniciando Sesión");
        progress.setCancelable(false);
        progress.show();
        requestQueue.add(stringRequest);
        //eliminar el cache para permitir que se creen respuestar nuevas
        requestQueue.getCache().clear();
    }

    /**
     * Expects a JSON object with a boolean respuesta: true shows the success toast and false shows
     * the bad-credentials toast. Unparseable text or a missing key lands in the catch, which shows
     * a generic error toast.
     */
    public void gestionarRespuestaLogin(String respuesta, String usuario) {
        try {
            JSONObject jsonObjectRespueta = new JSONObject(respuesta);
            if (jsonObjectRespueta.getBoolean("respuesta")) {
                Toast.makeText(context, "Login Satisfactorio", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(context, "Usuario o Password Incorrecto", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "Ocurrio un error inesperado, intente de nuevo por favor", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posts one event with its coordinates, passed through as strings without checks. A reply
     * whose respuesta is true starts the 30-second tracking loop and replaces any loop already
     * running. A false reply or bad JSON only shows a toast, and a network error just dismisses
     * the dialog.
     */
    public void guardarLatitudYLongitudServer(final String latitud, final String longitud, final String evento, String user, Timer timer) {
        this.usuario = user;
        this.timer = timer;

        System.out.println("***Metodo guardarLatitudYLongitudServer*** ");
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        String url = "http://api.example/ws/proyecto/evento/grabar";
        System.out.println("latitud,longitud a enviar: " + latitud + "," + longitud);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("Mensaje", "Respuesta web Service: " + response);
                progress.dismiss();
                try {
                    JSONObject jsonObjectRespueta = new JSONObject(response);
                    if (jsonObjectRespueta.getBoolean("respuesta")) {
                        Toast.makeText(context, "Se guardo con exito el evento " + evento + " Latitud,Longitud: " + latitud + "," + longitud, Toast.LENGTH_SHORT)
                                .show();
                        //lanzar el seguimiento automatico
                        Log.i("Mensaje", "iniciando proceso de seguimiento");
                        enviarUltimaLocalizacionAutomatico();
                    } else {
                        Toast.makeText(context, "No se pudo guardar evento:  " + evento + " , Intente de nuevo por favor", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Ocurrio un error inesperado, intente de nuevo por favor", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Log.i("Mensaje", "Error consumo Web service");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("latitud", latitud);
                params.put("longitud", longitud);
                params.put("evento", evento);
                // Reads the field, not a parameter; the field already holds user because it is
                // assigned at the top of the method.
                params.put("usuario", usuario);
                return params;
            }
        };
        progress.setMessage("Enviando evento: " + evento);
        progress.setCancelable(false);
        progress.show();
        requestQueue.add(stringRequest);
        //eliminar el cache para permitir que se creen respuestar nuevas
        requestQueue.getCache().clear();
    }

    //exactamente como el metodo guardarLatitudYLongitudServer pero este se usara para el seguimiento automatico
    public void guardarLatitudLongitudSeguimientoServer(final String latitud, final String longitud, final String evento) {

        // Runs on the timer thread, so it shows no dialog or toast and only logs the outcome,
        // including the server's mensaje text.
        System.out.println("***Metodo guardarLatitudYLongitudServer*** ");
        // The queue is created once per instance and reused on every tracking tick, so ticks do
        // not create a new queue every 30 seconds as the one-off methods do.
        if (colaSeguimiento == null) {
            colaSeguimiento = Volley.newRequestQueue(context);
        }
        RequestQueue requestQueue = colaSeguimiento;
        String url = "http://api.example/ws/proyecto/evento/grabar";
        System.out.println("latitud,longitud a enviar: " + latitud + "," + longitud);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("Mensaje", "Respuesta web Service: " + response);
                try {
                    JSONObject jsonObjectRespueta = new JSONObject(response);
                    // getString throws JSONException when mensaje is absent, so such a reply is
                    // only printed as a stack trace.
                    Log.i("Mensaje", "Seguimiento, evento, respuesta: " + evento + "," + jsonObjectRespueta.getString("mensaje"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Mensaje", "Error consumo Web service");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("latitud", latitud);
                params.put("longitud", longitud);
                params.put("evento", evento);
                params.put("usuario", usuario);
                return params;
            }
        };
        requestQueue.add(stringRequest);
        //eliminar el cache para permitir que se creen respuestar nuevas
        requestQueue.getCache().clear();
    }

    /**
     * Each call builds a fresh DetectorUbicacion, separate from the detectorUbicacion field, and
     * calls its obtenerUltimaLatitudLongitudDetectada. It then forwards its getLatitud and
     * getLongitud values with the given event code.
     */
    public void ejecutarPeticionGuardarUltimaLocalizacionDetectadaServerAutomatico(String evento) {
        //crear un objeto de diferente a detectar ubicacion
        DetectorUbicacion detectorUbicacion = new DetectorUbicacion(context);
        detectorUbicacion.obtenerUltimaLatitudLongitudDetectada();
        System.out.println("Ultima coordenada latitud,longitud " + detectorUbicacion.getLatitud() + "," + detectorUbicacion.getLongitud());
        guardarLatitudLongitudSeguimientoServer(detectorUbicacion.getLatitud(), detectorUbicacion.getLongitud(), evento);
    }

    /**
     * Because seguimiento is static, starting tracking from any instance cancels the loop started
     * before it, so a second start replaces the loop instead of adding another. A new Timer is
     * created each time because a cancelled Timer cannot be scheduled again.
     */
    public void enviarUltimaLocalizacionAutomatico() {
        CustomTimerTask task = new CustomTimerTask();
        if (seguimiento != null) {
            seguimiento.cancel();
        }
        timer = new Timer();
        // With a delay of 0 and a period of 30000, uploads run at 0 s, 30 s, 60 s and so on, on
        // the Timer's own background thread.
        seguimiento = timer;
        //se ejecuta de inmediato y luego cada TIEMPO_SEGUIMIENTO milisegundos
        timer.scheduleAtFixedRate(task, 0, TIEMPO_SEGUIMIENTO);
    }

    /**
     * Declared as an inner, non-static class so that run can call the enclosing instance's method
     * and reuse its context, queue and usuario field.
     */
    public class CustomTimerTask extends TimerTask {

        @Override
        public void run() {
            //el parametro del evento para el seguimiento es 1
            ejecutarPeticionGuardarUltimaLocalizacionDetectadaServerAutomatico("1");
        }

    }

}
