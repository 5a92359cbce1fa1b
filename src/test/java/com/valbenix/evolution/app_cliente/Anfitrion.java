/*
 * Runs MainActivity interactively: sesion launches it through PruebaApp.lanzar, then reads
 * standard input a line at a time, splits each line into words, runs them with ejecutar and prints
 * with mostrar whatever appeared afterwards. The output covers page URLs, toasts, notifications,
 * task moves and started activities. mostrar also keeps the scanner, Google sign-in and file
 * chooser requests it sees in fields, so later commands such as camara, google and archivos can
 * answer them. Both methods share the counters of what has already been printed, so each event is
 * printed once.
 */
package com.valbenix.evolution.app_cliente;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorEvolution;

/**
 * The start command's host (./iniciar): launches MainActivity in Robolectric against the stand-in
 * server, reads one page call or outside event a line from standard input, and prints what a
 * person would see. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Anfitrion {
    /**
     * A word is a double-quoted run, a single-quoted run or a run of non-spaces, and the quotes
     * are dropped: Login "Ana Díaz" x gives the three words Login, Ana Díaz and x.
     */
    private static final Pattern PALABRA = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");

    private ActivityController<MainActivity> controlador;
    /**
     * Counts of recorded URLs and toasts already printed; mostrar prints only entries past these
     * counts.
     */
    private int urls, toasts;
    private boolean alFondo;
    /**
     * Each notification line already printed; a notification with the same id and text is not
     * printed again.
     */
    private final Set<String> avisos = new HashSet<>();
    /**
     * Each field holds the latest request of its kind and is null until mostrar has seen one, so
     * answering earlier throws, and sesion prints that as an error.
     */
    private ShadowActivity.IntentForResult escanerPedido, googlePedido, archivosPedido;
    private CodeScanner escaner;

    /**
     * JUnitCore runs sesion under the Robolectric runner, and the exit status is 0 only if it
     * finished without failure.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Anfitrion.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void sesion() throws Exception {
        controlador = PruebaApp.lanzar();
        // Prints what the first launch showed before the prompt appears.
        mostrar();
        System.out.println("Listo: una llamada de la página por línea (Login cliente1 clave1), o push, gps, camara,"
                + " google, elegir, archivos, atras, fondo, tocar, cerrar, evento, validar.");
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linea; (linea = entrada.readLine()) != null; ) {
            List<String> partes = new ArrayList<>();
            Matcher m = PALABRA.matcher(linea);
            while (m.find()) {
                // Exactly one group matched, so the first non-null one is the word without its
                // quotes.
                partes.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
            }
            // Blank lines are skipped without running mostrar.
            if (partes.isEmpty()) {
                continue;
            }
            // A missing argument, a bad number or a failed call is printed and the session goes
            // on; mostrar still runs after it.
            try {
                ejecutar(partes.get(0), partes.subList(1, partes.size()).toArray(new String[0]));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            mostrar();
        }
        ServidorEvolution.detener();
    }

    private void ejecutar(String orden, String[] a) throws Exception {
        // The activity is read before the switch because tocar can replace controlador.
        MainActivity activity = controlador.get();
        switch (orden) {
            case "push":
                PruebaApp.push(a[0], a[1], a[2]);
                break;
            case "gps":
                PruebaApp.fijarGps(activity, Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                break;
            case "camara":
                PruebaApp.mostrarCodigo(escaner, a[0]);
                // The scanner's result code and intent are handed back to MainActivity as the
                // answer to the request it started.
                shadowOf(activity).receiveResult(escanerPedido.intent, shadowOf(escaner).getResultCode(), shadowOf(escaner).getResultIntent());
                break;
            case "google":
                // With no argument the user cancelled, so the result is RESULT_CANCELED with null
                // data; otherwise it carries an account named a[0].
                Intent cuenta = a.length == 0 ? null : new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, new GoogleSignInAccount(a[0]));
                shadowOf(activity).receiveResult(googlePedido.intent, a.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, cuenta);
                break;
            case "elegir":
                // The app's chooser is opened the way the page would open it, and the callback
                // prints the Uris the app delivers; mostrar then stores the chooser request for
                // archivos.
                activity.webView.getWebChromeClient().onShowFileChooser(activity.webView,
                        uris -> System.out.println("archivos para la página: " + Arrays.toString(uris)), null);
                break;
            case "archivos":
                Intent elegidos = null;
                if (a.length > 0) {
                    // The first URI creates the ClipData and each further one is added to it; with
                    // no arguments, elegidos stays null and the result is a cancel.
                    ClipData clip = ClipData.newRawUri("", Uri.parse(a[0]));
                    for (int i = 1; i < a.length; i++) {
                        clip.addItem(new ClipData.Item(Uri.parse(a[i])));
                    }
                    elegidos = new Intent();
                    elegidos.setClipData(clip);
                }
                // The activity is paused while the result arrives and resumed afterwards, the
                // order Android uses when a picker returns.
                controlador.pause();
                shadowOf(activity).receiveResult(archivosPedido.intent, a.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, elegidos);
                controlador.resume();
                break;
            case "atras":
                PruebaApp.pulsarAtras(activity);
                break;
            case "fondo":
                // fondo only stops the activity, while cerrar also destroys it, which makes tocar
                // build a new one.
                controlador.pause().stop();
                break;
            case "cerrar":
                controlador.pause().stop().destroy();
                break;
            case "tocar":
                Intent abre = null;
                // abre takes the content intent of the notification whose id equals a[0], and
                // stays null if no notification matches.
                for (StatusBarNotification n : notificaciones().getActiveNotifications()) {
                    if (n.getId() == Integer.parseInt(a[0])) {
                        abre = shadowOf(n.getNotification().contentIntent).getSavedIntent();
                    }
                }
                // A destroyed activity is rebuilt with the intent, as at launch; a living one gets
                // it through newIntent, restart and resume.
                if (activity.isDestroyed()) {
                    controlador = Robolectric.buildActivity(MainActivity.class, abre).setup();
                } else {
                    controlador.newIntent(abre).restart().resume();
                }
                break;
            case "evento":
                activity.ejecutarPeticionGuardarUltimaLocalizacionDetectadaServer(a[0]);
                break;
            case "validar":
                new ConsumoWebService(activity).iniciarSesion(a[0], a[1]);
                break;
            default:
                // Any other word is a page call: the public method with that name and argument
                // count on the "Android" object is invoked with the words as strings, so Login
                // cliente1 clave1 calls Login("cliente1", "clave1").
                Object pagina = shadowOf(activity.webView).getJavascriptInterface("Android");
                for (Method metodo : pagina.getClass().getMethods()) {
                    if (metodo.getName().equals(orden) && metodo.getParameterCount() == a.length) {
                        metodo.invoke(pagina, (Object[]) a);
                        return;
                    }
                }
                System.out.println("error: no hay " + orden + " con " + a.length + " argumentos");
        }
    }

    private NotificationManager notificaciones() {
        return (NotificationManager) controlador.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the main looper and prints what shows, until nothing new has come for a while. */
    private void mostrar() throws InterruptedException {
        // Stops after 15 rounds in a row with nothing new, about 750 ms of sleeps, or after 400
        // rounds at most.
        for (int quietas = 0, vueltas = 0; quietas < 15 && vueltas < 400; vueltas++) {
            // Runs the tasks queued on the main thread, which is where background results are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            boolean nuevo = false;
            while (urls < GrabadorWebView.URLS.size()) {
                System.out.println(GrabadorWebView.URLS.get(urls++));
                nuevo = true;
            }
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                nuevo = true;
            }
            for (StatusBarNotification n : notificaciones().getActiveNotifications()) {
                String texto = "notificación " + n.getId() + ": " + shadowOf(n.getNotification()).getContentText();
                if (avisos.add(texto)) {
                    System.out.println(texto);
                    nuevo = true;
                }
            }
            // Printed only the first time the task is seen moved to the back.
            if (!alFondo && shadowOf(controlador.get()).isTaskMovedToBack()) {
                alFondo = true;
                System.out.println("la tarea pasó al fondo");
                nuevo = true;
            }
            // Each round takes at most one started request, so several requests are printed over
            // consecutive rounds.
            ShadowActivity.IntentForResult pedido = shadowOf(controlador.get()).getNextStartedActivityForResult();
            if (pedido != null) {
                System.out.println("actividad: " + pedido.intent);
                // For the scanner, a CodeScanner is built and set up with the same intent, so
                // camara can show it a code.
                if (pedido.intent.getComponent() != null && pedido.intent.getComponent().getClassName().equals(CodeScanner.class.getName())) {
                    escanerPedido = pedido;
                    escaner = Robolectric.buildActivity(CodeScanner.class, pedido.intent).setup().get();
                } else if (GoogleSignInApi.ACTION_SIGN_IN.equals(pedido.intent.getAction())) {
                    googlePedido = pedido;
                } else if (Intent.ACTION_CHOOSER.equals(pedido.intent.getAction())) {
                    archivosPedido = pedido;
                }
                nuevo = true;
            }
            // nuevo resets the quiet count; 15 quiet rounds end the loop.
            quietas = nuevo ? 0 : quietas + 1;
            Thread.sleep(50);
        }
    }
}
