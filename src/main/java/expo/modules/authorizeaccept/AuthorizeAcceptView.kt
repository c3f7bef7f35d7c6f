/*
 * Hosts a five-field card form in an Expo view and exchanges what is typed for a payment token
 * through the Authorize.Net Accept SDK. Props set apiLoginId, clientKey and requestId. acceptProps
 * then starts a request only when the view is visible, its activity is resumed, and protect holds
 * both SecureScreen leases. A request is tracked by activeRequest plus a generation counter, so
 * late callbacks and timeouts from an older generation do nothing. Every outcome clears the fields
 * and emits onTokenized or onError, then onCleared; lifecycle and visibility changes route through
 * interrupt, and dispose ends the view for good.
 */
package expo.modules.authorizeaccept

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

import java.lang.ref.WeakReference

import kotlin.math.ceil
import kotlin.math.max

import net.authorize.acceptsdk.AcceptSDKApiClient
import net.authorize.acceptsdk.datamodel.merchant.ClientKeyBasedMerchantAuthentication
import net.authorize.acceptsdk.datamodel.transaction.CardData
import net.authorize.acceptsdk.datamodel.transaction.TransactionObject
import net.authorize.acceptsdk.datamodel.transaction.TransactionType

internal class AuthorizeAcceptView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext) {
    override val shouldUseAndroidLayout = true
    /**
     * Each finished request emits onCleared after onTokenized or onError. interrupt emits
     * onCleared even when no request is pending.
     */
    val onTokenized by EventDispatcher()
    val onError by EventDispatcher()
    val onCleared by EventDispatcher()

    /**
     * Set from props before acceptProps runs. A new non-empty requestId starts one tokenization,
     * and an empty one cancels any pending request.
     */
    var apiLoginId = ""
    var clientKey = ""
    var requestId = ""

    /**
     * Every requestId ever accepted, so a repeated id is ignored rather than tokenized twice. Once
     * it holds more than 128 entries, each new id is rejected with code request until dispose
     * clears the set.
     */
    private val seenRequests = HashSet<String>()
    private val main = Handler(Looper.getMainLooper())
    private val application = context.applicationContext as Application
    /**
     * Guards against registering the lifecycle callbacks twice.
     */
    private var registered = false
    private var initialized = false
    private var disposed = false
    /**
     * Incremented when a request starts and again in finish. A callback or timeout carrying an
     * older version therefore fails its generation check.
     */
    private var generation = 0L
    /**
     * Non-null while an SDK call is outstanding; protect will not re-enable the fields during that
     * time.
     */
    private var activeRequest: String? = null
    /**
     * Snapshot of the credentials a request started with, so changing either prop mid-flight
     * cancels the request.
     */
    private var activeCredentials: Pair<String, String>? = null
    private var timeout: Runnable? = null
    /**
     * The root view whose surface SecureScreen.acquireSurface accepted; releaseProtection releases
     * it.
     */
    private var surfaceLease: View? = null
    /**
     * The window passed to SecureScreen.acquire. onActivityDestroyed also compares against it.
     */
    internal var windowLease: Window? = null

    /**
     * The 23-character limit leaves room for separators, because acceptProps keeps only digits.
     * Number and zip use a password input variation, but init removes their transformation so
     * their digits stay visible.
     */
    private val number = field("Card number", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 23)
    private val expiry = field("MM/YY", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 5)
    private val cvv = field("CVV", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4)
    private val holder = field(
        "Cardholder name",
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        80
    )
    private val zip = field("ZIP", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 10)
    /**
     * At least 48dp, growing with font scale. At scale 1.0, 16 + 24 = 40, so 48 wins. At scale 2.0
     * the value is 56, giving 56dp.
     */
    private val rowHeight: Int
        get() = dp(ceil(max(48f, 16f * resources.configuration.fontScale + 24f)).toInt())
    private val fields: List<EditText> get() = listOf(number, expiry, cvv, holder, zip)

