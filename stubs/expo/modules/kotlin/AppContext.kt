// Stand-in for the Expo host (expo-modules-core): the context the host hands a module and its views.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View

class AppContext(var currentActivity: Activity? = null, var reactContext: Context? = null) {
  /** Where the host receives every view event: the view, the event's name and its payload. */
  var onViewEvent: (View, String, Map<String, Any?>) -> Unit = { _, _, _ -> }
}
