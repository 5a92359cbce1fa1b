/*
 * Checks the page's session calls against ServidorEvolution's state. usuario reads one field of
 * the first user in the server's JSON, so tests compare what the server stored (token, PushId,
 * keys, passwords) with the globals the app keeps, read through ObtenerVariableGlobal.
 */
package com.valbenix.evolution.app_cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import servidor.ServidorEvolution;

/**
 * Log in, the session check, user info, log out, the version, the security key, the password, and
 * the error paths of the session.
 */
public class SesionTest extends PruebaApp {
    private String usuario(String campo) {
        // The first element of "usuarios" is the user whose fields every test compares.
        return ServidorEvolution.estado().getAsJsonArray("usuarios").get(0).getAsJsonObject().get(campo).getAsString();
    }

    @Test
    public void loginGuardaLaSesionYRegistraElPushId() throws Exception {
        pagina.Login("cliente1", "clave1");
        // A good login makes these three page calls in this order.
        esperar("javascript:OkLogin()");
        assertTrue(esperar("javascript:LlenarInfoUsuario(").contains("María Pérez"));
        esperar("javascript:VistaConSesion()");
        assertEquals("1", activity.ObtenerVariableGlobal("idu"));
        assertEquals(usuario("token"), activity.ObtenerVariableGlobal("token"));
        pagina.ObtenerCatalogosGenerales();
        esperar("javascript:LlenarCatalogos(");
        // After login the server's PushId matches the device's Firebase token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), usuario("PushId"));
    }

    @Test
    public void loginConContrasenaErradaMuestraError() throws Exception {
        pagina.Login("cliente1", "otra");
        esperar("javascript:MostrarError('Tu usuario y/o contraseña no son correctas')");
        // A failed login leaves idu empty.
        assertEquals("", activity.ObtenerVariableGlobal("idu"));
    }

    @Test
    public void checkLoginSinYConSesion() throws Exception {
        pagina.CheckLogin();
        esperar("javascript:VistaSinSesion()");
        entrar();
        // PushId is blanked so the check below shows that CheckLogin sends it again.
        ServidorEvolution.estado().getAsJsonArray("usuarios").get(0).getAsJsonObject().addProperty("PushId", "");
        pagina.CheckLogin();
        esperar("javascript:OkLogin()");
        assertTrue(esperar("javascript:LlenarInfoUsuario(").contains("María Pérez"));
        esperar("javascript:VistaConSesion()");
        pagina.ContAlertas();
        esperar("javascript:ActualizarBurbujaCont(");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), usuario("PushId"));
    }

    @Test
    public void miInfoLlenaYGuardaLaInfo() throws Exception {
        entrar();
        // infoUsuario is cleared first, so the second assertion proves MiInfo stored it again.
        activity.GuardarVariableGlobal("infoUsuario", "");
        pagina.MiInfo();
        assertTrue(esperar("javascript:LlenarInfoUsuario(").contains("Comercial Andina"));
        assertTrue(activity.ObtenerVariableGlobal("infoUsuario").contains("Comercial Andina"));
    }

    @Test
    public void logoutBorraLaSesionYTerminaElToken() throws Exception {
        entrar();
        pagina.Logout();
        assertEquals("", activity.ObtenerVariableGlobal("idu"));
        assertEquals("", activity.ObtenerVariableGlobal("token"));
        pagina.CheckLogin();
        esperar("javascript:VistaSinSesion()");
        // The local session is cleared at once, while the server's token empties later, so this
        // polls up to 100 times at 50 ms.
        for (int i = 0; i < 100 && !usuario("token").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("", usuario("token"));
    }

    @Test
    public void versionDeLaApp() throws Exception {
        pagina.GetAppVersion();
        esperar("javascript:SetVersion(\"1.0\")");
    }

    @Test
    public void cambiarClaveDeSeguridad() throws Exception {
        entrar();
        pagina.CambiarClaveSeguridad("9999");
        esperar("javascript:DoneCambiarClaveSeguridad()");
        assertEquals("9999", usuario("Clave_Seguridad"));
    }

    @Test
    public void cambiarContrasenaYContrasenaRechazada() throws Exception {
        entrar();
        pagina.CambiarContrasena("nueva123");
        esperar("javascript:DoneCambiarContrasena()");
        assertEquals("nueva123", usuario("contrasena"));
        // A three-letter password is refused with a message, and the stored one stays "nueva123".
        pagina.CambiarContrasena("abc");
        esperar("javascript:MostrarError(\"La contraseña debe tener al menos 6 caracteres\")");
        assertEquals("nueva123", usuario("contrasena"));
    }

    @Test
    public void servidorSinRespuestaMuestraElErrorDeConexion() throws Exception {
        entrar();
        // With the server stopped, a call after login gets the connection error shown on the page.
        ServidorEvolution.detener();
        pagina.MiInfo();
        esperar("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
    }
}
