/*
 * Hosts the client app's HTML interface, loaded from the assets folder into a WebView, and acts as
 * that page's bridge to a REST server. Page scripts call the JavaScriptInterface methods exposed
 * as Android. Most of them move to the UI thread, wrap the session's idu and token plus origen "2"
 * and their own fields into a {data:{...}} object, and start a GetAPI task for an endpoint path.
 * GetAPI posts the inner data object off the UI thread. In onPostExecute it picks the activity
 * handler for that path, and the handler parses the reply and answers the page by loading
 * javascript: URLs. The session lives both in the idu, token and infoUsuario fields and in the
 * mi_data preferences. Notification intents and local broadcasts feed request codes into the same
 * request path through the static Codigo field.
 */
package com.valbenix.evolution.app_cliente;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Lint's SetJavaScriptEnabled warning is suppressed because CargarHTML turns JavaScript on. The
 * OnConnectionFailedListener is what enableAutoManage in onCreate takes as its second argument,
 * and onConnectionFailed ignores every failure.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements  GoogleApiClient.OnConnectionFailedListener {

    /**
     * Activity-result code for CodeScanner. onActivityResult tells its reply apart from RC_SIGN_IN
     * (9001) and FILE_CHOOSER_RESULT_CODE (10000). These codes are separate from the
     * REQUEST_CODE_ASK_* permission codes, so sharing the value 1 with REQUEST_CODE_ASK_LOCATION
     * causes no clash.
     */
    private static final int SCAN_CODE = 1;
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    /**
     * Set when the file chooser returns, so the onResume that follows skips the alert refresh and
     * notification handling once; onResume then clears it. Without it, each attached file would
     * reload the open alerts list.
     */
    boolean enSeleccionDeImagen=false;

    /**
     * Pending WebView upload callbacks, of which one is filled per chooser launch: mUploadMessage
     * by the legacy openFileChooser hook, uploadMessageAboveL by onShowFileChooser. Each is
     * answered once in onActivityResult and then set to null.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Variable para verificar el estado de la aplicacion
     */
    static boolean mIsInForegroundMode;

    /**
     * Firebase registration token last sent by RegistrarPushId.
     */
    String pushid;

    /**
     * Handles on the mi_data preferences file, used by GuardarVariableGlobal and
     * ObtenerVariableGlobal. LoginResultado and InfoUsuario open their own editor on the same
     * file.
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;

    /**
     * In-memory copy of the session, kept in step with mi_data by LoginResultado, InfoUsuario and
     * Logout. idu and token go out with almost every request built in this class.
     */
    public String idu;
    public String token;
    public String nombre;
    public String infoUsuario;

    /**
     * Google sign-in client, used only to read the account's display name. RC_SIGN_IN marks its
     * result in onActivityResult.
     */
    private GoogleApiClient mGoogleApiClient;
    private static final int RC_SIGN_IN = 9001;

    /**
     * The single WebView showing the whole interface. Every handler replies to the page through
     * loadUrl on it, so handlers must run on the UI thread.
     */
    WebView webView;

    /**
     * Read once in onCreate from this app's package info; GetAppVersion sends it to the page.
     */
    String versionName;

    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for DbLib.getInstance further down.
        mainCtx = this;

        //Codigo para verificar si el GPS esta emcendido
        LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // If GPS is off, the system location settings screen opens on top. onCreate carries on
        // without waiting for the user.
        boolean gpsEnable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        //Si no está activado el GPS, abre la configuración de localización.
        if (!gpsEnable) {
            Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(callGPSSettingIntent);
        }

        // Location tracking starts only with permission. Without it, the request is made here and
        // onRequestPermissionsResult creates miposicion once it is granted. Until then miposicion
        // stays null.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            getPermission( android.Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_ASK_LOCATION);
        }else{
            miposicion=new DetectorUbicacion(this);
            miposicion.conectar();
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The layout must be set before CargarHTML looks up main_webview.
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();

        // The preferences must exist before the session fields are read just below.
        sp=getSharedPreferences("mi_data", Context.MODE_PRIVATE);

        editor = sp.edit();

        // Missing keys read as empty strings, and the rest of the class treats an empty idu or
        // token as no session, for example on first install.
        idu=ObtenerVariableGlobal("idu");
        nombre=ObtenerVariableGlobal("nombre");
        token=ObtenerVariableGlobal("token");
        infoUsuario=ObtenerVariableGlobal("infoUsuario");

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Local store behind the list caches: CatalogosGenerales uses key 1 and UbicacionesCliente
        // uses key 2.
        dbm = DbLib.getInstance(mainCtx);

        // Passing the saved state lets a recreated activity restore the WebView's page instead of
        // reloading main.html.
        CargarHTML(savedInstanceState);
    }

    /**
     * Configures the WebView, attaches the bridge and the chooser hooks, then shows either the
     * restored history or the bundled main.html. The page relies on DOM storage, JavaScript and
     * the Android bridge name, and zoom is disabled in every form.
     */
    public void CargarHTML(Bundle savedInstanceState){
        webView = findViewById(R.id.main_webview);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        // Remote debugging of page scripts is turned on only for debuggable builds on API 19 and
        // above, where this static call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Exposes JavaScriptInterface as window.Android. On API 17 and later, the page can call
        // only its @JavascriptInterface methods.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");

        // Handles geolocation prompts and file inputs for the page.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to any origin that asks. retain is false, so the grant is not
                // remembered and this prompt path runs again next time.
                callback.invoke(origin, true, false);
            }

            // Not an override: the public WebChromeClient API has no such method, but older
            // WebView versions call it by name for file inputs. It stores the single-URI callback
            // for onActivityResult.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Kept until the chooser returns; onActivityResultAboveL answers it.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                // Returning true tells the WebView the callback will be answered, which
                // onActivityResultAboveL does for both a pick and a cancel.
                return true;
            }
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // Used on first start or when there is no saved state: loads the bundled page from the
            // APK's assets.
            webView.loadUrl("file:///android_asset/main.html");
        }

    }

    /**
     * Función para abrir el activity de seleccionar archivos multimedia
     */
    private void openImageChooserActivity() {
        // Starts a system chooser for any openable content. The page's accept filter is not passed
        // on, so every MIME type is offered. The result comes back to onActivityResult under
        // FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);

        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        startActivityForResult(Intent.createChooser(i, "Seleccione un archivo"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Reads the static flag, so it reflects whichever MainActivity instance last paused, resumed
     * or stopped.
     */
    public boolean isInForeground() {
        return mIsInForegroundMode;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsInForegroundMode = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, mMessageReceiver acts on notification broadcasts, while onNewIntent
        // ignores new intents until the next pause or stop clears the flag.
        mIsInForegroundMode = true;
        if(!enSeleccionDeImagen) {
            // Nothing is fetched without a session. With one, the badge count is refreshed on each
            // resume.
            if(!idu.equals("") && !token.equals("")) {
                ObtenerContAlertas();

                // getIntent returns the launch intent, because onNewIntent does not replace it. A
                // request code under codigo_solicitud or envio opens that request; Codigo is set
                // first so ActualizarInfoSolicitud navigates to it.
                Intent intent = getIntent();
                String codigo = intent.getStringExtra("codigo_solicitud");
                if(codigo!=null){
                    // Removing the extra stops later resumes of the same intent from opening the
                    // request again.
                    intent.removeExtra("codigo_solicitud");
                    Codigo=codigo;
                    InfoSolicitudCodigo(codigo);
                }else{
                    codigo = intent.getStringExtra("envio");
                    if(codigo!=null){
                        intent.removeExtra("envio");
                        Codigo=codigo;
                        InfoSolicitudCodigo(codigo);
                    }else{
                        // No notification code pending, so the open alerts list is reloaded.
                        ActualizarMisAlertas();
                    }
                }
            }
        }else{
            enSeleccionDeImagen=false;
        }
    }

    @Override
    public void onNewIntent(Intent intent){

        if (!isInForeground()) {
            String codigo = intent.getStringExtra("codigo_solicitud");
            String tipo_notificacion= intent.getStringExtra("tipo_notificacion");
            if(codigo!=null){
                Codigo=codigo;
                if(tipo_notificacion.equals("COMENTARIO")){
                    InfoSolicitudCodigoComentario(codigo);
                }else{
                    InfoSolicitudCodigo(codigo);
                }
            }else{
                codigo=intent.getStringExtra("envio");
                if(codigo!=null) {
                    intent.removeExtra("envio");
                    Codigo = codigo;
                    if("COMENTARIO".equals(tipo_notificacion)){
                        InfoSolicitudCodigoComentario(codigo);
                    }else{
                        InfoSolicitudCodigo(codigo);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver hears local broadcasts with action MyData only between onStart and onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("MyData"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        mIsInForegroundMode=false;
    }

    /**
     * Acts on MyData broadcasts only with a session and only while in the foreground. It sets
     * Codigo, requests the request info (the /1 variant for COMENTARIO) and refreshes the badge
     * count. Broadcasts that arrive while paused are dropped here.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!idu.equals("") && !token.equals("")) {
                String codigo = intent.getStringExtra("codigo_solicitud");
                String tipo_notificacion= intent.getStringExtra("tipo_notificacion");
                if (isInForeground()) {
                    Codigo=codigo;
                    if(tipo_notificacion.equals("COMENTARIO")){
                        InfoSolicitudCodigoComentario(codigo);
                    }else{
                        InfoSolicitudCodigo(codigo);
                    }
                    ObtenerContAlertas();
                }
            }
        }
    };

    @Override
    public void onBackPressed(){
        // Back is handed to the page's IrAtras. super is not called, so the back key never
        // finishes the activity; ExitApp is the page's way out.
        webView.loadUrl("javascript:IrAtras()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // CodeScanner returns its text in the result extra, and only a RESULT_OK reply is
        // forwarded.
        if (requestCode == SCAN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("result");
                // JSONObject.quote turns the text into a quoted, escaped JS string literal; for
                // example A"1 is passed as "A\"1".
                webView.loadUrl("javascript:BuscarGuia(" + JSONObject.quote(result) + ")");
            }
        }

        if (requestCode == RC_SIGN_IN) {
            // handleSignInResult acts only on a successful result, so a cancelled sign-in changes
            // nothing.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }

        if (requestCode == FILE_CHOOSER_RESULT_CODE){
            // Set before the early return, so the next onResume skips its refresh even when no
            // callback is pending.
            enSeleccionDeImagen=true;
            if (null == mUploadMessage && null == uploadMessageAboveL) return;
            // A cancelled chooser (null data or a non-OK code) yields null, which tells the legacy
            // callback nothing was picked.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The Lollipop-style callback takes priority and is answered from the same intent by
            // onActivityResultAboveL.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    /**
     * Método para obtener los resultados de la selección del file chooser
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {

        // Guards direct calls; when called from onActivityResult, both conditions already hold.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;

        // Stays null on a cancel or when no data came back, which the WebView takes as no
        // selection.
        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    // A multiple selection arrives as ClipData; for example, three picked files
                    // give an array of three URIs.
                    results = new Uri[clipData.getItemCount()];

                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data URI replaces any ClipData result, so when both are present only
                // that one URI is returned.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is answered once and then dropped, so the next chooser starts with no
        // pending callback.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // Only the display name is used. It is saved as nombre and passed to SetNombreCliente, and
        // IrAtras sends the page back. A failed or cancelled sign-in changes nothing.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            Log.v("gsi",acct.getDisplayName());

            GuardarVariableGlobal("nombre",acct.getDisplayName());
            // The name goes in as a quoted JS string literal, and IrAtras runs in the same script
            // right after it.
            webView.loadUrl("javascript:SetNombreCliente(" + JSONObject.quote(acct.getDisplayName()) + "); IrAtras();");

            // The Google session ends right after the name is read; the app keeps only the stored
            // name.
            signOut();
        }
    }

    private void GoogleSignIn() {
        // The result arrives in onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs out of the Google client; the returned status is not inspected.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
    }

    /**
     * Revokes the app's access for the signed-in account; the returned status is not inspected.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
    }

    /**
     * Required by enableAutoManage; connection failures are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Methods the page calls as Android.*. The WebView invokes them on a background thread, so
     * most post their work with runOnUiThread before touching the WebView or starting GetAPI. Most
     * build the {data:{idu, token, origen:"2", ...}} envelope and name an endpoint path. That path
     * is also GetAPI's key for choosing the reply handler, so it must match a case in
     * onPostExecute.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Posts the typed credentials to api/usuario/login, and LoginResultado stores the returned
         * session. idu and token are not sent here because there is no session yet.
         */
        @JavascriptInterface
        public void Login(final String usuario,final String contrasena)
        {
            try {
                // The try catches only failures while posting the Runnable; exceptions inside
                // run() happen later on the UI thread, outside it.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObj = new JSONObject();
                        JSONObject jsonObj2 = new JSONObject();
                        try {
                            jsonObj2.put("usuario", usuario);
                            jsonObj2.put("contrasena", contrasena);
                            // origen "2" is included in every request envelope this class builds.
                            jsonObj2.put("origen", "2");
                            jsonObj.put("data", jsonObj2);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        new MainActivity.GetAPI().execute("api/usuario/login", jsonObj.toString());
                    }
                });
            }catch (Exception e) {
                Log.e("Error", "Exception: " + e.getMessage(), e);
            }
        }

        /**
         * Called by the page to choose its view. With a session, it replays what LoginResultado
         * does after a login, using the cached infoUsuario, and re-registers the push token.
         */
        @JavascriptInterface
        public void CheckLogin()
        {
            try{
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty idu or token, as after Logout or on first install, means no
                        // session.
                        if(idu.equals("") || token.equals("")){
                            webView.loadUrl("javascript:VistaSinSesion()");
                        }else{
                            webView.loadUrl("javascript:OkLogin()");
                            webView.loadUrl("javascript:LlenarInfoUsuario(" + JSONObject.quote(infoUsuario) + ")");
                            webView.loadUrl("javascript:VistaConSesion()");

                            RegistrarPushId();
                        }
                    }
                });
            }catch (Exception e) {
                Log.e("Error", "Exception: " + e.getMessage(), e);
            }
        }

        /**
         * Refreshes infoUsuario from the server; InfoUsuario(String) stores and shows it.
         */
        @JavascriptInterface
        public void MiInfo()
        {
            try {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObj = new JSONObject();
                        JSONObject jsonObj2 = new JSONObject();
                        try {
                            jsonObj2.put("idu", idu);
                            jsonObj2.put("token", token);
                            jsonObj2.put("origen", "2");
                            jsonObj.put("data", jsonObj2);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        new MainActivity.GetAPI().execute("api/usuario/solicitud/infoUsuario/0", jsonObj.toString());
                    }
                });
            }catch (Exception e) {
                Log.e("Error", "Exception: " + e.getMessage(), e);
            }
        }

        /**
         * moveTaskToBack(true) sends the whole task to the background. The activity and its
         * WebView stay alive, so reopening shows the same page.
         */
        @JavascriptInterface
        public void ExitApp()
        {
            try {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.moveTaskToBack(true);
                    }
                });
            }catch (Exception e) {
                Log.e("Error", "Exception: " + e.getMessage(), e);
            }
        }

        /**
         * Ends the session locally, then tells the server. onPostExecute has an empty case for the
         * logout path, so the reply is never shown, and a failed request leaves the local logout
         * in place.
         */
        @JavascriptInterface
        public void Logout()
        {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The stored session is cleared first. The fields idu and token still hold the
                    // ending session until the logout request below is built with them.
                    GuardarVariableGlobal("idu", "");
                    GuardarVariableGlobal("token", "");
                    GuardarVariableGlobal("infoUsuario", "");

                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    idu="";
                    token="";
                    infoUsuario="";
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/logout/0", jsonObj.toString());
                }
            });
        }

        /**
         * Sends versionName to the page's SetVersion.
         */
        @JavascriptInterface
        public void GetAppVersion(){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // versionName stays null if the package lookup failed. JSONObject.quote(null)
                    // gives "", so the page then receives an empty version.
                    MainActivity.this.webView.loadUrl("javascript:SetVersion(" + JSONObject.quote(versionName) + ")");
                }
            });
        }

        /**
         * Método para abrir el escaner de codigo de barras.
         */
        @JavascriptInterface
        public void ScanCode(){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opens CodeScanner. Its text comes back through onActivityResult under
                    // SCAN_CODE and goes to the page's BuscarGuia.
                    Intent scancode = new Intent(getApplicationContext(), CodeScanner.class);
                    startActivityForResult(scancode, SCAN_CODE);
                }
            });
        }

        /**
         * Método para iniciar el proceso de login del usuario con su cuenta de Google
         */
        @JavascriptInterface
        public void Google_SignIn()
        {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GoogleSignIn();
                }
            });
        }

        public void closeMyActivity()
        {
            MainActivity.this.finish();
        }

        /**
         * Requests the general catalogs. CatalogosGenerales caches them and fills the page, and
         * falls back to the cache on an empty reply.
         */
        @JavascriptInterface
        public void ObtenerCatalogosGenerales(){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/listaCatalogosGenerales/0", jsonObj.toString());
                }
            });
        }

        /**
         * Requests the client's locations. UbicacionesCliente caches and shows them, and falls
         * back to the cache on an empty reply.
         */
        @JavascriptInterface
        public void ObtenerUbicaciones(){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/cliente/listaUbicacion_Cliente/0", jsonObj.toString());

                }
            });
        }

        /**
         * Builds a request with one service entry. Ubicacion, Observaciones and Programada go in
         * as given, and archivos must be JSON array text, for example "[]" for no files. The reply
         * goes to HechoSolicitud.
         */
        @JavascriptInterface
        public void GenerarSolicitud(final String Ubicacion, final String TipoServicio, final String TipoMotivo, final String Observaciones, final String Programada,  final String archivos){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    JSONObject jsonObj3=new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        // These ids are fixed for every request from this form. The TipoServicio
                        // argument goes only into the servicios entry, not into Id_Tipo_Servicio.
                        jsonObj2.put("Id_Tipo_Solicitud", "3");
                        jsonObj2.put("Id_Medio_Solicitud","2");
                        jsonObj2.put("Id_Tipo_Servicio", "1");
                        jsonObj2.put("Id_Ubicacion_Cliente", Ubicacion);
                        jsonObj2.put("Observaciones", Observaciones);
                        jsonObj2.put("Conf_Despacho1", "0");
                        jsonObj2.put("Despacho_Automatico", "1");
                        jsonObj2.put("FechaHora_Programacion", Programada);
                        // If archivos is not array text this throws, the catch prints it, and data
                        // is never added to jsonObj. postData then finds no data key and posts an
                        // empty parameter.
                        jsonObj2.put("archivos", new JSONArray(archivos));
                        JSONArray jsonArray = new JSONArray();

                        jsonObj3.put("Id_Servicio",TipoServicio);
                        jsonObj3.put("Id_Motivo", TipoMotivo);
                        jsonObj3.put("Observaciones", "");
                        // servicios always holds exactly this one entry.
                        jsonArray.put(jsonObj3);

                        jsonObj2.put("servicios", jsonArray);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/generarSolicitud/0", jsonObj.toString());
                }
            });
        }

        /**
         * Sends an alarm at the current position with fixed service 8 and motive 7. It uses the /1
         * endpoint, so the reply reaches HechoSolicitudAlarmaMovil instead of HechoSolicitud.
         */
        @JavascriptInterface
        public void GenerarAlarmaMovil(){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    JSONObject jsonObj3=new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Id_Tipo_Solicitud", "3");
                        jsonObj2.put("Id_Medio_Solicitud", "2");
                        jsonObj2.put("Id_Tipo_Servicio", "1");
                        // miposicion exists only after location permission was granted in onCreate
                        // or onRequestPermissionsResult. Without it the position is sent empty, as
                        // when there is no fix yet.
                        jsonObj2.put("Longitud",miposicion==null ? "" : miposicion.getLongitud());
                        jsonObj2.put("Latitud", miposicion==null ? "" : miposicion.getLatitud());
                        jsonObj2.put("Conf_Despacho1", "0");
                        jsonObj2.put("Despacho_Automatico", "1");
                        jsonObj2.put("FechaHora_Programacion", "00-00-0000 00:00:00");
                        // archivos is sent as an empty string here, not as an array as in
                        // GenerarSolicitud.
                        jsonObj2.put("archivos", "");
                        JSONArray jsonArray = new JSONArray();

                        jsonObj3.put("Id_Servicio", 8);
                        jsonObj3.put("Id_Motivo", 7);
                        jsonArray.put(jsonObj3);

                        jsonObj2.put("servicios", jsonArray);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/generarSolicitud/1", jsonObj.toString());
                }
            });
        }

        /**
         * Fetches the open alerts for MisAlertas(String), using the same endpoint as
         * ActualizarMisAlertas.
         */
        @JavascriptInterface
        public void MisAlertas(){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario_Estado/0", jsonObj.toString());
                }
            });
        }

        /**
         * Looks up one request by Id_Solicitud; the reply shows through InfoSolicitud(String) and
         * MostrarSolicitud.
         */
        @JavascriptInterface
        public void InfoSolicitud(final String IdSolicitud){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Id_Solicitud", IdSolicitud);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/infoSolicitud/0", jsonObj.toString());

                }
            });
        }

        /**
         * The Codigo parameter hides the static Codigo field inside this method, so the navigation
         * marker is untouched. UbicarMensajero passes the reply's coordinates to the page's
         * MoverEjecutor.
         */
        @JavascriptInterface
        public void PosicionEjecutor(final String Codigo){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Codigo", Codigo);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/posicionEjecutor/0", jsonObj.toString());
                }
            });
        }

        /**
         * Fetches history between fecha1 and fecha2, which are passed through unchanged;
         * LlenarHistorial shows it.
         */
        @JavascriptInterface
        public void HistorialUsuario(final String fecha1,final String fecha2) {

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("FechaInicio", fecha1);
                        jsonObj2.put("FechaFinal", fecha2);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario/0", jsonObj.toString());
                }
            });
        }

        /**
         * Same as HistorialUsuario but limited to one location; the reply goes to
         * LlenarHistorialUbicacion.
         */
        @JavascriptInterface
        public void HistorialUsuarioUbicacion(final String Id_Ubicacion_Cliente, final String fecha1,final String fecha2)
        {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("FechaInicio", fecha1);
                        jsonObj2.put("FechaFinal", fecha2);
                        jsonObj2.put("Id_Ubicacion_Cliente", Id_Ubicacion_Cliente);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario_Ubicacion/0", jsonObj.toString());
                }
            });
        }

        /**
         * Fetches the visits for a request code; LlenarDetalle passes the visitas list to the
         * page.
         */
        @JavascriptInterface
        public void VerSolicitudDetalle(final String codigo){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Codigo", codigo);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/infoVisita/0", jsonObj.toString());
                }
            });
        }

        /**
         * Fetches a request's history by code; InfoSolicitudHistorial sends the request and then
         * its photos to the page one by one.
         */
        @JavascriptInterface
        public void InfoSolicitudHistorial(final String codigo){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Codigo", codigo);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/infoSolicitudHistorial_codigo/0", jsonObj.toString());
                }
            });
        }

        /**
         * Confirms dispatch of a request; DoneAceptarServicio echoes the returned Id_Solicitud to
         * the page.
         */
        @JavascriptInterface
        public void AceptarServicio(final String Id_Solicitud){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Id_Solicitud", Id_Solicitud);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/confirmarDespacho/0", jsonObj.toString());

                }
            });
        }

        /**
         * Cancels a request; CancelarSolicitud passes the returned Id_Solicitud to
         * DoneCancelarSolicitud.
         */
        @JavascriptInterface
        public void CancelarServicio(final String Id_Solicitud){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Id_Solicitud", Id_Solicitud);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/cancelarSolicitud/0", jsonObj.toString());
                }
            });
        }

        /**
         * Changes the security key; DoneCambiarClaveSeguridad reports the outcome.
         */
        @JavascriptInterface
        public void CambiarClaveSeguridad(final String Clave){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Clave_Seguridad", Clave);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/cambiarClaveSeguridad/0", jsonObj.toString());
                }
            });
        }

        /**
         * Lets the page ask for a badge count refresh, which ContMisAlertas answers.
         */
        @JavascriptInterface
        public void ContAlertas() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ObtenerContAlertas();
                }
            });
        }

        /**
         * Changes the password. On a refusal, CambiarContrasena(String) shows the server's own msj
         * text.
         */
        @JavascriptInterface
        public void CambiarContrasena(final String contrasena){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Contrasena", contrasena);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/cambiarContrasena/0", jsonObj.toString());
                }
            });
        }

        /**
         * Metodo para obtener los comentarios de una alerta
         */
        @JavascriptInterface
        public void ObtenerComentarios(final String Codigo_Solicitud){
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj2 = new JSONObject();
                    try {
                        jsonObj2.put("idu", idu);
                        jsonObj2.put("token", token);
                        jsonObj2.put("origen", "2");
                        jsonObj2.put("Codigo", Codigo_Solicitud);
                        jsonObj.put("data", jsonObj2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // The reply goes to ObtenerComentarios(String), which passes the comments to
                    // LlenarComentarios through jsValor.
                    new MainActivity.GetAPI().execute("api/usuario/solicitud/obtenerComentarios/0", jsonObj.toString());
                }
            });
        }
    }

    /**
     * commit writes synchronously before returning, so the value is on disk when the next line
     * runs; its boolean result is dropped.
     */
    public void GuardarVariableGlobal(String var,String valor){
        editor.putString(var, valor);
        editor.commit();
    }

    /**
     * Missing keys read as "", so a fresh install behaves as logged out.
     */
    public String ObtenerVariableGlobal(String var){
        return sp.getString(var, "");
    }

    /**
     * Wraps a string so the page receives it already parsed: the value is quoted as a JS string
     * and JSON.parse runs in the page. For example, "19.5" becomes JSON.parse("19.5"), which
     * yields the number 19.5, and text such as [1,2] becomes an array.
     */
    private static String jsValor(String valor) {
        return "JSON.parse(" + JSONObject.quote(valor) + ")";
    }

    /**
     * Handles the login reply. On resultado "true" it saves IDU, token and info in the fields and
     * in mi_data, then walks the page through OkLogin, LlenarInfoUsuario and VistaConSesion and
     * registers the push token. Any other resultado is shown as wrong credentials.
     */
    public void LoginResultado(String result) {
            if(result=="error"){
                webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
            }else {
                try {
                    //convert string to json object
                    JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                    //string from retreived json object
                    if (data.getString("resultado").equals("true")) {
                        // A local editor on the same mi_data file, writing the same keys
                        // GuardarVariableGlobal uses.
                        SharedPreferences sp = getSharedPreferences("mi_data", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();

                        // The fields are set before RegistrarPushId below, which reads them to
                        // sign its request.
                        idu = data.getString("IDU");
                        token = data.getString("token");
                        String info = data.getString("info");
                        infoUsuario = info;

                        editor.putString("idu", data.getString("IDU"));
                        editor.putString("token", data.getString("token"));
                        editor.putString("infoUsuario", info);

                        editor.commit();

                        webView.loadUrl("javascript:OkLogin()");
                        webView.loadUrl("javascript:LlenarInfoUsuario(" + JSONObject.quote(info) + ")");
                        webView.loadUrl("javascript:VistaConSesion()");

                        RegistrarPushId();

                    } else {
                        webView.loadUrl("javascript:MostrarError('Tu usuario y/o contraseña no son correctas')");
                    }
                } catch (JSONException e) {
                    // A reply that isn't JSON, or that lacks resultado, IDU, token or info, shows
                    // a server error. The preferences are not written because commit is never
                    // reached.
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }catch (ClassCastException e){
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }
            }
    }

    /**
     * Stores and shows the refreshed user info requested by MiInfo, writing infoUsuario to both
     * the field and mi_data.
     */
    public void InfoUsuario(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
        } else {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {

                    SharedPreferences sp = getSharedPreferences("mi_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();

                    String info = data.getString("info");
                    infoUsuario = info;

                    editor.putString("infoUsuario", info);

                    editor.commit();

                    webView.loadUrl("javascript:LlenarInfoUsuario(" + JSONObject.quote(info) + ")");

                } else {
                    webView.loadUrl("javascript:MostrarError('Tu usuario y/o contraseña no son correctas')");
                }
            } catch (JSONException e) {
                // A missing key is only printed here; the page gets no message.
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            }
        }
    }

    /**
     * Handles the catalog reply. An empty reply, which is what doInBackground returns when
     * postData throws or a 200 comes with an empty body, shows the copy cached by the last good
     * reply. A false resultado changes nothing on the page.
     */
    public void CatalogosGenerales(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
        } else {
            if(!result.equals("")) {
                try {
                    //convert string to json object
                    JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                    //string from retreived json object
                    if (data.getString("resultado").equals("true")) {
                        String catalogos_generales = data.getString("catalogos_generales");
                        // Drops the first and last characters of the catalog text; for example
                        // [{"a":1}] becomes {"a":1}, which is both cached and sent to the page.
                        String jsoncatalogos = catalogos_generales.substring(1, catalogos_generales.length() - 1);

                        // Saved under key 1, the same key read back in the empty-reply branch
                        // below.
                        dbm.GuardarJson(jsoncatalogos, 1);
                        webView.loadUrl("javascript:LlenarCatalogos(" + JSONObject.quote(jsoncatalogos) + ")");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }
            }else{
                String jsoncatalogos=dbm.ObtenerJson(1);
                webView.loadUrl("javascript:LlenarCatalogos(" + JSONObject.quote(jsoncatalogos) + ")");
            }
        }
    }

    /**
     * Works like CatalogosGenerales, with cache key 2 and the ubicacion_cliente text kept whole. A
     * refusal with msj "Usuario incorrecto" sends the page to UsuarioInvalido; other refusals
     * change nothing.
     */
    public void UbicacionesCliente(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
        } else {
            if(!result.equals("")) {
                try {
                    //convert string to json object
                    JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                    //string from retreived json object
                    if (data.getString("resultado").equals("true")) {
                        String ubicaciones = data.getString("ubicacion_cliente");
                        dbm.GuardarJson(ubicaciones, 2);
                        webView.loadUrl("javascript:LlenarUbicaciones(" + JSONObject.quote(ubicaciones) + ")");
                    } else {
                        if (data.getString("msj").equals("Usuario incorrecto")) {
                            webView.loadUrl("javascript:UsuarioInvalido()");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }
            }else{
                String ubicaciones=dbm.ObtenerJson(2);
                webView.loadUrl("javascript:LlenarUbicaciones(" + JSONObject.quote(ubicaciones) + ")");
            }
        }
    }

    /**
     * Reports GenerarSolicitud's outcome: FinalizarSolicitud on success, an error message
     * otherwise.
     */
    public void HechoSolicitud(String result)
    {
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            if(!result.equals("")) {
                try {
                    //convert string to json object
                    JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                    //string from retreived json object
                    if (data.getString("resultado").equals("true")) {
                        webView.loadUrl("javascript:FinalizarSolicitud()");
                    }else{
                        webView.loadUrl("javascript:MostrarError('No se pudo poner la solicitud por favor vuelve a intentar')");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }
            }else {
                // Unlike the catalog and location handlers, an empty reply counts as a connection
                // error here, not as a cache hit.
                webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
            }
        }
    }

    /**
     * Reply to GenerarAlarmaMovil. A refusal whose msj is not "Usuario incorrecto" is shown as a
     * GPS message.
     */
    public void HechoSolicitudAlarmaMovil(String result)
    {
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            if(!result.equals("")) {
                try {
                    //convert string to json object
                    JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                    //string from retreived json object
                    if (data.getString("resultado").equals("true")) {
                        webView.loadUrl("javascript:FinalizarSolicitudAlarmaMovil()");
                    }else{
                        if(data.getString("msj").equals("Usuario incorrecto")){
                            webView.loadUrl("javascript:UsuarioInvalido()");
                        }else
                        {
                            webView.loadUrl("javascript:MostrarError('No se pudo obtener tu ubicación, verifica que tu GPS para la aplicación este activado')");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }
            }else {
                webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
            }
        }
    }

    /**
     * Fills the alerts list from solicitudes. It answers both the page's MisAlertas and
     * ActualizarMisAlertas from onResume, since both use the same endpoint.
     */
    public void MisAlertas(String result)
    {
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            if(!result.equals("")) {
                try {
                    //convert string to json object
                    JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                    //string from retreived json object
                    if (data.getString("resultado").equals("true")) {
                        String solicitudes = data.getString("solicitudes");
                        webView.loadUrl("javascript:LlenarAlertas(" + JSONObject.quote(solicitudes) + ")");
                    }else{
                        if(data.getString("msj").equals("Usuario incorrecto")){
                            webView.loadUrl("javascript:UsuarioInvalido()");
                        }else
                        {
                            webView.loadUrl("javascript:MostrarError('No se pudo obtener las solicitudes, vuelve a intentar')");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }
            }else {
                webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
            }
        }
    }

    /**
     * Shows one request from the InfoSolicitud bridge call through MostrarSolicitud.
     */
    public void InfoSolicitud(String result)
    {
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            if(!result.equals("")) {
                try {
                    //convert string to json object
                    JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                    //string from retreived json object
                    if (data.getString("resultado").equals("true")) {
                        webView.loadUrl("javascript:MostrarSolicitud(" + JSONObject.quote(data.getString("solicitud")) + ")");
                    }else{
                        webView.loadUrl("javascript:MostrarError('No se pudo obtener la información de la solicitud, por favor vuelve a intentar')");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }
            }else {
                webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
            }
        }
    }

    /**
     * Sends this device's Firebase token with the session to regPushId. onPostExecute has no case
     * for this path, so the reply is dropped. Runs after each login and after each CheckLogin that
     * finds a session.
     */
    public void RegistrarPushId()
    {
        // getToken can return null before Firebase has a token. JSONObject.put with a null value
        // then leaves PushId out of the request.
        pushid= FirebaseInstanceId.getInstance().getToken();

        JSONObject jsonObj = new JSONObject();
        JSONObject jsonObj2 = new JSONObject();
        try {
            jsonObj2.put("idu", idu);
            jsonObj2.put("token", token);
            jsonObj2.put("origen", "2");
            jsonObj2.put("PushId", pushid);
            jsonObj.put("data", jsonObj2);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new MainActivity.GetAPI().execute("api/usuario/cliente/regPushId/0", jsonObj.toString());
    }

    /**
     * Sends the coordinates to the page's MoverEjecutor. latitud and longitud go through jsValor,
     * so numeric text arrives as numbers.
     */
    public void UbicarMensajero(String result)
    {
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            if(!result.equals("")) {
                try {
                    //convert string to json object
                    JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                    //string from retreived json object
                    if (data.getString("resultado").equals("true")) {
                        webView.loadUrl("javascript:MoverEjecutor("+jsValor(data.getString("latitud"))+","+jsValor(data.getString("longitud"))+")");
                    }else{
                        webView.loadUrl("javascript:MostrarError('No se encontro al ejecutor')");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
                }
            }else {
                webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
            }
        }
    }

    /**
     * Función para eniviar en una peticion al server la ultima coordenada detectada
     * @param evento El evento que se quiera registrar en el bloque de la ubicacion
     */
    public void ejecutarPeticionGuardarUltimaLocalizacionDetectadaServer(String evento){
        // Posts the last known coordinates with the given event. It uses a fresh DetectorUbicacion
        // rather than miposicion, and an empty usuario. The Timer is cancelled and purged before
        // ConsumoWebService receives it.
        Timer t=new Timer();
        t.cancel();
        t.purge();
        ConsumoWebService consumoWebService=new ConsumoWebService(MainActivity.this);
        DetectorUbicacion detectorUbicacion=new DetectorUbicacion(MainActivity.this);
        String usuario="";
        detectorUbicacion.obtenerUltimaLatitudLongitudDetectada();
        System.out.println("Ultima coordenada latitud,longitud "+detectorUbicacion.getLatitud()+","+detectorUbicacion.getLongitud());
        consumoWebService.guardarLatitudYLongitudServer(detectorUbicacion.getLatitud(),detectorUbicacion.getLongitud(),evento,usuario, t);
    }

    /**
     * Shows the history list from HistorialUsuario; a missing key is only printed.
     */
    public void LlenarHistorial(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
        } else {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    webView.loadUrl("javascript:LlenarHistorial(" + JSONObject.quote(data.getString("solicitudes")) + ")");
                } else {
                    webView.loadUrl("javascript:MostrarError('No se pudo obtener el historial')");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            }
        }
    }

    /**
     * Same as LlenarHistorial for the per-location history, except that a parse failure also shows
     * a server error.
     */
    public void LlenarHistorialUbicacion(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
        } else {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    webView.loadUrl("javascript:LlenarHistorialUbicacion(" + JSONObject.quote(data.getString("solicitudes")) + ")");
                } else {
                    webView.loadUrl("javascript:MostrarError('No se pudo obtener el historial')");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            } catch (ClassCastException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            }
        }
    }

    /**
     * Passes visitas from VerSolicitudDetalle's reply to the page.
     */
    public void LlenarDetalle(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
        } else {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    webView.loadUrl("javascript:LlenarDetalle(" + JSONObject.quote(data.getString("visitas")) + ")");
                } else {
                    webView.loadUrl("javascript:MostrarError('No se pudo aceptar el servicio, vuelve a intentar')");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            }
        }
    }

    /**
     * Shows a request from history. The first solicitud entry's Fotos array is taken out before
     * the request JSON is sent, then each photo goes to AgregarInfoFoto in its own call. Also
     * reached from ActualizarInfoSolicitud with an infoSolicitud_codigo reply carrying the same
     * solicitud array.
     */
    public void InfoSolicitudHistorial(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifique')");
        } else {
            try {
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    JSONArray fotos = null;
                    JSONObject solicitud = data.getJSONArray("solicitud").getJSONObject(0);
                    // getString renders a JSON null as the text "null", so a request without
                    // photos skips the extraction.
                    if(!solicitud.getString("Fotos").equals("null")) {
                        fotos = solicitud.getJSONArray("Fotos");
                        // Putting null removes the key from that same first entry, so
                        // MostrarInfoSolicitud gets the request without Fotos.
                        data.getJSONArray("solicitud").getJSONObject(0).put("Fotos", null);
                    }

                    String json_solicitud = data.getString("solicitud");
                    webView.loadUrl("javascript:MostrarInfoSolicitud(" + JSONObject.quote(json_solicitud) + ")");

                    if (fotos != null){
                        // For example, three photos lead to three AgregarInfoFoto calls, in array
                        // order, after MostrarInfoSolicitud.
                        for (int i = 0; i < fotos.length(); i++) {
                            webView.loadUrl("javascript:AgregarInfoFoto(" + JSONObject.quote(fotos.get(i).toString()) + ")");
                        }
                    }
                } else {
                    webView.loadUrl("javascript:MostrarError('Tu usuario y/o contraseña no son correctas')");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            } catch (ClassCastException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            }
        }
    }

    /**
     * Reply to CancelarServicio; the returned Id_Solicitud tells the page which request was
     * cancelled.
     */
    public void CancelarSolicitud(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    String id_solicitud = data.getString("Id_Solicitud");
                    webView.loadUrl("javascript:DoneCancelarSolicitud(" + JSONObject.quote(id_solicitud) + ")");
                } else {
                    webView.loadUrl("javascript:MostrarError('No se pudo cancelar la solicitud vuelve a intentar')");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            }
        }
    }

    /**
     * Reply to AceptarServicio, handled the same way as CancelarSolicitud but calling
     * DoneAceptarServicio.
     */
    public void DoneAceptarServicio(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    String id_solicitud = data.getString("Id_Solicitud");
                    webView.loadUrl("javascript:DoneAceptarServicio(" + JSONObject.quote(id_solicitud) + ")");
                } else {
                    webView.loadUrl("javascript:MostrarError('No se pudo confirmar el servicio, vuelve a intentar')");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            }
        }
    }

    /**
     * Reply to CambiarClaveSeguridad. Unlike most handlers, a parse failure here also shows a
     * server error.
     */
    public void DoneCambiarClaveSeguridad(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    webView.loadUrl("javascript:DoneCambiarClaveSeguridad()");
                } else {
                    webView.loadUrl("javascript:MostrarError('No se pudo cambiar la clave de seguridad, vuelve a intentar')");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            } catch (ClassCastException e) {
                e.printStackTrace();
                webView.loadUrl("javascript:MostrarError('Hubo un error con el servidor, vuelve a intentar')");
            }
        }
    }

    /**
     * Requests the open alerts count for the page's badge; ContMisAlertas handles the reply.
     * Called on each resume with a session, on broadcasts, from the page, and after a request
     * reaches FNLZ or CNCL.
     */
    public void ObtenerContAlertas() {
        JSONObject jsonObj = new JSONObject();
        JSONObject jsonObj2 = new JSONObject();
        try {
            jsonObj2.put("idu", idu);
            jsonObj2.put("token", token);
            jsonObj2.put("origen", "2");
            jsonObj.put("data", jsonObj2);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new MainActivity.GetAPI().execute("api/usuario/solicitud/contSolicitud_Hist_Por_Id_Usuario_Estado/0", jsonObj.toString());
    }

    /**
     * Updates the badge silently: any failure leaves it as it was. alertas_total goes through
     * jsValor, so the page receives a parsed value.
     */
    public void ContMisAlertas(String result){
        if (result != "error") {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    webView.loadUrl("javascript:ActualizarBurbujaCont(" + jsValor(data.getString("alertas_total")) + ")");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one request by code, and the reply reaches ActualizarInfoSolicitud with type
     * SOLICITUD. Callers set Codigo first when the page should navigate to it.
     */
    public void InfoSolicitudCodigo(String codigo){
        JSONObject jsonObj = new JSONObject();
        JSONObject jsonObj2 = new JSONObject();
        try {
            jsonObj2.put("idu", idu);
            jsonObj2.put("token", token);
            jsonObj2.put("origen", "2");
            jsonObj2.put("Codigo", codigo);
            jsonObj.put("data", jsonObj2);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new MainActivity.GetAPI().execute("api/usuario/solicitud/infoSolicitud_codigo/0", jsonObj.toString());
    }
    /**
     * Same lookup on the /1 path; the only difference is that onPostExecute then passes type
     * COMENTARIO.
     */
    public void InfoSolicitudCodigoComentario(String codigo){
        JSONObject jsonObj = new JSONObject();
        JSONObject jsonObj2 = new JSONObject();
        try {
            jsonObj2.put("idu", idu);
            jsonObj2.put("token", token);
            jsonObj2.put("origen", "2");
            jsonObj2.put("Codigo", codigo);
            jsonObj.put("data", jsonObj2);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new MainActivity.GetAPI().execute("api/usuario/solicitud/infoSolicitud_codigo/1", jsonObj.toString());
    }

    /**
     * Updates the alert box for one request and, when Codigo is set, navigates to it. The target
     * depends on estado_actual, as traced below. Failures and false resultado are dropped without
     * a message.
     */
    public void ActualizarInfoSolicitud(String result,String tipo_notificacion) {
        if (result != "error") {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    // Only the first entry of solicitud is read, but the whole array is sent to
                    // ActualizarBoxAlerta.
                    JSONObject jsonObject=(JSONObject)data.getJSONArray("solicitud").get(0);
                    webView.loadUrl("javascript:ActualizarBoxAlerta(" + JSONObject.quote(data.getString("solicitud")) + ")");

                    String estado_solicitud = jsonObject.getString("estado_actual");
                    String idSolicitud=jsonObject.getString("Id_Solicitud");

                    // FNLZ and CNCL both remove the alert from the page and trigger a fresh count.
                    if (estado_solicitud.equals("FNLZ") || estado_solicitud.equals("CNCL")) {
                        webView.loadUrl("javascript:QuitarAlerta(" + jsValor(idSolicitud) + ")");
                        ObtenerContAlertas();
                    }

                    // Codigo is static and is set by onResume, onNewIntent or the broadcast
                    // receiver before the lookup. Without it, a reply only updates the box.
                    if (Codigo != null) {
                        if (estado_solicitud.equals("FNLZ") || estado_solicitud.equals("CNCL")) {
                            // Reuses this same reply, since InfoSolicitudHistorial reads the same
                            // solicitud array and its Fotos.
                            InfoSolicitudHistorial(result);
                        } else {
                            // ECCL opens the confirmation view. Any other state opens the info
                            // view and passes the notification type along.
                            if (estado_solicitud.equals("ECCL")) {
                                webView.loadUrl("javascript:IrConfirmacionSolicitud(" + jsValor(idSolicitud) + ")");
                            } else {
                                webView.loadUrl("javascript:IrInfoServicio(" + jsValor(idSolicitud) + ","+JSONObject.quote(tipo_notificacion)+")");
                            }
                        }
                        // Cleared only after a successful reply. After a failure Codigo stays set,
                        // and the next successful lookup navigates.
                        Codigo = null;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the open alerts list, and the reply reaches MisAlertas(String). onResume calls this
     * when no notification code is pending.
     */
    public void ActualizarMisAlertas() {
        webView.loadUrl("javascript:sL()");
        JSONObject jsonObj = new JSONObject();
        JSONObject jsonObj2 = new JSONObject();
        try {
            jsonObj2.put("idu", idu);
            jsonObj2.put("token", token);
            jsonObj2.put("origen", "2");
            jsonObj.put("data", jsonObj2);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        new MainActivity.GetAPI().execute("api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario_Estado/0", jsonObj.toString());
    }

    /**
     * Unlike the other handlers, a refusal shows the server's msj text, quoted as a JS string. Any
     * exception is only printed.
     */
    public void CambiarContrasena(String result){
        if(result.equals("error")){
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        }else{
            try {
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                if(data.getString("resultado").equals("true"))
                {
                    webView.loadUrl("javascript:DoneCambiarContrasena()");
                }else{
                    String msj=data.getString("msj");
                    webView.loadUrl("javascript:MostrarError("+JSONObject.quote(msj)+")");
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Requests one permission if it is not held; the answer arrives in onRequestPermissionsResult
     * under REQUEST_CODE. Both branches make the same request, so no rationale is shown.
     */
    public void getPermission(String PERMISSION, int REQUEST_CODE)
    {
        if (ContextCompat.checkSelfPermission( this, PERMISSION) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, PERMISSION))
            {
                ActivityCompat.requestPermissions(this, new String[] { PERMISSION }, REQUEST_CODE);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { PERMISSION }, REQUEST_CODE);
            }
        }
    }

    /**
     * A location grant repeats onCreate's start-up: it offers GPS settings if GPS is off, then
     * creates and connects miposicion. The camera and phone-state codes only report a denial. An
     * empty grantResults, as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ASK_LOCATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    //Se verifica el estado de la activación del GPS, si no esta activado, se abre la configuración de localización
                    LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsEnable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsEnable) {
                        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }

                    miposicion = new DetectorUbicacion(this);
                    miposicion.conectar();

                } else {
                    Toast.makeText(this, "Permiso de uso de ubicación denegado.", Toast.LENGTH_LONG).show();
                }
                break;
            // The storage code runs the same location start-up as the location case.
            case REQUEST_CODE_ASK_STORAGE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    //Se verifica el estado de la activación del GPS, si no esta activado, se abre la configuración de localización
                    LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsEnable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsEnable) {
                        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }

                    miposicion = new DetectorUbicacion(this);
                    miposicion.conectar();

                } else {
                    Toast.makeText(this, "Permiso de uso ubicación denegado.", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CODE_ASK_CAMERA:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                } else {
                    Toast.makeText(this, "Permiso de uso de cámara denegado.", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CODE_ASK_PHONE_STATE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                } else {
                    Toast.makeText(this, "Permiso de uso de teléfono denegado.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Passes the comments to LlenarComentarios through jsValor. A refusal or a parse error changes
     * nothing on the page.
     */
    public void ObtenerComentarios(String result){
        if (result == "error") {
            webView.loadUrl("javascript:MostrarError('Hubo un error con la conexión, por favor verifica')");
        } else {
            try {
                //convert string to json object
                JSONObject data = (JSONObject) new JSONTokener(result).nextValue();
                //string from retreived json object
                if (data.getString("resultado").equals("true")) {
                    webView.loadUrl("javascript:LlenarComentarios("+jsValor(data.getString("comentarios"))+")");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mainCtx is set at the start of onCreate, and dbm comes from DbLib.getInstance with it.
     */
    Context mainCtx;
    DbLib dbm;

    /**
     * Permission request codes for getPermission and onRequestPermissionsResult. They are final
     * fields with constant initializers, which lets them serve as switch labels.
     */
    private final int REQUEST_CODE_ASK_LOCATION=1;
    private final int REQUEST_CODE_ASK_STORAGE=2;
    private final int REQUEST_CODE_ASK_CAMERA=3;
    private final int REQUEST_CODE_ASK_PHONE_STATE=4;

    /**
     * Created only after location permission is confirmed. GenerarAlarmaMovil reads its position
     * and handles null.
     */
    private DetectorUbicacion miposicion;

    /**
     * One-shot task for one request: params[0] is the endpoint path and params[1] the envelope
     * JSON. execute uses AsyncTask's default serial executor, so requests go out one at a time in
     * call order. onPostExecute runs on the UI thread, where handlers can use the WebView. A task
     * runs only once, hence new GetAPI() per call.
     */
    public class GetAPI extends AsyncTask<String, Integer, String> {
        /**
         * urlOp is set by postData on the background thread and read by onPostExecute to pick the
         * handler.
         */
        String respuesta;
        String urlOp;
        @Override
        protected String doInBackground(String... params) {
            // Starts empty, so an IOException thrown from postData yields "". Some handlers treat
            // that as a cache hit and others as a connection error.
            respuesta = "";
            try {
                respuesta = postData(params[0], params[1]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return respuesta;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Routing table from endpoint path to handler. A path with no case, such as regPushId,
            // is dropped, and the logout case is listed only to do nothing. Both
            // infoSolicitud_codigo paths reach ActualizarInfoSolicitud, told apart by the type
            // they pass.
            switch (urlOp) {
                case "api/usuario/login":
                    LoginResultado(result);
                    break;
                case "api/usuario/solicitud/listaCatalogosGenerales/0":
                    CatalogosGenerales(result);
                    break;
                case "api/usuario/cliente/listaUbicacion_Cliente/0":
                    UbicacionesCliente(result);
                    break;
                case "api/usuario/solicitud/generarSolicitud/0":
                    HechoSolicitud(result);
                    break;
                case "api/usuario/solicitud/generarSolicitud/1":
                    HechoSolicitudAlarmaMovil(result);
                    break;
                case "api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario_Estado/0":
                    MisAlertas(result);
                    break;
                case "api/usuario/solicitud/contSolicitud_Hist_Por_Id_Usuario_Estado/0":
                    ContMisAlertas(result);
                    break;
                case "api/usuario/solicitud/infoSolicitud/0":
                    InfoSolicitud(result);
                    break;
                case "api/usuario/solicitud/posicionEjecutor/0":
                    UbicarMensajero(result);
                    break;
                case "api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario/0":
                    LlenarHistorial(result);
                    break;
                case "api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario_Ubicacion/0":
                    LlenarHistorialUbicacion(result);
                    break;
                case "api/usuario/solicitud/infoVisita/0":
                    LlenarDetalle(result);
                    break;
                case "api/usuario/solicitud/infoSolicitudHistorial_codigo/0":
                    InfoSolicitudHistorial(result);
                    break;
                case "api/usuario/solicitud/cancelarSolicitud/0":
                    CancelarSolicitud(result);
                    break;
                case "api/usuario/solicitud/confirmarDespacho/0":
                    DoneAceptarServicio(result);
                    break;
                case "api/usuario/solicitud/infoUsuario/0":
                    InfoUsuario(result);
                    break;
                case "api/usuario/solicitud/cambiarClaveSeguridad/0":
                    DoneCambiarClaveSeguridad(result);
                    break;
                case "api/usuario/solicitud/infoSolicitud_codigo/0":
                    ActualizarInfoSolicitud(result, "SOLICITUD");
                    break;
                case "api/usuario/solicitud/infoSolicitud_codigo/1":
                    ActualizarInfoSolicitud(result, "COMENTARIO");
                    break;
                case "api/usuario/solicitud/cambiarContrasena/0":
                    CambiarContrasena(result);
                    break;
                case "api/usuario/solicitud/logout/0":
                    break;
                case "api/usuario/solicitud/obtenerComentarios/0":
                    ObtenerComentarios(result);
                    break;
            }
        }

        /**
         * Posts the data object of valueIWantToSend and returns the body text on HTTP 200, or
         * "error" otherwise. It runs synchronously, so call it only off the UI thread. A new
         * OkHttp client and Retrofit instance are built for every call.
         */
        public String postData(String url, String valueIWantToSend) throws IOException {

            String server = "/evolution_server/";

            // Recorded before any step that can fail, so onPostExecute has a path to route even
            // when the reply is "error".
            urlOp = url;

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Each of the connect, read and write phases may take up to 30 seconds before the call
            // fails into the "error" branch.
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);

            // The base URL is the api_base_url string resource plus /evolution_server/. Scalars is
            // registered before Gson, so String values use the plain-text converter.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(MainActivity.this.getResources().getString(R.string.api_base_url)+server)
                    .client(builder.build()) // for timeouts
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            Api apiService = retrofit.create(Api.class);

            String valorParametro="";
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(valueIWantToSend).nextValue();
                // getString on the nested object returns its JSON text, for example
                // {"idu":"7","token":"t","origen":"2"}. If data is missing, the parameter stays
                // empty and the request still goes out.
                valorParametro = jObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The path handed to getData is server+url, for example
            // /evolution_server/api/usuario/login.
            Call<ResponseBody> call = apiService.getData(server+url, valorParametro);

            try {
                //Executing the call
                Response<ResponseBody> response = call.execute();

                // Checking either response is successful or not
                if (response.code() == 200) {
                    // string() reads the whole body and closes the response; every handler parses
                    // this text.
                    return response.body().string();
                } else {
                    return "error";
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("connection_api",e.getMessage());
                // Network failures return the same "error" string as non-200 codes, so handlers
                // show the same connection message for both.
                return "error";
            }
        }

        /**
         * Asynchronous variant: it enqueues the same request and returns "" at once, and AccionApi
         * receives the reply from Retrofit's callback, which runs on the main thread on Android.
         * urlOp is set here, so AccionApi routes by the path of the latest call on this instance.
         */
        public String postData2(String url, String valueIWantToSend) throws IOException {

            String server = "/evolution_server/";

            urlOp = url;

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(MainActivity.this.getResources().getString(R.string.api_base_url)+server)
                    .client(builder.build()) // for timeouts
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            Api apiService = retrofit.create(Api.class);

            String valorParametro="";
            try {
                JSONObject jObject = (JSONObject) new JSONTokener(valueIWantToSend).nextValue();
                valorParametro = jObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            apiService.getData(server+url, valorParametro).enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only successful responses reach AccionApi. onFailure just logs, and the page
                    // hears nothing.
                    if(response.isSuccessful()) {
                        Log.i("tag", "post submitted to API."+response.body().toString());
                        if (response.code() == 200) {
                            try {
                                AccionApi(response.body().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            AccionApi("error");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e("tag", "Unable to submit post to API.");
                }
            });

            // This empty return is not the reply; the body arrives later in AccionApi.
            return "";
        }

        /**
         * Same routing as onPostExecute for the paths listed. A path without a case here, such as
         * infoSolicitud_codigo/1 or obtenerComentarios, gets no handler.
         */
        public void AccionApi(String result){
            switch (urlOp) {
                case "api/usuario/login":
                    LoginResultado(result);
                    break;
                case "api/usuario/solicitud/listaCatalogosGenerales/0":
                    CatalogosGenerales(result);
                    break;
                case "api/usuario/cliente/listaUbicacion_Cliente/0":
                    UbicacionesCliente(result);
                    break;
                case "api/usuario/solicitud/generarSolicitud/0":
                    HechoSolicitud(result);
                    break;
                case "api/usuario/solicitud/generarSolicitud/1":
                    HechoSolicitudAlarmaMovil(result);
                    break;
                case "api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario_Estado/0":
                    MisAlertas(result);
                    break;
                case "api/usuario/solicitud/contSolicitud_Hist_Por_Id_Usuario_Estado/0":
                    ContMisAlertas(result);
                    break;
                case "api/usuario/solicitud/infoSolicitud/0":
                    InfoSolicitud(result);
                    break;
                case "api/usuario/solicitud/posicionEjecutor/0":
                    UbicarMensajero(result);
                    break;
                case "api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario/0":
                    LlenarHistorial(result);
                    break;
                case "api/usuario/solicitud/listaSolicitud_Hist_Por_Id_Usuario_Ubicacion/0":
                    LlenarHistorialUbicacion(result);
                    break;
                case "api/usuario/solicitud/infoVisita/0":
                    LlenarDetalle(result);
                    break;
                case "api/usuario/solicitud/infoSolicitudHistorial_codigo/0":
                    InfoSolicitudHistorial(result);
                    break;
                case "api/usuario/solicitud/cancelarSolicitud/0":
                    CancelarSolicitud(result);
                    break;
                case "api/usuario/solicitud/confirmarDespacho/0":
                    DoneAceptarServicio(result);
                    break;
                case "api/usuario/solicitud/infoUsuario/0":
                    InfoUsuario(result);
                    break;
                case "api/usuario/solicitud/cambiarClaveSeguridad/0":
                    DoneCambiarClaveSeguridad(result);
                    break;
                case "api/usuario/solicitud/infoSolicitud_codigo/0":
                    ActualizarInfoSolicitud(result, "SOLICITUD");
                    break;
                case "api/usuario/solicitud/cambiarContrasena/0":
                    CambiarContrasena(result);
                    break;
            }
        }
    }

    /**
     * Shows page alert() messages in a native dialog and confirms the JsResult at once, so the
     * script continues without waiting for the dialog to close.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setMessage(message)
                    .setCancelable(true)
                    .show();
            result.confirm();
            return true;
        }
    }

    /**
     * Request code awaiting navigation, shared by all instances because it is static. It is set
     * before InfoSolicitudCodigo or InfoSolicitudCodigoComentario so ActualizarInfoSolicitud opens
     * that request, and set back to null there. While null, a lookup only refreshes the alert box.
     */
    private static String Codigo = null;
}
