package expo.modules.authorizeaccept

import java.lang.ref.WeakReference

import net.authorize.acceptsdk.datamodel.transaction.callbacks.EncryptTransactionCallback
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse
import net.authorize.acceptsdk.datamodel.transaction.response.ErrorTransactionResponse

/**
 * Routes Accept encryption results back to the view.
 *
 * Every result is posted onto the view. The view is held weakly; a result
 * for a view that has been collected is dropped.
 */
internal class SdkCallback(
  private val view: WeakReference<AuthorizeAcceptView>,
  private val id: String,
  private val generation: Long,
) : EncryptTransactionCallback {

  override fun onEncryptionFinished(response: EncryptTransactionResponse) {
    // Frees the admission lock on every outcome, even when the view is gone, so the next
    // encryption can start.
    SdkFlight.release()
    // Read the fields before posting.
    val dataDescriptor = response.dataDescriptor
    val dataValue = response.dataValue
    // The id and generation travel with the result so the view can tell which request it answers.
    view.get()?.let { target -> target.post { target.token(id, generation, dataDescriptor, dataValue) } }
  }

  override fun onErrorReceived(response: ErrorTransactionResponse) {
    SdkFlight.release()
    // The SDK's error details are not forwarded; only a generic reason is reported.
    view.get()?.let { target -> target.post { target.fail(id, generation, "validation") } }
  }
}
