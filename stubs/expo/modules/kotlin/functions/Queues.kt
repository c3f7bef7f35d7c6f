// Stand-in for the Expo host (expo-modules-core): where an async function runs, and the function itself.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture

enum class Queues { DEFAULT, MAIN }

class AsyncFunctionComponent(val name: String, private val body: (List<Any?>) -> Any?) {
  private var queue = Queues.DEFAULT

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** Runs the body with [args], on the main looper when its queue is MAIN, else on the calling thread. */
  fun call(vararg args: Any?): CompletableFuture<Any?> {
    val promise = CompletableFuture<Any?>()
    val run = Runnable {
      try { promise.complete(body(args.toList())) } catch (e: Exception) { promise.completeExceptionally(e) }
    }
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
    return promise
  }
}
