/*
 * Exposes an Expo module that reports availability, lets JavaScript take and drop secure-screen
 * leases on the current activity window, and registers a view with credential props and
 * tokenization events. setSecureScreen runs on the main queue and counts leases on one window at a
 * time, and OnDestroy posts the remaining releases to that window.
 */
package expo.modules.authorizeaccept

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import android.view.Window

class AuthorizeAcceptModule : Module() {
  // Window holding the secure-screen leases taken through setSecureScreen and how many
  // are outstanding, so they can be released when the module is destroyed.
  private var externalLease: Window? = null
  private var externalCount = 0

  override fun definition() = ModuleDefinition {
    Name("AuthorizeAccept")

    AsyncFunction("isAvailable") { true }

    AsyncFunction("setSecureScreen") { enabled: Boolean ->
      if (enabled) {
        // Without a current activity, the call resolves false and takes no lease.
        val window = appContext.currentActivity?.window ?: return@AsyncFunction false
        // A window change first releases every lease counted on the old window, so two enables on
        // A and then one on B leave a count of 1 on B.
        if (externalLease != window) {
          externalLease?.let { old -> repeat(externalCount) { SecureScreen.release(old) } }
          externalLease = window
          externalCount = 0
        }
        SecureScreen.acquire(window)
        externalCount++
      } else {
        // Extra disables do nothing once the count is zero, so it never goes negative.
        if (externalCount > 0) {
          externalLease?.let { SecureScreen.release(it) }
          externalCount--
        }
        if (externalCount == 0) externalLease = null
      }
      true
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      val window = externalLease
      val count = externalCount
      externalLease = null
      externalCount = 0
      if (window != null) {
        // Release on the window's UI thread, where the leases were acquired.
        window.decorView.post {
          repeat(count) { SecureScreen.release(window) }
        }
      }
    }

    View(AuthorizeAcceptView::class) {
      UseCSSProps()
      Events("onTokenized", "onError", "onCleared")
      Prop("apiLoginId") { view: AuthorizeAcceptView, value: String -> view.apiLoginId = value }
      Prop("clientKey") { view: AuthorizeAcceptView, value: String -> view.clientKey = value }
      Prop("requestId") { view: AuthorizeAcceptView, value: String -> view.requestId = value }
      OnViewDidUpdateProps { it.acceptProps() }
      OnViewDestroys { it.dispose() }
    }
  }
}
