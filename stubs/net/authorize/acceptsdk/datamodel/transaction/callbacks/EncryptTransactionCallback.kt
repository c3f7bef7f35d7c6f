// Stand-in for the Authorize.Net Accept SDK: how an encryption request is answered.
package net.authorize.acceptsdk.datamodel.transaction.callbacks

import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse
import net.authorize.acceptsdk.datamodel.transaction.response.ErrorTransactionResponse

interface EncryptTransactionCallback {
  fun onEncryptionFinished(response: EncryptTransactionResponse)

  fun onErrorReceived(response: ErrorTransactionResponse)
}
