/*
 * Tests SecureScreen directly on a Robolectric activity, both its counted FLAG_SECURE on a window
 * and its flag on a view root's own window parameters.
 */
package expo.modules.authorizeaccept

import android.app.Activity
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureScreenTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  @Test
  fun windowFlagIsCountedAndAFlagSetBeforeStays() {
    val window = activity.window
    SecureScreen.acquire(window)
    SecureScreen.acquire(window)
    SecureScreen.release(window)
    assertTrue(isSecure(window))
    SecureScreen.release(window)
    assertFalse(isSecure(window))
    // A flag the window had before any acquire survives the matching release, so release clears
    // only a flag the count itself added.
    window.addFlags(FLAG_SECURE)
    SecureScreen.acquire(window)
    SecureScreen.release(window)
    assertTrue(isSecure(window))
  }

  @Test
  fun surfaceIsSecuredOnlyOnAnAttachedWindowRoot() {
    val root = activity.window.decorView
    assertTrue(SecureScreen.acquireSurface(root))
    assertTrue(isSecure(root))
    SecureScreen.releaseSurface(root)
    assertFalse(isSecure(root))
    // A plain View has no window layout params, and a View given them but never added to a window
    // is not a root, so both are refused.
    assertFalse(SecureScreen.acquireSurface(View(activity)))
    assertFalse(SecureScreen.acquireSurface(View(activity).apply { layoutParams = WindowManager.LayoutParams() }))
  }
}
