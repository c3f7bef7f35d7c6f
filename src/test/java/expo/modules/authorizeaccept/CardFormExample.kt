package expo.modules.authorizeaccept

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays a JavaScript app's part through the Expo host on a Robolectric activity and prints
 * what the module answers. Inputs come from -D properties; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class CardFormExample {
  private fun input(name: String, default: String) = System.getProperty(name, default)

  @Test
  fun run() {
    val host = Host()
    println("module ${host.definition.name}")
    println("isAvailable -> ${host.call("isAvailable")}")
    println("setSecureScreen(true) -> ${host.call("setSecureScreen", true)}")
    println("window FLAG_SECURE: ${isSecure(host.activity.window)}")
    val view = host.createView()
    host.type(
      view, input("number", "4111 1111 1111 1111"), input("expiry", "12/34"), input("cvv", "123"),
      input("holder", "Ada Lovelace"), input("zip", "94105"),
    )
    host.props(
      view, "apiLoginId" to input("apiLoginId", "sandbox-login"), "clientKey" to input("clientKey", "sandbox-client-key"),
      "requestId" to input("requestId", "order_1"),
    )
    host.awaitSdk()
    host.events.forEach { (name, payload) -> println("$name $payload") }
  }
}
