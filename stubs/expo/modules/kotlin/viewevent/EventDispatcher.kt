// Stand-in for the Expo host (expo-modules-core): a view's event, sent to the host under the property's name.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>) = ViewEvent(property.name, view)
}

class ViewEvent(private val name: String, private val view: ExpoView) {
  operator fun invoke(payload: Map<String, Any?>) = view.appContext.onViewEvent(view, name, payload)
}
