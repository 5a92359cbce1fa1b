/*
 * Each test triggers a call that starts another activity or reaches the page's chrome client,
 * answers the recorded request with receiveResult, and checks the javascript: URLs recorded by
 * GrabadorWebView or the activity's state.
 */
package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The back key, the camera, Google's sign-in screen and the file picker. */
public class ExteriorTest extends PruebaApp {
    @Test
    public void codigoLeidoPorLaCamaraLlegaABuscarGuia() throws Exception {
        pagina.ScanCode();
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is built from the request's own intent so that its result can be fed back as
        // the answer to that request.
        CodeScanner escaner = Robolectric.buildActivity(CodeScanner.class, pedido.intent).setup().get();
        mostrarCodigo(escaner, "SL102");
        // isFinishing shows that handleResult ran, which means the QR frame was decoded.
        assertTrue(escaner.isFinishing());
        shadowOf(activity).receiveResult(pedido.intent, shadowOf(escaner).getResultCode(), shadowOf(escaner).getResultIntent());
        esperar("javascript:BuscarGuia(\"SL102\")");
    }

    @Test
    public void inicioDeSesionConGoogleYCancelado() throws Exception {
        pagina.Google_SignIn();
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, pedido.getAction());
        // A cancelled sign-in must produce no page call at all.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        assertTrue(GrabadorWebView.URLS.isEmpty());
        pagina.Google_SignIn();
        pedido = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, new GoogleSignInAccount("Ana Díaz")));
        esperar("javascript:SetNombreCliente(\"Ana Díaz\"); IrAtras();");
        assertEquals("Ana Díaz", activity.ObtenerVariableGlobal("nombre"));
    }

    @Test
    public void archivosElegidosLleganALaPaginaSinRefrescarAlertas() throws Exception {
        final Uri[][] recibidos = new Uri[1][];
        ValueCallback<Uri[]> callback = valor -> recibidos[0] = valor;
        Uri a = Uri.parse("content://docs/a.jpg"), b = Uri.parse("content://docs/b.pdf");
        entrar();
        activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Several files arrive as ClipData and a single file as the intent's data; both end up as
        // a Uri array, and a cancel gives the callback null.
        ClipData varios = ClipData.newRawUri("", a);
        varios.addItem(new ClipData.Item(b));
        Intent resultado = new Intent();
        resultado.setClipData(varios);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, resultado);
        assertArrayEquals(new Uri[]{a, b}, recibidos[0]);
        activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(b));
        assertArrayEquals(new Uri[]{b}, recibidos[0]);
        activity.webView.getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(recibidos[0]);
        // The first resume after a file pick must not reload the alerts; the next ordinary resume
        // does, with sL() and LlenarAlertas.
        controlador.pause().resume();
        assertFalse(GrabadorWebView.URLS.contains("javascript:sL()"));
        controlador.pause().resume();
        esperar("javascript:sL()");
        esperar("javascript:LlenarAlertas(");
    }

    @Test
    public void teclaAtrasYSalir() throws Exception {
        pulsarAtras(activity);
        // The back key goes to the page as IrAtras() and does not finish the activity; ExitApp
        // moves the task to the back.
        assertEquals("javascript:IrAtras()", GrabadorWebView.URLS.get(0));
        assertFalse(activity.isFinishing());
        pagina.ExitApp();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
