package expo.modules.authorizeaccept

import android.app.Activity
import android.view.WindowManager.LayoutParams.FLAG_SECURE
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

  private fun secure(activity: Activity) = activity.window.attributes.flags and FLAG_SECURE != 0

  @Test
  fun isAvailable() = assertEquals(true, host.call("isAvailable"))

  @Test
  fun secureScreenIsCountedPerCall() {
    assertEquals(true, host.call("setSecureScreen", true))
    host.call("setSecureScreen", true)
    host.call("setSecureScreen", false)
    assertTrue(secure(host.activity))
    host.call("setSecureScreen", false)
    assertFalse(secure(host.activity))
    // A disable with no lease held must not leave the count below zero.
    host.call("setSecureScreen", false)
    host.call("setSecureScreen", true)
    host.call("setSecureScreen", false)
    assertFalse(secure(host.activity))
  }

  @Test
  fun secureScreenNeedsAnActivityAndMovesToANewWindow() {
    host.appContext.currentActivity = null
    assertEquals(false, host.call("setSecureScreen", true))
    host.appContext.currentActivity = host.activity
    host.call("setSecureScreen", true)
    host.call("setSecureScreen", true)
    val next = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.appContext.currentActivity = next
    host.call("setSecureScreen", true)
    assertFalse(secure(host.activity))
    assertTrue(secure(next))
    host.call("setSecureScreen", false)
    assertFalse(secure(next))
  }

  @Test
  fun destroyReleasesOutstandingLeases() {
    host.call("setSecureScreen", true)
    host.call("setSecureScreen", true)
    host.definition.onDestroy()
    host.idle()
    assertFalse(secure(host.activity))
  }
}
