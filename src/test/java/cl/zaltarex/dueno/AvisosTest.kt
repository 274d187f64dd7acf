package cl.zaltarex.dueno

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvisosTest {

    private val servicio = Robolectric.buildService(ServicioAvisos::class.java).create().get()

    @Test
    fun unPushSeMuestraYSuToqueAbreSuUrl() {
        val url = "https://www.panel.example/pedidos/7"
        servicio.onMessageReceived(RemoteMessage.Builder("dueno@fcm.googleapis.com")
            .addData("title", "Pedido nuevo").addData("body", "Pedido #7 por retirar").addData("url", url).build())
        val avisos = servicio.getSystemService(NotificationManager::class.java)!!
        val aviso = shadowOf(avisos).allNotifications.single()
        assertEquals(listOf(Avisos.CANAL, R.drawable.ic_aviso, 0xFF6A1B9A.toInt(), Notification.FLAG_AUTO_CANCEL,
                            "Pedido nuevo", "Pedido #7 por retirar"),
                     listOf(avisos.getNotificationChannel(aviso.channelId).id, aviso.smallIcon.resId, aviso.color,
                            aviso.flags and Notification.FLAG_AUTO_CANCEL,
                            shadowOf(aviso).contentTitle, shadowOf(aviso).contentText))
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
            assertEquals(if (url == subdominio) url else MainActivity.INICIO, shadowOf(control.get().web).lastLoadedUrl)
        }
    }

    @Test
    fun elTokenNuevoSeGuardaYLaPaginaLoRecibe() {
        servicio.onNewToken("token-7")
        assertEquals("token-7", puente(abrir()).tokenPush())
    }
}
