// Stand-in for the Authorize.Net Accept SDK's client. It checks the card data as the SDK does before
// sending, then answers from a worker thread; the payment gateway behind the SDK is not rebuilt and no
// network is used: the token is a digest of the card data, the credentials and a random nonce.
package net.authorize.acceptsdk

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.YearMonth
import java.util.Base64
import net.authorize.acceptsdk.datamodel.transaction.TransactionObject
import net.authorize.acceptsdk.datamodel.transaction.callbacks.EncryptTransactionCallback
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse
import net.authorize.acceptsdk.datamodel.transaction.response.ErrorTransactionResponse

class AcceptSDKApiClient private constructor() {
  enum class Environment { SANDBOX }

  @Suppress("UNUSED_PARAMETER")
  class Builder(context: Context?, environment: Environment) {
    /** The stand-in answers at once, well within any timeout. */
    fun connectionTimeout(ms: Int) = this

    fun build() = AcceptSDKApiClient()
  }

  /** False, with no callback, when the card data fails the checks; else true and one answer later. */
  fun getTokenWithRequest(transaction: TransactionObject, callback: EncryptTransactionCallback): Boolean {
    val card = transaction.cardData
    if (!card.cardNumber.matches(Regex("\\d{13,19}")) || !card.expirationMonth.matches(Regex("0[1-9]|1[0-2]")) ||
      !card.expirationYear.matches(Regex("\\d{4}")) || !(card.cvvCode.isNullOrEmpty() || card.cvvCode.matches(Regex("\\d{3,4}")))
    ) return false
    Thread {
      val expiry = YearMonth.of(card.expirationYear.toInt(), card.expirationMonth.toInt())
      if (!luhn(card.cardNumber) || expiry.isBefore(YearMonth.now())) callback.onErrorReceived(ErrorTransactionResponse())
      else callback.onEncryptionFinished(EncryptTransactionResponse("COMMON.ACCEPT.INAPP.PAYMENT", token(transaction)))
    }.apply { isDaemon = true }.start()
    return true
  }

  private fun luhn(number: String) = number.reversed().mapIndexed { i, c ->
    val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
    if (d > 9) d - 9 else d
  }.sum() % 10 == 0

  private fun token(transaction: TransactionObject): String {
    val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val card = transaction.cardData
    val auth = transaction.merchantAuthentication
    val digest = MessageDigest.getInstance("SHA-256").apply {
      update(nonce)
      listOf(card.cardNumber, card.expirationMonth, card.expirationYear, card.cvvCode, card.cardHolderName,
        card.zipCode, auth.apiLoginId, auth.clientKey).forEach { update("${it.orEmpty()}\u0000".toByteArray()) }
    }.digest()
    return Base64.getEncoder().encodeToString(nonce + digest)
  }
}
