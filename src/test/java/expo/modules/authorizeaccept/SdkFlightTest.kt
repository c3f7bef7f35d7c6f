/*
 * Checks that SdkFlight admits one holder: a second acquire fails until release frees the slot.
 */
package expo.modules.authorizeaccept

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SdkFlightTest {
  @Test
  fun admitsOneCallAtATime() {
    assertTrue(SdkFlight.acquire())
    assertFalse(SdkFlight.acquire())
    SdkFlight.release()
    assertTrue(SdkFlight.acquire())
    SdkFlight.release()
  }
}
