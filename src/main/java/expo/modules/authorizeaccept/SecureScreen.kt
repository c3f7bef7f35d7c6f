package expo.modules.authorizeaccept

import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager

import java.util.WeakHashMap

/**
 * Refcounted FLAG_SECURE on android.view.Window and on view roots.
 *
 * The flag is set on the first acquire and cleared on the last release, but
 * only if it was not already set before the first acquire.
 */
object SecureScreen {
  private const val SECURE = WindowManager.LayoutParams.FLAG_SECURE
  /**
   * Weak keys let entries disappear along with their windows.
   */
  private val windows = WeakHashMap<Window, Entry>()

  private data class Entry(var count: Int, val secureBefore: Boolean)

  fun acquire(window: Window) {
    val entry = windows[window]
    if (entry != null) {
      entry.count++
      return
    }
    // Remembered so the last release never clears a flag that was set elsewhere.
    val secureBefore = (window.attributes.flags and SECURE) != 0
    windows[window] = Entry(1, secureBefore)
    window.addFlags(SECURE)
  }

  fun release(window: Window) {
    val entry = windows[window] ?: return
    entry.count--
    if (entry.count == 0) {
      windows.remove(window)
      if (!entry.secureBefore) window.clearFlags(SECURE)
    }
  }

  /**
   * Per-surface variant: FLAG_SECURE set in the view root's own
   * WindowManager.LayoutParams.
   */
  private val surfaces = WeakHashMap<View, Entry>()

  /** @return true if the root carries FLAG_SECURE at return (always true when
   *  the root was already acquired). */
  fun acquireSurface(root: View): Boolean {
    val entry = surfaces[root]
    if (entry != null) {
      entry.count++
      return true
    }
    // Nothing is recorded for non-window params, so a matching releaseSurface does nothing.
    val params = root.layoutParams as? WindowManager.LayoutParams ?: return false
    val secureBefore = (params.flags and SECURE) != 0
    // The entry is stored only after the flag has taken effect.
    if (!setSurface(root, true)) return false
    surfaces[root] = Entry(1, secureBefore)
    return true
  }

  fun releaseSurface(root: View) {
    val entry = surfaces[root] ?: return
    entry.count--
    if (entry.count == 0) {
      surfaces.remove(root)
      if (!entry.secureBefore) setSurface(root, false)
    }
  }

  private fun setSurface(root: View, enabled: Boolean): Boolean {
    // A detached root has no window to update.
    if (!root.isAttachedToWindow) return false
    val current = root.layoutParams as? WindowManager.LayoutParams ?: return false
    // Edits go on a copy, and the root changes only through updateViewLayout.
    val params = WindowManager.LayoutParams().also { it.copyFrom(current) }
    params.flags =
      if (enabled) {
        params.flags or SECURE
      } else {
        params.flags and SECURE.inv()
      }
    return try {
      val wm = root.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      wm.updateViewLayout(root, params)
      true
    } catch (_: RuntimeException) {
      false
    }
  }
}
