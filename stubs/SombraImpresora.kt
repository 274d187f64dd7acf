// Stand-in: la impresora es un dispositivo que aquí no hay. Sombra de Robolectric de PrintManager
// que guarda cada trabajo que recibe, para que una prueba o una corrida lo vean. No es parte de la app.
package cl.zaltarex.dueno

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class SombraImpresora {

    class Trabajo(val nombre: String, val adaptador: PrintDocumentAdapter?, val atributos: PrintAttributes?)

    val trabajos = mutableListOf<Trabajo>()

    @Implementation
    fun print(nombre: String, adaptador: PrintDocumentAdapter?, atributos: PrintAttributes?): PrintJob? {
        trabajos += Trabajo(nombre, adaptador, atributos)
        /**
         * Unlike PrintManager.print, it never runs the adapter and returns null instead of a
         * PrintJob.
         */
        return null
    }
}
