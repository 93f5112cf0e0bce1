package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import kotlinx.coroutines.CompletableDeferred
import org.cef.browser.CefBrowser
import org.cef.callback.CefQueryCallback

/** A query's callback whose first answer (success, failure or cancellation) is what [await] returns. */
class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
  private val response = CompletableDeferred<RdCefQueryResponse>()

  override fun success(response: String) {
    this.response.complete(RdCefQuerySuccess(response))
  }

  override fun failure(errorCode: Int, errorMessage: String) {
    response.complete(RdCefQueryFailure(errorCode, errorMessage))
  }

  fun cancel(message: String) {
    response.completeExceptionally(OurCancellationException(message))
  }

  suspend fun await(): RdCefQueryResponse = response.await()
}

/** A query cancelled by the router; not a coroutine cancellation, so the query ends with a failure. */
class OurCancellationException(message: String) : Exception(message)
