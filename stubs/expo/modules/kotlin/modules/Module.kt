// Stand-in for the Expo host (expo-modules-core): a module, its definition and the builder behind it.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

abstract class Module {
  /** Set by the host before it uses the module. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val onDestroy: () -> Unit,
  val view: ViewDefinition<*>?,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, AsyncFunctionComponent>()
  private var onDestroy: () -> Unit = {}
  private var view: ViewDefinition<*>? = null

  fun Name(name: String) { this.name = name }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(AsyncFunctionComponent(name) { body() })

  /** A member extension, so that a lambda with no declared parameter picks the member above. */
  @Suppress("UNCHECKED_CAST")
  fun <R, P0> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> R) =
    add(AsyncFunctionComponent(name) { args -> body(args.single() as P0) })

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun <T : View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(type).apply(block).build()
  }

  private fun add(function: AsyncFunctionComponent) = function.also { functions[it.name] = it }

  fun build() = ModuleDefinitionData(name, functions, onDestroy, view)
}
