// Stand-in del inicio de sesión de Google, un servicio de afuera que aquí no hay: un proveedor
// de androidx.credentials que da un token para la cuenta fijada. No es parte de la app.
package cl.zaltarex.dueno

import android.app.Activity
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.*
import androidx.credentials.exceptions.*
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import java.util.concurrent.Executor

class ProveedorGoogle(ctx: Context) : CredentialProvider {

    companion object {
        var cuenta: String? = null
        var cancelar = false

        // quita el Credential Manager del sistema y anuncia este proveedor en un servicio del paquete
        fun instalar(act: Activity) {
            Shadow.extract<ShadowContextImpl>(act.baseContext).removeSystemService("credential")
            shadowOf(act.packageManager).getInternalMutablePackageInfo(act.packageName).services =
                arrayOf(ServiceInfo().apply {
                    packageName = act.packageName
                    applicationInfo = act.applicationInfo
                    name = ProveedorGoogle::class.java.name
                    metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
                })
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        // The id token here is just serverClientId and the account joined by a dot, whereas
        // Google's service returns a signed JWT.
        val opcion = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().first()
        val id = cuenta
        executor.execute {
            when {
                cancelar -> callback.onError(GetCredentialCancellationException())
                id == null -> callback.onError(NoCredentialException())
                else -> callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                    .setId(id).setIdToken("${opcion.serverClientId}.$id").build()))
            }
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = throw UnsupportedOperationException()
}
