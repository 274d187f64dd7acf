package cl.zaltarex.dueno

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InicioTest {

    @Test
    fun arrancaConElInicioYLosRecursos() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MainActivity.INICIO, shadowOf(act.web).lastLoadedUrl)
        assertTrue(act.web.settings.userAgentString.endsWith(" AlmacenDueno/1.0"))
        assertEquals(R.style.Tema, act.packageManager.getActivityInfo(act.componentName, 0).themeResource)
        assertEquals("Avisos del almacén", act.getString(R.string.canal_avisos))
        assertEquals("", act.getString(R.string.google_app_id))
        assertTrue(act.resources.openRawResource(R.raw.timbre).use { it.available() } > 0)
    }
}
