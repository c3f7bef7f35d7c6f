package expo.modules.authorizeaccept

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.EditText
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Whether the window carries FLAG_SECURE. */
fun isSecure(window: Window) = window.attributes.flags and FLAG_SECURE != 0

/** Whether a view root's own window parameters carry FLAG_SECURE. */
fun isSecure(root: View) = (root.layoutParams as WindowManager.LayoutParams).flags and FLAG_SECURE != 0

/**
 * Plays the Expo host's part on a Robolectric activity: loads the module that expo-module.config.json
 * names, calls its functions, creates its view, sets props and records the events the view sends.
 */
class Host {
  val controller = Robolectric.buildActivity(Activity::class.java).setup()
  val activity: Activity = controller.get()
  val react = ReactContext(activity).apply { lifecycleState = LifecycleState.RESUMED }
  val appContext = AppContext(activity, react)
  val module = (Class.forName(
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0)
  ).getDeclaredConstructor().newInstance() as Module).also { it.appContext = appContext }
  val definition = module.definition()
  val viewDefinition = definition.view!!
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  init { appContext.onViewEvent = { _, name, payload -> events += name to payload } }

  fun call(name: String, vararg args: Any?): Any? = definition.functions.getValue(name).call(*args).also { idle() }.get()

  fun createView(): View = viewDefinition.create(activity, appContext).also { activity.setContentView(it); idle() }

  fun props(view: View, vararg props: Pair<String, String>) {
    props.forEach { (name, value) -> viewDefinition.setProp(view, name, value) }
    viewDefinition.didUpdateProps(view)
  }

  /** A field found as an accessibility tool finds it, by its description. */
  fun field(view: View, description: String) =
    ArrayList<View>().also { view.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single() as EditText

  fun fields(view: View) = listOf("Card number", "MM/YY", "CVV", "Cardholder name", "ZIP").map { field(view, it) }

  fun type(view: View, number: String, expiry: String, cvv: String, holder: String, zip: String) =
    fields(view).zip(listOf(number, expiry, cvv, holder, zip)).forEach { (field, text) -> field.setText(text) }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the loopers until the SDK has answered the request in flight, if any. */
  fun awaitSdk() {
    val deadline = System.currentTimeMillis() + 10_000
    while (!SdkFlight.acquire()) {
      check(System.currentTimeMillis() < deadline) { "the SDK did not answer" }
      Thread.sleep(5)
    }
    SdkFlight.release()
    Thread.sleep(20)
    idle()
  }

  /** The events so far as "name requestId code-or-reason-or-descriptor", then forgets them. */
  fun take() = events.map { (name, p) -> "$name ${p["requestId"]} ${p["code"] ?: p["reason"] ?: p["dataDescriptor"]}" }
    .also { events.clear() }
}
