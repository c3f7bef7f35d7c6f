// Stand-in for the Authorize.Net Accept SDK: the merchant's public client key credentials.
package net.authorize.acceptsdk.datamodel.merchant

class ClientKeyBasedMerchantAuthentication private constructor(val apiLoginId: String, val clientKey: String) {
  companion object {
    fun createMerchantAuthentication(apiLoginId: String, clientKey: String) =
      ClientKeyBasedMerchantAuthentication(apiLoginId, clientKey)
  }
}
