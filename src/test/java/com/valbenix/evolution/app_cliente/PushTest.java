/*
 * Each test sends data messages through PruebaApp.push and checks both what MainActivity then
 * calls on the page and the notifications posted, including the intent that reopens MainActivity.
 * The activity is shown in the foreground, paused, or destroyed and rebuilt.
 */
package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push message reaches FirebaseMessageService. */
public class PushTest extends PruebaApp {
    private ShadowNotificationManager notificaciones() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void enPrimerPlanoActualizaNavegaYNotifica() throws Exception {
        entrar();
        // With a session and the activity in front, one SOLICITUD message updates the alert box,
        // navigates to request 101, refreshes the counter and posts a notification.
        push("SOLICITUD", "SL101", "Confirme su solicitud");
        assertTrue(esperar("javascript:ActualizarBoxAlerta(").contains("ECCL"));
        esperar("javascript:IrConfirmacionSolicitud(JSON.parse(\"101\"))");
        esperar("javascript:ActualizarBurbujaCont(");
        // The notification id is the number in the code: SL101 gives 101.
        Notification aviso = notificaciones().getNotification(101);
        assertEquals("Confirme su solicitud", shadowOf(aviso).getContentText());
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals("SL101", abre.getStringExtra("codigo_solicitud"));

        // A COMENTARIO message navigates with its type added, and the SL103 message removes that
        // alert and shows the request's info and photos.
        push("COMENTARIO", "SL102", "Nuevo comentario");
        esperar("javascript:IrInfoServicio(JSON.parse(\"102\"),\"COMENTARIO\")");
        push("SOLICITUD", "SL103", "Servicio finalizado");
        esperar("javascript:QuitarAlerta(JSON.parse(\"103\"))");
        esperar("javascript:MostrarInfoSolicitud(");
        esperar("javascript:AgregarInfoFoto(");
    }

    @Test
    public void laNotificacionAbreLaSolicitudEnSegundoPlanoYAlIniciar() throws Exception {
        entrar();
        controlador.pause();
        push("SOLICITUD", "SL102", "Ejecutor asignado");
        // The broadcast reaches the paused activity, which leaves the request to the notification.
        shadowOf(Looper.getMainLooper()).idle();
        Intent abre = shadowOf(notificaciones().getNotification(102).contentIntent).getSavedIntent();
        // The notification intent, delivered on resume, navigates; an intent with only "envio"
        // leads to the confirmation view.
        controlador.newIntent(abre).resume();
        esperar("javascript:IrInfoServicio(JSON.parse(\"102\"),\"SOLICITUD\")");
        // A notification shown by the push service itself carries the message's data, "envio" among it.
        controlador.pause().newIntent(new Intent().putExtra("envio", "SL101")).resume();
        esperar("javascript:IrConfirmacionSolicitud(JSON.parse(\"101\"))");
        controlador.pause().stop().destroy();
        // After the activity is destroyed, launching it with the same intent gives the same
        // navigation.
        controlador = Robolectric.buildActivity(MainActivity.class, abre).setup();
        esperar("javascript:IrInfoServicio(JSON.parse(\"102\"),\"SOLICITUD\")");
    }

    @Test
    public void unAvisoSinTipoOSinCodigoTambienSeNotifica() throws Exception {
        entrar();
        // A message with no code gets notification id 0; the next one with empty data uses id 0
        // too and replaces it.
        push("AVISO", null, "Mantenimiento programado");
        assertEquals("Mantenimiento programado", shadowOf(notificaciones().getNotification(0)).getContentText());
        Robolectric.setupService(FirebaseMessageService.class)
                .onMessageReceived(new RemoteMessage("servidor", new HashMap<>(), "Nueva tarifa"));
        assertEquals("Nueva tarifa", shadowOf(notificaciones().getNotification(0)).getContentText());
    }

    @Test
    public void sinSesionNoHayNotificacion() {
        // Without entrar there is no session, so no notification is posted.
        push("SOLICITUD", "SL101", "Confirme su solicitud");
        assertTrue(notificaciones().getAllNotifications().isEmpty());
    }
}
