/*
 * Stores the latest push token in a private preferences file. The service writes it and the bridge
 * reads it, getting an empty string until a token has arrived.
 */
package cl.zaltarex.dueno

import android.content.Context

object Preferencias {

    private const val ARCHIVO = "dueno"
    private const val TOKEN = "token_push"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    fun guardarToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString(TOKEN, token).apply()
    }

    // la página puede cargar después de que llegó el token
    fun token(ctx: Context): String = prefs(ctx).getString(TOKEN, null) ?: ""
}
