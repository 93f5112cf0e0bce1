// Stand-in for the rd framework's calls and tasks (the real framework is not available here): a call hands each
// request to the handler that `set` installed, and its task completes with the handler's result.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

class RdTask<T> {
  val result = CompletableFuture<T>()

  fun set(value: T) {
    result.complete(value)
  }
}

class RdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  val hasHandler: Boolean get() = handler != null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  /** A handler that answers at once. */
  fun set(handler: (TReq) -> TRes) = set { _, request -> RdTask<TRes>().also { it.set(handler(request)) } }

  /** The client's side: starts the call and returns its pending task. */
  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> =
    handler?.invoke(lifetime, request) ?: error("no handler for the call")

  /** The client's side of a suspending call. */
  suspend fun startSuspending(request: TReq): TRes = start(Lifetime.Eternal, request).result.await()
}
