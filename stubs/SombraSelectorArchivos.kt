// Stand-in: parseResult es del proveedor del WebView, que Robolectric no trae. Sombra de
// Robolectric que lee el Uri elegido de la respuesta del selector, como hace el WebView.
package cl.zaltarex.dueno

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class SombraSelectorArchivos {

    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(codigo: Int, datos: Intent?): Array<Uri>? {
            if (codigo != Activity.RESULT_OK) return null
            return datos?.data?.let { arrayOf(it) }
        }
    }
}
