/*
 * Calls the module's functions through Host and checks how setSecureScreen counts enable calls on
 * the current activity's window. FLAG_SECURE stays while any enable is unmatched, the call answers
 * false when there is no activity, and onDestroy drops whatever count is left.
 */
package expo.modules.authorizeaccept

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val host = Host()

  @Test
  fun isAvailable() = assertEquals(true, host.call("isAvailable"))

  @Test
  fun secureScreenIsCountedPerCall() {
    assertEquals(true, host.call("setSecureScreen", true))
    host.call("setSecureScreen", true)
    host.call("setSecureScreen", false)
    assertTrue(isSecure(host.activity.window))
    host.call("setSecureScreen", false)
    assertFalse(isSecure(host.activity.window))
    // A disable with no lease held must not leave the count below zero.
    host.call("setSecureScreen", false)
    host.call("setSecureScreen", true)
    host.call("setSecureScreen", false)
    assertFalse(isSecure(host.activity.window))
  }

  @Test
  fun secureScreenNeedsAnActivityAndMovesToANewWindow() {
    host.appContext.currentActivity = null
    assertEquals(false, host.call("setSecureScreen", true))
    host.appContext.currentActivity = host.activity
    host.call("setSecureScreen", true)
    host.call("setSecureScreen", true)
    // There are two enables on the first window, then one on next. A single disable clears next,
    // so the count does not carry over when the window changes, and the old window loses its flag.
    val next = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.appContext.currentActivity = next
    host.call("setSecureScreen", true)
    assertFalse(isSecure(host.activity.window))
    assertTrue(isSecure(next.window))
    host.call("setSecureScreen", false)
    assertFalse(isSecure(next.window))
  }

  @Test
  fun destroyReleasesOutstandingLeases() {
    host.call("setSecureScreen", true)
    host.call("setSecureScreen", true)
    host.definition.onDestroy()
    // The idle lets any work queued on the main looper run before the flag is checked.
    host.idle()
    assertFalse(isSecure(host.activity.window))
  }
}
