/*
 * Builds and posts push notifications. mostrar first makes sure the high-importance channel with
 * the bundled timbre sound exists. It then posts a notification whose tap starts MainActivity with
 * the push url in the "url" extra. Both methods reach NotificationManager through the context and
 * do nothing if it is unavailable.
 */
package cl.zaltarex.dueno

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object Avisos {

    const val CANAL = "avisos"

    // canal de los avisos push, con el sonido timbre (solo existe desde API 26)
    fun crearCanal(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val canal = NotificationChannel(
            CANAL, ctx.getString(R.string.canal_avisos), NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = ctx.getString(R.string.canal_avisos_desc)
            setSound(
                Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${ctx.packageName}/${R.raw.timbre}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            )
        }
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
    }

    // un push: tocarlo abre MainActivity con su url (sin url, la app como está)
    fun mostrar(ctx: Context, titulo: String?, texto: String?, url: String?) {
        // Runs on every push. Creating a channel that already exists keeps the sound and
        // importance it was first created with.
        crearCanal(ctx)
        // The millisecond clock cut to an Int is both the notification id and the PendingIntent
        // request code. Each push therefore gets its own entry and keeps its own url, since extras
        // alone do not make PendingIntents distinct.
        val id = System.currentTimeMillis().toInt()
        val abrir = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("url", url)
        val aviso = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_aviso)
            .setColor(ContextCompat.getColor(ctx, R.color.morado))
            .setContentTitle(titulo)
            .setContentText(texto)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, id, abrir, PendingIntent.FLAG_IMMUTABLE))
            .build()
        ctx.getSystemService(NotificationManager::class.java)?.notify(id, aviso)
    }
}
