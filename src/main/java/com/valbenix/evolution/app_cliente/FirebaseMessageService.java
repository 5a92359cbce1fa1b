package com.valbenix.evolution.app_cliente;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessageService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    public static final String MyPREFERENCES = "mi_data" ;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload only; with a notification payload too, the
        // branch below handles it, so it is broadcast and notified once.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() == null) {
            String tipo_notificacion = remoteMessage.getData().get("tipo");
            String notification_data = remoteMessage.getData().get("envio");
            String messageBody = remoteMessage.getData().get("msj");

            sendNotification(messageBody,tipo_notificacion,notification_data);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String tipo_notificacion = remoteMessage.getData().get("tipo");
            String notification_data = remoteMessage.getData().get("envio");
            String messageBody=remoteMessage.getNotification().getBody();

            sendNotification(messageBody,tipo_notificacion,notification_data);

        }



    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String tipo_notificacion, String idenvio) {
        //avisar por broadcast local de la solicitud o comentario recibido
        if ("SOLICITUD".equals(tipo_notificacion) || "COMENTARIO".equals(tipo_notificacion)){
            Intent intent = new Intent("MyData");
            intent.putExtra("codigo_solicitud", idenvio);
            intent.putExtra("tipo_notificacion", tipo_notificacion);
            broadcaster.sendBroadcast(intent);
        }

        //solo se muestra la notificacion si hay una sesion guardada
        SharedPreferences userDetails = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
        String idu=userDetails.getString("idu","");
        String token=userDetails.getString("token","");
        if(!(idu.equals("")) && !(token.equals(""))){
            Intent intent = new Intent(this, MainActivity.class);
            if ("SOLICITUD".equals(tipo_notificacion) || "COMENTARIO".equals(tipo_notificacion)) {
                intent.putExtra("codigo_solicitud", idenvio);
                intent.putExtra("tipo_notificacion", tipo_notificacion);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher3)
                    .setContentTitle("Suvitis Cliente")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{0, 100, 200, 300})
                    .setPriority(Notification.PRIORITY_HIGH);

            //el id de la notificacion es el codigo de envio sin sus dos primeros caracteres, o 0
            //si no hay un codigo de envio numerico
            int idnot = idenvio != null && idenvio.matches("..\\d+") ? Integer.parseInt(idenvio.substring(2, idenvio.length())) : 0;

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(idnot, notificationBuilder.build());
        }else{
            Log.v(TAG,"Notificacion");

        }
    }
}
