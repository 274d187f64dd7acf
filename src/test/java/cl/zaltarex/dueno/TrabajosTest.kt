/*
 * Robolectric tests that drive MainActivity, its WebView clients, the MickkyApp bridge and the
 * push service through simulated user and system actions. Each test then checks what was loaded,
 * started, printed or answered. Most tests follow one pattern: start the activity, answer the
 * notification-permission dialog it opens first, then act and call esperar so posted work runs
 * before asserting. Permission dialogs are answered with responder, which reads the next started
 * activity-for-result, so each test must consume dialogs in the order they were opened.
 */
package cl.zaltarex.dueno

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.print.PrintAttributes.MediaSize
import android.print.PrintManager
import android.provider.Settings
import android.view.MotionEvent
import android.webkit.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowView
import java.time.Duration

/**
 * Extra-key prefix of the system permission dialog. Its request intent lists the asked names under
 * NAMES, and the reply carries NAMES plus one int per name under RESULTS.
 */
private const val PERMISOS = "android.content.pm.extra.REQUEST_PERMISSIONS_"
/**
 * A page on the app's own host, used as the second history entry and as an in-app url.
 */
private const val CAJA = "https://www.panel.example/caja"

/**
 * Runs the service through create so it has a working context for notifications and preferences.
 */
fun servicio() = Robolectric.buildService(ServicioAvisos::class.java).create().get()

/**
 * Runs every task queued on the main looper, so posted loads and callbacks finish before the next
 * assertion.
 */
fun esperar() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The object the activity registered under the MickkyApp name; the cast fails if another type was
 * registered.
 */
fun puente(act: MainActivity) = shadowOf(act.web).getJavascriptInterface("MickkyApp") as Puente

// contesta el diálogo de permisos abierto, como el usuario; devuelve los permisos que pedía
fun responder(act: Activity, si: Boolean): List<String> {
    // Takes the oldest start-for-result not yet consumed, so it fails when no dialog was opened.
    val dialogo = shadowOf(act).nextStartedActivityForResult.intent
    val nombres = dialogo.getStringArrayExtra(PERMISOS + "NAMES")!!
    val r = if (si) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Every asked permission gets the same answer. The reply only reaches the activity's result
    // callback, so the shadow app's own permission state stays as it was.
    shadowOf(act).receiveResult(dialogo, Activity.RESULT_OK, Intent().putExtra(PERMISOS + "NAMES", nombres)
        .putExtra(PERMISOS + "RESULTS", IntArray(nombres.size) { r }))
    esperar()
    return nombres.toList()
}

// arranca la app y niega el permiso de avisos que pide al empezar
fun abrir(): MainActivity {
    val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    esperar()
    // The first dialog the app opens asks for notifications, so tests that use abrir only see the
    // dialogs they trigger themselves.
    responder(act, false)
    return act
}

// la página navega: cada url queda en el historial del WebView
fun navegar(act: MainActivity, vararg urls: String) = urls.forEach { shadowOf(act.web).pushEntryToHistory(it) }

/**
 * A GET request with a gesture; principal false marks a subresource such as an image rather than
 * the page itself.
 */
fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = principal
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Records the page-permission answer: null until the chrome client grants or denies.
 */
class PedidoPagina(private val recurso: String) : PermissionRequest() {
    var respuesta: Boolean? = null
    override fun getOrigin() = Uri.EMPTY
    override fun getResources() = arrayOf(recurso)
    override fun grant(r: Array<String>) { respuesta = true }
    override fun deny() { respuesta = false }
}

/**
 * Asks for images in single-open mode. The test sends the chooser result back under createIntent,
 * which assumes the activity launches that same intent.
 */
object Selector : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
}

@RunWith(RobolectricTestRunner::class)
class TrabajosTest {

    /**
     * Startup loads INICIO, tags the user agent with the app name and version, and ships the
     * channel name and a non-empty timbre sound.
     */
    @Test
    fun arrancaConElInicioYLosRecursos() {
        val act = abrir()
        assertEquals(MainActivity.INICIO, shadowOf(act.web).lastLoadedUrl)
        assertTrue(act.web.settings.userAgentString.endsWith(" AlmacenDueno/1.0"))
        assertEquals(R.style.Tema, act.packageManager.getActivityInfo(act.componentName, 0).themeResource)
        assertEquals("Avisos del almacén", act.getString(R.string.canal_avisos))
        assertTrue(act.resources.openRawResource(R.raw.timbre).use { it.available() } > 0)
    }

