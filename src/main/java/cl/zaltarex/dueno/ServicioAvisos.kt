/*
 * Bridges Firebase messaging into Preferencias and Avisos, with no logic beyond picking each
 * field's source.
 */
package cl.zaltarex.dueno

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// FCM llama aquí: guarda cada token nuevo y muestra cada push que llega
class ServicioAvisos : FirebaseMessagingService() {

    override fun onNewToken(token: String) = Preferencias.guardarToken(this, token)

    override fun onMessageReceived(msg: RemoteMessage) {
        val n = msg.notification
        // Notification fields win over data keys; the url comes only from data.
        Avisos.mostrar(this, n?.title ?: msg.data["title"], n?.body ?: msg.data["body"], msg.data["url"])
    }
}
