package expo.modules.authorizeaccept

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide admission lock for encryption calls: only one may be in flight
 * at a time. acquire() returns false while another call holds the lock;
 * release() frees it.
 */
internal object SdkFlight {
  private val busy = AtomicBoolean(false)

  /**
   * The check and the claim are one atomic step, so two callers never both get true.
   */
  fun acquire(): Boolean = busy.compareAndSet(false, true)

  fun release() {
    busy.set(false)
  }
}