    // el giro avisa al terminar su animación, que corre al dibujarse: hace falta el dibujo real
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tirarRecargaYElGiroParaAlTerminar() {
        // Real draws are a global Robolectric switch, so it is turned back off before the
        // assertions.
        ShadowView.setUseRealDrawTraversals(true)
        val act = abrir()
        val tirar = act.web.parent as SwipeRefreshLayout
        // The first short move lets the layout start dragging. The jump to 1500 px goes far past
        // the pull needed, so lifting there starts a refresh.
        for ((accion, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f,
                MotionEvent.ACTION_MOVE to 1500f, MotionEvent.ACTION_UP to 1500f)) {
            tirar.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, 100f, y, 0))
        }
        // One second of clock lets the spinner animation finish and fire the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ShadowView.setUseRealDrawTraversals(false)
        assertEquals(1, shadowOf(act.web).reloadInvocations)
        // Finishing the page load is what must stop the spinner.
        act.web.webViewClient.onPageFinished(act.web, MainActivity.INICIO)
        assertFalse(tirar.isRefreshing)
    }

    @Test
    fun soloLosHostsPropiosQuedanEnElWebView() {
        val act = abrir()
        val cliente = act.web.webViewClient
        // false means the WebView keeps the url, here the bare and www hosts over https.
        for (url in listOf("https://panel.example/caja", CAJA)) assertFalse(cliente.shouldOverrideUrlLoading(act.web, pedido(url)))
        // A foreign host, or the own host over plain http, is handed to an ACTION_VIEW intent
        // carrying the same url.
        for (url in listOf("https://otro.example/", "http://www.panel.example/")) {
            assertTrue(cliente.shouldOverrideUrlLoading(act.web, pedido(url)))
            val fuera = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, fuera.action to fuera.dataString)
        }
    }

    @Test
    fun sinConexionMuestraSuPaginaYReintentaElInicio() {
        val act = abrir()
        val error = object : WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP, the code a host that cannot be resolved
            // gives.
            override fun getErrorCode() = -2
            override fun getDescription() = "sin red"
        }
        // A failed image, which is not the main frame, must leave the page alone.
        act.web.webViewClient.onReceivedError(act.web, pedido("https://www.panel.example/a.png", false), error)
        assertEquals(MainActivity.INICIO, shadowOf(act.web).lastLoadedUrl)
        act.web.webViewClient.onReceivedError(act.web, pedido(MainActivity.INICIO), error)
        // Only a main-frame failure swaps in the offline asset, whose page calls
        // MickkyApp.reintentar().
        assertEquals("file:///android_asset/sin-conexion.html", shadowOf(act.web).lastLoadedUrl)
        assertTrue(act.assets.open("sin-conexion.html").reader().readText().contains("MickkyApp.reintentar()"))
        puente(act).reintentar()
        assertEquals(MainActivity.INICIO, shadowOf(act.web).lastLoadedUrl)
    }

    @Test
    fun camaraSegunElPermisoYSoloParaVideo() {
        val act = abrir()
        val chrome = shadowOf(act.web).webChromeClient
        val pedidos = listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                             PermissionRequest.RESOURCE_VIDEO_CAPTURE).map { PedidoPagina(it) }
        // Audio is denied outright without a dialog, so the only dialog responder finds next is
        // the camera one from the first video request.
        chrome.onPermissionRequest(pedidos[0])
        chrome.onPermissionRequest(pedidos[1])
        assertEquals(listOf(CAMERA), responder(act, false))
        // Granting in the shadow app is what lets the third request succeed without a new dialog,
        // as the null check below confirms.
        shadowOf(act.application).grantPermissions(CAMERA)
        chrome.onPermissionRequest(pedidos[2])
        assertEquals(listOf(false, false, true), pedidos.map { it.respuesta })
        assertNull(shadowOf(act).nextStartedActivityForResult)
    }

    @Test
    fun ubicacionSoloParaLosHostsPropios() {
        val act = abrir()
        val chrome = shadowOf(act.web).webChromeClient
        val respuestas = mutableListOf<Pair<String, Boolean>>()
        // Collects every origin and verdict the chrome client returns.
        val devolver = GeolocationPermissions.Callback { origen, ok, _ -> respuestas += origen to ok }
        // A foreign origin is refused without opening a dialog.
        chrome.onGeolocationPermissionsShowPrompt("https://otro.example", devolver)
        assertNull(shadowOf(act).nextStartedActivityForResult)
        chrome.onGeolocationPermissionsShowPrompt("https://www.panel.example", devolver)
        // An own origin asks for both fine and coarse location; after the grant it is allowed.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), responder(act, true))
        shadowOf(act.application).grantPermissions(ACCESS_FINE_LOCATION)
        // The bare host counts as own too; with fine location already granted it is allowed.
        chrome.onGeolocationPermissionsShowPrompt("https://panel.example", devolver)
        assertEquals(listOf("https://otro.example" to false, "https://www.panel.example" to true,
                            "https://panel.example" to true), respuestas)
    }

    @Test
    fun subirArchivoEntregaElUriElegido() {
        val act = abrir()
        val elegidos = mutableListOf<List<Uri>?>()
        // Opening a second chooser while one is pending answers the first with null, hence the
        // expected null first.
        repeat(2) {
            assertTrue(shadowOf(act.web).webChromeClient.onShowFileChooser(act.web, { elegidos += it?.toList() }, Selector))
        }
        val foto = Uri.parse("content://fotos/1")
        // The photo reaches only the latest callback, as a one-item list.
        shadowOf(act).receiveResult(Selector.createIntent(), Activity.RESULT_OK, Intent().setData(foto))
        assertEquals(listOf(null, listOf(foto)), elegidos)
    }

    @Test
    fun atrasVuelveEnElHistorialYCierraEnLaPrimera() {
        val act = abrir()
        navegar(act, MainActivity.INICIO, CAJA)
        // With history INICIO then CAJA, back returns to INICIO; at the first entry, back closes
        // the activity.
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainActivity.INICIO, act.web.url)
        assertFalse(act.isFinishing)
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun avisosPidenPermisoYAbrenSusAjustes() {
        // Built without abrir so the notification-permission dialog is still pending.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), responder(act, true))
        puente(act).abrirAjustesAvisos()
        val ajustes = shadowOf(act).nextStartedActivity
        // First choice is the app's notification settings screen, addressed by the package extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", ajustes.action)
        assertEquals(act.packageName, ajustes.getStringExtra("android.provider.extra.APP_PACKAGE"))
        // sin esa pantalla se abren los detalles de la app
        shadowOf(act.application).checkActivities(true)
        val detalles = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${act.packageName}"))
        shadowOf(act.packageManager).addResolveInfoForIntent(detalles, ResolveInfo().apply { activityInfo = ActivityInfo() })
        puente(act).abrirAjustesAvisos()
        // Intent has no value equality, so both are compared through their URI form.
        assertEquals(detalles.toUri(0), shadowOf(act).nextStartedActivity.toUri(0))
    }

    @Test
    fun etiquetasSeImprimenUnaVezConLaMedidaDelPapel() {
        val act = abrir()
        for (papel in listOf("58", "80", "A4")) {
            puente(act).imprimirHtml("<p>Pan \$1.000</p>", papel)
            // The print WebView is a private field, read by reflection.
            val vista = MainActivity::class.java.getDeclaredField("vistaImpresion")
                .apply { isAccessible = true }.get(act) as WebView
            val base = shadowOf(vista).lastLoadDataWithBaseURL.baseUrl
            assertEquals("https://www.panel.example/", base)
            // Two page-finished calls per paper must still give one job each, three in total.
            repeat(2) { shadowOf(vista).webViewClient.onPageFinished(vista, base) }
        }
        val trabajos = Shadow.extract<SombraImpresora>(act.getSystemService(PrintManager::class.java)).trabajos
        assertEquals(List(3) { "Etiquetas de precio" }, trabajos.map { it.nombre })
        val carta = MediaSize.NA_LETTER
        // Widths are the paper millimeters in thousandths of an inch, rounded: 58 / 25.4 × 1000 =
        // 2283.46 → 2283, and 80 gives 3149.6 → 3150. Both labels are 11000 mils long, while "A4"
        // expects NA_LETTER's id and size.
        assertEquals(listOf(listOf("etq58", 2283, 11000), listOf("etq80", 3150, 11000),
                            listOf(carta.id, carta.widthMils, carta.heightMils)),
                     trabajos.map { it.atributos!!.mediaSize!!.run { listOf(id, widthMils, heightMils) } })
    }

    @Test
    fun alRecrearseRecuperaElHistorial() {
        // Uses the controller so the same activity can be recreated with its saved state.
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        navegar(control.get(), MainActivity.INICIO, CAJA)
        control.recreate()
        esperar()
        // The new activity's WebView is back on CAJA and loaded it itself, not INICIO.
        assertEquals(CAJA, control.get().web.url)
        assertEquals(CAJA, shadowOf(control.get().web).lastLoadedUrl)
    }

    @Test
    fun entrarConGoogleEntregaElTokenOElError() {
        val act = abrir()
        ProveedorGoogle.instalar(act)
        // Three runs: an account signs in, no account fails, and a cancellation fails with an
        // empty message. Each run reads the last script the WebView ran.
        val respuestas = listOf("ana@almacen.example" to false, null to false, "ana@almacen.example" to true).map { (cuenta, cancelar) ->
            ProveedorGoogle.cuenta = cuenta
            ProveedorGoogle.cancelar = cancelar
            puente(act).entrarGoogle("cliente-7")
            // The provider's answer may arrive through posted work, so the main looper runs before
            // the script is read.
            esperar()
            shadowOf(act.web).lastEvaluatedJavascript
        }
        // The token is the client id and the account joined by a dot, as the provider builds it.
        assertEquals(listOf("window.mickkyGoogle && window.mickkyGoogle(\"cliente-7.ana@almacen.example\")",
                            "window.mickkyGoogleError && window.mickkyGoogleError(\"No se pudo entrar con Google. Intenta de nuevo.\")",
                            "window.mickkyGoogleError && window.mickkyGoogleError(\"\")"), respuestas)
    }

    @Test
    fun unPushSeMuestraYSuToqueAbreSuUrl() {
        val url = "https://www.panel.example/pedidos/7"
        val servicio = servicio()
        // A data-only message, so title, body and url all come from the data keys.
        servicio.onMessageReceived(RemoteMessage.Builder("dueno@fcm.googleapis.com")
            .addData("title", "Pedido nuevo").addData("body", "Pedido #7 por retirar").addData("url", url).build())
        val avisos = servicio.getSystemService(NotificationManager::class.java)!!
        val aviso = shadowOf(avisos).allNotifications.single()
        // Checks channel, icon, the color from R.color.morado, the auto-cancel flag, title and
        // text in one list comparison.
        assertEquals(listOf(Avisos.CANAL, R.drawable.ic_aviso, 0xFF6A1B9A.toInt(), Notification.FLAG_AUTO_CANCEL,
                            "Pedido nuevo", "Pedido #7 por retirar"),
                     listOf(avisos.getNotificationChannel(aviso.channelId).id, aviso.smallIcon.resId, aviso.color,
                            aviso.flags and Notification.FLAG_AUTO_CANCEL,
                            shadowOf(aviso).contentTitle, shadowOf(aviso).contentText))
        // The tap's saved intent starts a fresh activity, which must load the push url instead of
        // INICIO.
        val toque = shadowOf(aviso.contentIntent).savedIntent
        val act = Robolectric.buildActivity(MainActivity::class.java, toque).setup().get()
        esperar()
        assertEquals(url, shadowOf(act.web).lastLoadedUrl)
    }

    @Test
    fun soloUrlsSegurasDelPushLleganAlWebView() {
        // una url mala cae al inicio al arrancar, y con la app abierta deja la página como está
        val subdominio = "https://caja.panel.example/hoy"
        for (url in listOf(subdominio, "http://www.panel.example/", "https://otro.example/", "https://yo@panel.example/", " ")) {
            val control = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", url)).setup()
            esperar()
            control.newIntent(Intent().putExtra("url", url))
            // Only the https subdomain passes, both at launch and as a new intent. The http,
            // foreign, user-info and blank urls leave INICIO loaded.
            assertEquals(if (url == subdominio) url else MainActivity.INICIO, shadowOf(control.get().web).lastLoadedUrl)
        }
    }

    @Test
    fun elTokenNuevoSeGuardaYLaPaginaLoRecibe() {
        // The service and the later activity share the same preferences file, so the bridge
        // returns the saved token.
        servicio().onNewToken("token-7")
        assertEquals("token-7", puente(abrir()).tokenPush())
    }
}