    /**
     * Rounds to the nearest pixel; for example, 12dp at density 2.625 gives 31.5 + 0.5 = 32px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Each field opts out of autofill and personalized IME learning on API 26+, and of view state
     * saving, text freezing and long-press, so the view neither saves nor restores card text.
     */
    private fun field(hintText: String, type: Int, limit: Int) = EditText(context).apply {
        hint = hintText; contentDescription = hintText; inputType = type; textSize = 14f
        setSingleLine(true); setTextColor(Color.parseColor("#f4f0e4"))
        setHintTextColor(Color.parseColor("#a5ad9b"))
        setPadding(dp(12), 0, dp(12), 0)
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#10130f")); cornerRadius = dp(7).toFloat()
            setStroke(dp(1), Color.parseColor("#33392b"))
        }
        filters = arrayOf(InputFilter.LengthFilter(limit))
        imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        }
        isSaveEnabled = false; isSaveFromParentEnabled = false
        freezesText = false; isLongClickable = false
    }
    /**
     * Places two fields side by side with an 8dp gap after the left one; the holder/zip row uses a
     * 2:1 weight split.
     */
    private fun row(left: View, right: View, leftWeight: Float = 1f, rightWeight: Float = 1f) =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            addView(left, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, leftWeight).apply { rightMargin = dp(8) })
            addView(right, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, rightWeight))
        }

    /**
     * Pausing or stopping the current activity interrupts with reason and code background.
     * Destroying it, or destroying the activity that owns the leased window, disposes the view.
     * Resuming re-runs protect on a later frame.
     */
    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            if (activity == appContext.currentActivity) interrupt("background", "background")
        }
        override fun onActivityStopped(activity: Activity) {
            if (activity == appContext.currentActivity) interrupt("background", "background")
        }
        override fun onActivityDestroyed(activity: Activity) {
            if (activity == appContext.currentActivity || activity.window == windowLease) dispose()
        }
        override fun onActivityResumed(activity: Activity) { if (activity == appContext.currentActivity) post { protect() } }
        override fun onActivityCreated(activity: Activity, state: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    }

    /**
     * Stacks the number field, then expiry with cvv, then holder with zip, each row rowHeight tall
     * with 8dp gaps. The fields start disabled until protect succeeds.
     */
    init {
        orientation = VERTICAL
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        number.transformationMethod = null
        zip.transformationMethod = null
        cvv.transformationMethod = PasswordTransformationMethod.getInstance()
        addView(number, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight))
        addView(row(expiry, cvv), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight).apply { topMargin = dp(8) })
        addView(row(holder, zip, 2f, 1f), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight).apply { topMargin = dp(8) })
        // clearFields, enableFields, interrupt and the visibility hooks all do nothing until this
        // flag is set.
        initialized = true
        enableFields(false)
    }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (disposed) return
        // A disposed view returns above, so it stays inert even if it is attached again.
        if (!registered) { application.registerActivityLifecycleCallbacks(lifecycle); registered = true }
        // Posted so that protect runs after the view has been attached and laid out.
        post { protect() }
    }
    override fun onDetachedFromWindow() {
        // Cancels any request with reason detached and code canceled. A later attach registers the
        // callbacks again unless the view has been disposed.
        interrupt("detached", "canceled"); unregister(); super.onDetachedFromWindow()
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Visibility and the root surface can change with layout, so protection is checked again.
        if (initialized && !disposed && changed) post { protect() }
    }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (!initialized || disposed) return
        // Reason hidden with code background; a return to VISIBLE re-protects on a later frame.
        if (visibility == VISIBLE) post { protect() } else interrupt("hidden", "background")
    }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (!initialized || disposed) return
        // isShown also covers ancestors becoming hidden, which the window check above misses.
        if (isShown) post { protect() } else interrupt("hidden", "background")
    }

    // Card data is never written to or read from saved instance state.
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {}
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {}

    /**
     * All conditions must hold. A missing activity, or a reactContext that is not a ReactContext,
     * makes the lifecycle comparison false. getGlobalVisibleRect returns false when no part of the
     * view is on screen.
     */
    private fun visibleAndResumed(): Boolean {
        val activity = appContext.currentActivity ?: return false
        val reactHost = appContext.reactContext as? ReactContext
        return !disposed && isAttachedToWindow && isShown &&
            windowVisibility == VISIBLE && !activity.isFinishing && !activity.isDestroyed &&
            reactHost?.lifecycleState == LifecycleState.RESUMED &&
            getGlobalVisibleRect(Rect())
    }

    /**
     * Returns true only when the view is visible and both leases are held. A different window
     * first releases the old leases and then acquires the new window. The surface lease follows
     * rootView; if acquireSurface refuses, the fields are disabled.
     */
    fun protect(): Boolean {
        if (!visibleAndResumed()) return false
        val activity = appContext.currentActivity ?: return false
        val window = activity.window ?: return false
        if (windowLease !== window) {
            releaseProtection()
            SecureScreen.acquire(window)
            windowLease = window
        }
        val source = rootView
        if (surfaceLease !== source) {
            surfaceLease?.let { SecureScreen.releaseSurface(it) }
            surfaceLease = null
            if (!SecureScreen.acquireSurface(source)) {
                enableFields(false)
                return false
            }
            surfaceLease = source
        }
        // While a request is in flight, the fields stay locked.
        if (activeRequest == null) enableFields(true)
        return true
    }

    /**
     * Releases the surface before the window and nulls both, so the next protect acquires them
     * afresh.
     */
    private fun releaseProtection() {
        surfaceLease?.let { SecureScreen.releaseSurface(it) }
        surfaceLease = null
        windowLease?.let { SecureScreen.release(it) }
        windowLease = null
    }

    /**
     * Runs after a props update. A changed id or changed credentials cancel the in-flight request
     * first. Deduplication happens before validation, so a rejected id is never retried. Once
     * SdkFlight.acquire succeeds, every early return releases it.
     */
    fun acceptProps() {
        if (disposed) return
        if (requestId.isEmpty()) { if (activeRequest != null) interrupt("canceled", "canceled"); return }
        if (activeRequest != null && (activeCredentials != Pair(apiLoginId, clientKey) || activeRequest != requestId)) interrupt("canceled", "canceled")
        if (!seenRequests.add(requestId)) return
        val id = requestId
        // For example, "order_42" passes, while "a b" fails the pattern and is rejected with code
        // request.
        if (seenRequests.size > 128 || !id.matches(Regex("^[A-Za-z0-9_-]{1,128}$"))) return reject(id, "request")
        if (activeRequest != null || !SdkFlight.acquire()) return reject(id, "busy")
        // Re-checked here because reject only reports, and tokenization must not start while the
        // view is hidden.
        if (!protect() || !visibleAndResumed()) { SdkFlight.release(); return reject(id, "background") }
        if (apiLoginId.isBlank() || apiLoginId.length > 25 || clientKey.isBlank() || clientKey.length > 512) { SdkFlight.release(); return reject(id, "configuration") }
        // "08/27" becomes "0827", giving month "08" and year "2027". "8/27" becomes "827", which
        // is three characters and is rejected as expiry. The month range is not checked here.
        val rawExpiry = expiry.text.toString().trim().replace(" ", "").replace("/", "")
        if (rawExpiry.length != 4 || rawExpiry.any { !it.isDigit() }) { SdkFlight.release(); return reject(id, "expiry") }
        val month = rawExpiry.take(2); val year = "20" + rawExpiry.takeLast(2)
        // State is set before the SDK call so the callback's id and version match. The fields are
        // locked at once.
        activeRequest = id; activeCredentials = apiLoginId to clientKey; val version = ++generation
        enableFields(false)
        try {
            // Only the number is stripped to digits; cvv, holder and zip are passed as typed.
            val value = number.text.toString().filter { it.isDigit() }
            val cardData = CardData.Builder(value, month, year).cvvCode(cvv.text.toString())
                .cardHolderName(holder.text.toString()).zipCode(zip.text.toString()).build()
            val transaction = TransactionObject.createTransactionObject(TransactionType.SDK_TRANSACTION_ENCRYPTION)
                .cardData(cardData).merchantAuthentication(
                    ClientKeyBasedMerchantAuthentication.createMerchantAuthentication(apiLoginId, clientKey)
                ).build()
            // The callback receives a weak reference to this view plus the id and version it must
            // match.
            val callback = SdkCallback(WeakReference(this), id, version)
            // Fires after 45 seconds, but only if the same request and generation are still
            // active.
            timeout = Runnable { if (activeRequest == id && generation == version) fail(id, version, "timeout") }
            main.postDelayed(timeout!!, 45_000)
            val started = AcceptSDKApiClient.Builder(appContext.currentActivity, AcceptSDKApiClient.Environment.SANDBOX)
                .connectionTimeout(15_000).build().getTokenWithRequest(transaction, callback)
            // If the SDK reports that it did not start and the request is still active, the slot
            // is released and the request fails with code validation.
            if (!started && activeRequest == id) { SdkFlight.release(); fail(id, version, "validation") }
        } catch (_: Exception) {
            SdkFlight.release(); fail(id, version, "unavailable")
        } finally {
            // Runs on every path, so typed card data is cleared once the request is handed off or
            // has failed.
            clearFields()
        }
    }

    internal fun token(id: String, version: Long, descriptor: String?, value: String?) {
        // A stale result is dropped. A result that arrives while the view is hidden is also
        // dropped, and its request is left to the timeout or an interrupt.
        if (activeRequest != id || generation != version || !visibleAndResumed()) return
        val dataDescriptor = descriptor.orEmpty(); val dataValue = value.orEmpty()
        // The descriptor must match exactly. The value must be 20 to 8192 characters of the Base64
        // alphabet with at most two '=' padding characters; anything else fails with code token.
        if (dataDescriptor != "COMMON.ACCEPT.INAPP.PAYMENT" || dataValue.length !in 20..8192 || !dataValue.matches(Regex("^[A-Za-z0-9+/]+={0,2}$"))) return fail(id, version, "token")
        // finish runs first, so JavaScript handlers see a view that has already been reset.
        finish()
        onTokenized(mapOf("requestId" to id, "dataDescriptor" to dataDescriptor, "dataValue" to dataValue))
        onCleared(mapOf("requestId" to id, "reason" to "success"))
    }

    internal fun fail(id: String, version: Long, code: String) {
        // Ignores stale ids and versions, so the timeout and an SDK failure cannot both report.
        if (activeRequest != id || generation != version) return
        finish(); error(id, code); onCleared(mapOf("requestId" to id, "reason" to "error"))
    }

    private fun finish() {
        // Bumping the generation invalidates any pending callback. The fields are re-enabled only
        // when the view is visible and both leases are held.
        generation++; timeout?.let(main::removeCallbacks); timeout = null; activeRequest = null
        activeCredentials = null; clearFields(); enableFields(visibleAndResumed() && windowLease != null && surfaceLease != null)
    }

    /**
     * Used for requests that never started, so activeRequest and generation stay untouched.
     * protect re-enables the fields when it can.
     */
    private fun reject(id: String, code: String) {
        clearFields(); protect(); error(id, code); onCleared(mapOf("requestId" to id, "reason" to "error"))
    }

    private fun error(id: String, code: String) {
        // Codes without a case here, such as request, unavailable and token, get the generic
        // message.
        val message = when (code) {
            "busy" -> "Card setup is still finishing. Wait a moment and try again."
            "background" -> "Card entry was cleared. Enter the card details again."
            "configuration" -> "Card setup is unavailable. Refresh payment settings and try again."
            "validation" -> "Check the card details and enter them again."
            "expiry" -> "Enter the expiry as MM/YY and re-enter the card details."
            "timeout" -> "Card setup timed out. Check payment sources before trying again."
            "canceled" -> "Card entry was cleared. Enter the card details again."
            else -> "The card could not be saved. Enter the details and try again."
        }
        onError(mapOf("requestId" to id, "code" to code, "message" to message))
    }
    private fun clearFields() {
        if (!initialized) return
        // Clearing focus keeps the keyboard from staying on an emptied field.
        fields.forEach { it.text?.clear(); it.clearFocus() }
    }
    private fun enableFields(enabled: Boolean) {
        if (!initialized) return
        fields.forEach { it.isEnabled = enabled }
    }

    fun interrupt(reason: String, code: String) {
        // finish may re-enable the fields, so they are disabled again and the leases released.
        // They stay locked until protect succeeds again. onError fires only for a pending request.
        // onCleared always fires, carrying the pending id or else the current requestId.
        if (!initialized) return
        val pending = activeRequest
        finish()
        enableFields(false)
        releaseProtection()
        if (pending != null) error(pending, code)
        onCleared(mapOf("requestId" to (pending ?: requestId), "reason" to reason))
    }
    private fun unregister() {
        if (registered) { application.unregisterActivityLifecycleCallbacks(lifecycle); registered = false }
    }
    /**
     * Idempotent. interrupt runs before the disposed flag is set. Credentials and the request
     * history are wiped, and afterwards onAttachedToWindow and acceptProps return immediately.
     */
    fun dispose() {
        if (disposed) return
        interrupt("detached", "canceled"); disposed = true; unregister(); apiLoginId = ""; clientKey = ""; requestId = ""; seenRequests.clear()
    }
}
