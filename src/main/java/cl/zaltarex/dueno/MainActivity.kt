/*
 * Shows the web panel in a full-screen WebView inside a pull-to-refresh layout, and connects the
 * page to Android features. When the page asks for the camera, location or a file, the request is
 * stored in a nullable field and a system launcher is started. The launcher's result callback
 * answers the stored request and clears the field. The page calls native code through the
 * JavaScript interface named "MickkyApp", and native code replies by calling window functions
 * through avisarPagina. In-page navigation and URLs arriving in intents are limited to the PROPIOS
 * hosts, and urlSegura decides which incoming URL may load.
 */
package cl.zaltarex.dueno

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate; every method here that touches it assumes onCreate has
     * already run.
     */
    lateinit var web: WebView
    private lateinit var tirar: SwipeRefreshLayout
    /**
     * The pending file-chooser callback from the page; it is answered once and then cleared.
     */
    private var archivos: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the page's camera request while the system permission dialog is open.
     */
    private var permisoCamara: PermissionRequest? = null
    /**
     * Holds the origin and its callback while the location permission dialog is open.
     */
    private var permisoUbicacion: Pair<String, GeolocationPermissions.Callback>? = null
    /**
     * Keeps the off-screen print WebView referenced while it loads and prints.
     */
    private var vistaImpresion: WebView? = null

    /**
     * Grants every resource the stored request asked for, or denies it, then clears the field so a
     * later result cannot answer it twice.
     */
    private val pedirCamara =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            permisoCamara?.let { if (ok) it.grant(it.resources) else it.deny() }
            permisoCamara = null
        }

    /**
     * The result is ignored and the page is not told whether notifications were allowed.
     */
    private val pedirAvisos =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Either permission is enough, so granting only coarse location still reports true; the final
     * false tells WebView not to remember the answer.
     */
    private val pedirUbicacion =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
            val ok = r.values.any { it }
            permisoUbicacion?.let { (origen, devolver) -> devolver.invoke(origen, ok, false) }
            permisoUbicacion = null
        }

    /**
     * parseResult gives null for a cancelled picker, which still completes the callback so the
     * page's file input is released.
     */
    private val elegirArchivo =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            archivos?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
            )
            archivos = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Avisos.crearCanal(this)

        // El WebView vive dentro de un SwipeRefreshLayout:
        // deslizar hacia abajo recarga la página actual.
        web = WebView(this)
        tirar = SwipeRefreshLayout(this).apply {
            addView(web)
            setOnRefreshListener { web.reload() }
            // solo atrapa el gesto cuando la página ya está arriba del todo;
            // en cualquier otro caso deja pasar el scroll normal hacia arriba
            setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }
        }
        setContentView(tirar)
        // fondo oscuro (#0F2A1C) detrás del WebView
        tirar.setBackgroundColor(0xFF0F2A1C.toInt())

        // barras del sistema, recorte de pantalla y teclado se aplican como padding
        ViewCompat.setOnApplyWindowInsetsListener(tirar) { v, ins ->
            val b = ins.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            // Including the keyboard inset pushes the page up so focused fields stay visible.
            v.setPadding(b.left, b.top, b.right, b.bottom)
            // Consuming the insets stops the WebView from applying them a second time.
            WindowInsetsCompat.CONSUMED
        }
        WindowInsetsControllerCompat(window, tirar).apply {
            // False means light icons, which suit the dark background set above.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            // Lets the page start audio or video without a tap.
            mediaPlaybackRequiresUserGesture = false
            // Appends the app name and version so the server can recognise requests coming from
            // this app.
            userAgentString = "$userAgentString AlmacenDueno/${BuildConfigInfo.version(this@MainActivity)}"
        }
        // Page scripts reach the bridge as window.MickkyApp.
        web.addJavascriptInterface(Puente(this), "MickkyApp")

        web.webViewClient = object : WebViewClient() {
            // Returning false keeps the load in the WebView and true cancels it. Only https on an
            // exact PROPIOS host stays inside, so a mail link or another site is handed to other
            // apps.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                if (u.scheme == "https" && u.host in PROPIOS) return false
                // If no app can open the link, the exception is swallowed and the tap does
                // nothing.
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
            // Stops the pull-to-refresh spinner started by reload.
            override fun onPageFinished(v: WebView, url: String?) { tirar.isRefreshing = false }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, error: WebResourceError) {
                // Only a failed main page is replaced with the bundled offline page; failed images
                // or scripts are ignored.
                if (req.isForMainFrame) v.loadUrl("file:///android_asset/sin-conexion.html")
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Any request without video capture is denied outright, including audio-only;
                    // a video plus audio request gets both granted.
                    if (!request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        request.deny(); return@runOnUiThread
                    }
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(request.resources)
                    } else {
                        // Kept until the pedirCamara callback grants or denies it.
                        permisoCamara = request
                        pedirCamara.launch(Manifest.permission.CAMERA)
                    }
                }
            }

            // geolocalización: solo se concede a nuestros propios dominios,
            // y el permiso se pide al sistema solo si falta.
            override fun onGeolocationPermissionsShowPrompt(
                origen: String, devolver: GeolocationPermissions.Callback
            ) {
                // A foreign origin, or one with no host, is refused without asking the user.
                if (Uri.parse(origen).host !in PROPIOS) { devolver.invoke(origen, false, false); return }
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    devolver.invoke(origen, true, false)
                } else {
                    permisoUbicacion = origen to devolver
                    pedirUbicacion.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ))
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Finishes a chooser that is still pending with null so its callback is not left
                // waiting.
                archivos?.onReceiveValue(null)
                archivos = filePathCallback
                // If no picker can be started, returning false tells WebView that no chooser is
                // shown, and the stored callback is dropped.
                return try { elegirArchivo.launch(fileChooserParams.createIntent()); true }
                catch (_: Exception) { archivos = null; false }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only on the first
                // page.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) pedirAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)

        prepararAvisos()

        if (savedInstanceState != null) {
            // On recreation the saved history is restored instead of reloading the start page.
            web.restoreState(savedInstanceState)
        } else {
            // Posting queues the load on the view's message queue, to run after onCreate returns.
            web.post {
                // A notification's "url" extra opens that page when urlSegura accepts it;
                // otherwise the start page loads.
                val desdePush = urlSegura(intent?.getStringExtra("url"))
                web.loadUrl(desdePush ?: INICIO)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents that reach a running activity navigate only when their URL is accepted;
        // otherwise the current page stays.
        urlSegura(intent.getStringExtra("url"))?.let { web.loadUrl(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    private fun prepararAvisos() {
        // Returns early when Firebase is not initialised, so no token is fetched.
        if (FirebaseApp.getApps(this).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Preferencias.guardarToken(this, token)
            avisarPagina("mickkyPush", token)
        }
    }

    /**
     * JSONObject.quote turns the value into a JS string literal, so a"b becomes "a\"b". The
     * window.name && guard makes the call do nothing if the page has not defined that function.
     * The function name is inserted as given.
     */
    fun avisarPagina(funcion: String, valor: String) {
        runOnUiThread {
            web.evaluateJavascript(
                "window.$funcion && window.$funcion(${JSONObject.quote(valor)})", null
            )
        }
    }

    /**
     * Renders the HTML in an off-screen WebView, then opens the system print dialog with a paper
     * size chosen by papel.
     */
    fun imprimirHtml(html: String, papel: String) {
        runOnUiThread {
            try {
                val w = WebView(this)
                vistaImpresion = w
                var listo = false
                w.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(v: WebView, url: String?) {
                        // onPageFinished can fire more than once, and the flag limits it to one
                        // print job.
                        if (listo) return
                        listo = true
                        try {
                            val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
                            // MediaSize takes thousandths of an inch, so both label sizes are
                            // 11000, which is 11 inches long; any other papel falls back to US
                            // Letter.
                            val medida = when (papel) {
                                "58" -> PrintAttributes.MediaSize("etq58", "Etiquetas 58 mm", 2283, 11000)
                                "80" -> PrintAttributes.MediaSize("etq80", "Etiquetas 80 mm", 3150, 11000)
                                else -> PrintAttributes.MediaSize.NA_LETTER
                            }
                            val attrs = PrintAttributes.Builder().setMediaSize(medida).build()
                            pm.print("Etiquetas de precio", v.createPrintDocumentAdapter("etiquetas"), attrs)
                        } catch (_: Exception) {}
                    }
                }
                // The base URL makes relative links in the HTML resolve against the panel host.
                w.loadDataWithBaseURL("https://www.panel.example/", html, "text/html", "utf-8", null)
            } catch (_: Exception) {}
        }
    }

    fun reintentar() {
        // Retries the start page, not the page that failed.
        runOnUiThread { web.loadUrl(INICIO) }
    }

    fun entrarGoogle(clientId: String) {
        // Runs on lifecycleScope, so it is cancelled when the activity is destroyed while
        // getCredential is suspended on the account sheet.
        lifecycleScope.launch {
            try {
                val opcion = GetSignInWithGoogleOption.Builder(clientId).build()
                val req = GetCredentialRequest.Builder().addCredentialOption(opcion).build()
                val credential = CredentialManager.create(this@MainActivity)
                    .getCredential(this@MainActivity, req).credential
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
                    // Sends the ID token to the page's mickkyGoogle function.
                    avisarPagina("mickkyGoogle", googleCred.idToken)
                } else {
                    avisarPagina("mickkyGoogleError", "No se pudo leer tu cuenta de Google.")
                }
            } catch (e: Exception) {
                val nombre = e.javaClass.simpleName
                // A cancel is detected by the exception's class name and sends an empty message,
                // so the page can stay silent when the user backs out.
                val msg = if (nombre.contains("Cancel")) ""
                          else "No se pudo entrar con Google. Intenta de nuevo."
                avisarPagina("mickkyGoogleError", msg)
            }
        }
    }

    fun abrirAjustesAvisos() {
        // The app notification settings screen needs API 26; if it fails to open, the app details
        // screen opens instead.
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        try { startActivity(i) } catch (_: Exception) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    companion object {
        /**
         * The page loaded on a fresh start and by reintentar.
         */
        const val INICIO = "https://www.panel.example/superapp/local/?app=android&rubro=almacen"

        /**
         * Exact hosts allowed for in-page navigation and geolocation; urlSegura also accepts their
         * subdomains.
         */
        private val PROPIOS = setOf("www.panel.example", "panel.example")

        // hosts antiguos: se reescriben al host vigente
        private val ANTIGUOS = setOf("www.panel.example", "panel.example",
                                     "www.panel.example", "panel.example")

        // solo se acepta un destino https de los dominios propios (o de un host
        // antiguo, reescrito al vigente); cualquier otro url devuelve null
        private fun urlSegura(u: String?): String? {
            // A null or blank extra is rejected.
            if (u.isNullOrBlank()) return null
            val uri = try { Uri.parse(u) } catch (_: Exception) { return null }
            // The host is lower-cased so mixed-case hosts still match; a URL without a host is
            // rejected.
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            return when {
                // Non-https URLs and URLs with user info before the host are refused.
                uri.scheme != "https" || uri.userInfo != null -> null
                // Returns the original string unchanged.
                PROPIOS.any { host == it || host.endsWith(".$it") } -> u
                // Replaces only the authority, keeping path, query and fragment.
                host in ANTIGUOS -> uri.buildUpon().authority("www.panel.example").build().toString()
                else -> null
            }
        }
    }
}
