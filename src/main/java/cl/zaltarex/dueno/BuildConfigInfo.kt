/*
 * Reads the installed package's versionName, returning an empty string when the manifest has none.
 */
package cl.zaltarex.dueno

import android.content.Context

object BuildConfigInfo {

    // versionName del manifiesto; va en el user agent
    fun version(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
}
