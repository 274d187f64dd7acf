/*
 * Only the annotated methods are visible to the page. Their calls arrive on a WebView background
 * thread, not the main thread, and are passed to the activity from there.
 */
package cl.zaltarex.dueno

import android.webkit.JavascriptInterface

// Lo que la página ve como window.MickkyApp: cada llamada pasa directo a la actividad.
class Puente(private val act: MainActivity) {

    @JavascriptInterface
    fun imprimirHtml(html: String, papel: String) = act.imprimirHtml(html, papel)

    @JavascriptInterface
    fun reintentar() = act.reintentar()

    @JavascriptInterface
    fun entrarGoogle(clientId: String) = act.entrarGoogle(clientId)

    @JavascriptInterface
    fun abrirAjustesAvisos() = act.abrirAjustesAvisos()

    @JavascriptInterface
    fun tokenPush(): String = Preferencias.token(act)
}
