/*
 * Drives the card form view through the Host fixture and checks, by the events it sends and the
 * state of its five fields, each way a tokenizing request can end: a token, rejected input, a busy
 * SDK slot, a cancel, a timeout, hiding, pausing and destroying. Each test builds a fresh Host
 * whose view is already attached to a resumed activity. A request starts when request() sets the
 * three props and calls didUpdateProps. SdkFlight outlives a test, so every test ends by waiting
 * for the SDK's answer.
 */
package expo.modules.authorizeaccept

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.common.LifecycleState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardFormTest {
  private val host = Host()
  private val view = host.createView() as AuthorizeAcceptView

  /**
   * Waits until the SdkFlight slot a worker thread may still hold is free, so the next test's
   * request is not answered busy.
   */
  @After
  fun leaveTheSdkFree() = host.awaitSdk()

  /**
   * The default number passes the Luhn check.
   */
  private fun typeCard(number: String = "4111 1111 1111 1111", expiry: String = "12/39") =
    host.type(view, number, expiry, "123", "Ada Lovelace", "94105")

  private fun request(id: String, login: String = "login", key: String = "key") =
    host.props(view, "apiLoginId" to login, "clientKey" to key, "requestId" to id)

  private fun fields() = host.fields(view)

  private fun assertLocked() = assertTrue(fields().all { !it.isEnabled && it.text.isEmpty() })

  @Test
  fun formIsLockedUntilProtected() {
    // Created but never attached, this view gets no secure window, so its fields stay disabled.
    // The attached view gets FLAG_SECURE on both the activity window and its own root.
    val detached = host.viewDefinition.create(host.activity, host.appContext) as ViewGroup
    assertEquals(3, detached.childCount)
    assertTrue(host.fields(detached).none { it.isEnabled })
    assertTrue(fields().all { it.isEnabled })
    assertTrue(isSecure(host.activity.window))
    assertTrue(isSecure(view.rootView))
  }

  @Test
  fun tokenizesTheTypedCard() {
    typeCard()
    request("order_1")
    host.awaitSdk()
    val first = host.events[0].second["dataValue"]
    assertEquals(listOf("onTokenized order_1 COMMON.ACCEPT.INAPP.PAYMENT", "onCleared order_1 success"), host.take())
    assertTrue(fields().all { it.isEnabled && it.text.isEmpty() })
    typeCard()
    request("order_2")
    host.awaitSdk()
    // The stub SDK mixes a random nonce into each token, so the same card typed again yields a
    // different dataValue.
    assertNotEquals(first, host.events[0].second["dataValue"])
    assertEquals("onTokenized order_2 COMMON.ACCEPT.INAPP.PAYMENT", host.take()[0])
  }

  @Test
  fun requestIdsMatchThePatternAndStopAfter128() {
    request("a b")
    assertEquals(listOf("onError a b request", "onCleared a b error"), host.take())
    // Setting the same id again starts no new request and sends nothing.
    request("a b")
    assertEquals(emptyList<String>(), host.take())
    (2..128).forEach { request("bad id $it") }
    host.take()
    // "a b" and the 127 ids from 2 to 128 make 128 requests, so order_129 is the 129th and is
    // refused with code request even though it matches the pattern.
    typeCard()
    request("order_129")
    assertEquals(listOf("onError order_129 request", "onCleared order_129 error"), host.take())
  }

  @Test
  fun credentialsExpiryAndCardAreChecked() {
    val cases = listOf(
      Triple("login", { typeCard(); request("r1", login = "x".repeat(26)) }, "configuration"),
      Triple("key", { typeCard(); request("r2", key = " ") }, "configuration"),
      Triple("expiry", { typeCard(expiry = "8/27"); request("r3") }, "expiry"),
      Triple("month", { typeCard(expiry = "13/39"); request("r4") }, "validation"),
      Triple("luhn", { typeCard(number = "4111 1111 1111 1112"); request("r5") }, "validation"),
    )
    // "13/39" fails the stub SDK's month check before any thread starts, while the Luhn failure
    // comes later from its worker thread. The view reports both as validation, and awaitSdk lets
    // the later answer arrive.
    cases.forEachIndexed { i, (case, run, code) ->
      run()
      host.awaitSdk()
      assertEquals(case, listOf("onError r${i + 1} $code", "onCleared r${i + 1} error"), host.take())
      assertTrue(case, fields().all { it.isEnabled && it.text.isEmpty() })
    }
  }

  @Test
  fun busySlotAndHiddenViewAreRejected() {
    // Holding the slot here makes the view's own acquire fail, which gives busy.
    SdkFlight.acquire()
    typeCard()
    request("r1")
    SdkFlight.release()
    assertEquals(listOf("onError r1 busy", "onCleared r1 error"), host.take())
    view.visibility = View.INVISIBLE
    typeCard()
    request("r2")
    // Hiding reports onCleared under the last id set, r1, and a request made while hidden fails as
    // background.
    assertEquals(listOf("onCleared r1 hidden", "onError r2 background", "onCleared r2 error"), host.take())
    assertLocked()
  }

  @Test
  fun malformedTokensAreRejected() {
    // Each request bumps the generation once when it starts and once when it ends: 1, 3, 5.
    val answers = listOf("OTHER" to "QUJDREVGR0hJSktMTU5PUFFSU1RV", "COMMON.ACCEPT.INAPP.PAYMENT" to "QUJD",
      "COMMON.ACCEPT.INAPP.PAYMENT" to "QUJDREVGR0hJSktMTU5PUFFSU1RV!")
    answers.forEachIndexed { i, (descriptor, value) ->
      typeCard()
      request("r$i")
      // With the generation matching, only the token's content decides: a wrong descriptor, a
      // short value and a value with a character outside Base64 each give a token error.
      view.token("r$i", 2L * i + 1, descriptor, value)
      host.awaitSdk()
      assertEquals(listOf("onError r$i token", "onCleared r$i error"), host.take())
    }
  }

  @Test
  fun emptyIdChangedCredentialsOrNewIdCancel() {
    typeCard()
    request("r1")
    request("")
    assertEquals(listOf("onError r1 canceled", "onCleared r1 canceled"), host.take())
    typeCard()
    request("r2")
    request("r2", key = "other")
    assertEquals(listOf("onError r2 canceled", "onCleared r2 canceled"), host.take())
    // The SDK's late answers belong to older generations and are dropped.
    host.awaitSdk()
    assertEquals(emptyList<String>(), host.take())
    typeCard()
    request("r3")
    request("r4")
    // Only the first two events, r3's, are checked, and whatever r4 sends after them is left out.
    assertEquals(listOf("onError r3 canceled", "onCleared r3 canceled"), host.take().take(2))
  }

  @Test
  fun answerWhileNotResumedIsLeftToTheTimeout() {
    typeCard()
    request("r1")
    // Once the context is no longer RESUMED the SDK's answer is not reported, and advancing the
    // main looper 45 seconds fires the request's timeout.
    host.react.lifecycleState = LifecycleState.BEFORE_RESUME
    host.awaitSdk()
    assertEquals(emptyList<String>(), host.take())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
    assertEquals(listOf("onError r1 timeout", "onCleared r1 error"), host.take())
  }

  @Test
  fun pausingClearsAndResumingProtectsAgain() {
    typeCard()
    request("r1")
    host.controller.pause()
    assertEquals(listOf("onError r1 background", "onCleared r1 background"), host.take())
    assertLocked()
    assertFalse(isSecure(host.activity.window))
    // Resuming plus an idle re-secures the window and re-enables the fields.
    host.controller.resume()
    host.idle()
    assertTrue(fields().all { it.isEnabled })
    assertTrue(isSecure(host.activity.window))
  }

  @Test
  fun hidingInterruptsAndDestroyingTheActivityDisposes() {
    typeCard()
    view.visibility = View.GONE
    // With no request made, the requestId in the payload is empty, hence the double space.
    assertEquals(listOf("onCleared  hidden"), host.take())
    assertLocked()
    view.visibility = View.VISIBLE
    host.idle()
    assertTrue(fields().all { it.isEnabled })
    host.controller.pause().stop().destroy()
    host.take()
    // After the activity is destroyed, typed cards and new requests produce no events.
    typeCard()
    request("r1")
    assertEquals(emptyList<String>(), host.take())
  }

  @Test
  fun destroyedViewIsInert() {
    typeCard()
    request("r1")
    host.viewDefinition.destroy(view)
    assertEquals(listOf("onError r1 canceled", "onCleared r1 detached"), host.take())
    assertEquals(listOf("", "", ""), listOf(view.apiLoginId, view.clientKey, view.requestId))
    assertLocked()
    // The destroyed view starts nothing on later props, and its fields stay disabled.
    typeCard()
    request("r2")
    host.idle()
    assertEquals(emptyList<String>(), host.take())
    assertFalse(fields().any { it.isEnabled })
  }
}
