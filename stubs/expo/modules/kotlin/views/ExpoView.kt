// Stand-in for the Expo host (expo-modules-core): the view base class and a module's view definition.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** This host always lays views out with Android's own layout pass. */
  open val shouldUseAndroidLayout = false
}

class ViewDefinition<T : View>(
  private val type: KClass<T>,
  val events: List<String>,
  private val props: Map<String, (T, Any?) -> Unit>,
  private val onUpdate: (T) -> Unit,
  private val onDestroy: (T) -> Unit,
) {
  fun create(context: Context, appContext: AppContext): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) = props.getValue(name)(type.java.cast(view), value)

  fun didUpdateProps(view: View) = onUpdate(type.java.cast(view))

  fun destroy(view: View) = onDestroy(type.java.cast(view))
}

class ViewDefinitionBuilder<T : View>(private val type: KClass<T>) {
  private var events = emptyList<String>()
  private val props = HashMap<String, (T, Any?) -> Unit>()
  private var onUpdate: (T) -> Unit = {}
  private var onDestroy: (T) -> Unit = {}

  fun Events(vararg names: String) { events = names.toList() }

  /**
   * Expo converts each prop value to the declared type, while this stub casts unchecked, so with P
   * erased a wrongly typed value fails only inside the body.
   */
  @Suppress("UNCHECKED_CAST")
  fun <P> Prop(name: String, body: (T, P) -> Unit) { props[name] = { view, value -> body(view, value as P) } }

  fun OnViewDidUpdateProps(body: (T) -> Unit) { onUpdate = body }

  fun OnViewDestroys(body: (T) -> Unit) { onDestroy = body }

  fun build() = ViewDefinition(type, events, props, onUpdate, onDestroy)
}
