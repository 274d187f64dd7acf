package cl.zaltarex.dueno

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

object Avisos {

    const val CANAL = "avisos"

    // canal de los avisos push, con el sonido timbre (solo existe desde API 26)
    fun crearCanal(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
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
}
