// Stand-in for the Authorize.Net Accept SDK: the answers to an encryption request.
package net.authorize.acceptsdk.datamodel.transaction.response

class EncryptTransactionResponse internal constructor(val dataDescriptor: String, val dataValue: String)

class ErrorTransactionResponse internal constructor()
