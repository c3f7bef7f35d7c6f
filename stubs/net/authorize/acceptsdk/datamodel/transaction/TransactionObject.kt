// Stand-in for the Authorize.Net Accept SDK: the card data and the transaction that carries it.
package net.authorize.acceptsdk.datamodel.transaction

import net.authorize.acceptsdk.datamodel.merchant.ClientKeyBasedMerchantAuthentication

enum class TransactionType { SDK_TRANSACTION_ENCRYPTION }

class CardData private constructor(
  val cardNumber: String,
  val expirationMonth: String,
  val expirationYear: String,
  val cvvCode: String?,
  val cardHolderName: String?,
  val zipCode: String?,
) {
  class Builder(private val number: String, private val month: String, private val year: String) {
    private var cvv: String? = null
    private var holder: String? = null
    private var zip: String? = null

    fun cvvCode(value: String) = apply { cvv = value }

    fun cardHolderName(value: String) = apply { holder = value }

    fun zipCode(value: String) = apply { zip = value }

    fun build() = CardData(number, month, year, cvv, holder, zip)
  }
}

class TransactionObject private constructor(
  val type: TransactionType,
  val cardData: CardData,
  val merchantAuthentication: ClientKeyBasedMerchantAuthentication,
) {
  class Builder internal constructor(private val type: TransactionType) {
    private var card: CardData? = null
    private var auth: ClientKeyBasedMerchantAuthentication? = null

    fun cardData(value: CardData) = apply { card = value }

    fun merchantAuthentication(value: ClientKeyBasedMerchantAuthentication) = apply { auth = value }

    fun build() = TransactionObject(type, checkNotNull(card), checkNotNull(auth))
  }

  companion object {
    fun createTransactionObject(type: TransactionType) = Builder(type)
  }
}
