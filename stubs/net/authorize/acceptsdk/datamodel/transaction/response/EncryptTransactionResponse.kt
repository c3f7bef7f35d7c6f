// Stand-in for the Authorize.Net Accept SDK: the answers to an encryption request.
package net.authorize.acceptsdk.datamodel.transaction.response

class EncryptTransactionResponse internal constructor(private val descriptor: String, private val value: String) {
  fun getDataDescriptor() = descriptor

  fun getDataValue() = value
}

class ErrorTransactionResponse internal constructor()
