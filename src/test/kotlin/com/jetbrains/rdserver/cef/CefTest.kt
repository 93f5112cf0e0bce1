/*
 * Tests the backend's CEF message router and its default resource handler against a stub browser
 * and a stub query handler. The router tests check that a claimed query comes back as success or
 * failure, and that an unclaimed query fails with code -1. They also check that a pending query
 * fails with -1 when the router cancels it or its handler is removed, while a caller's own
 * cancellation throws instead. Each cancelled id is logged in canceled. The resource test serves
 * two paths from a loopback HTTP server and reads each response through a small buffer.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

class CefTest {
  private val browser = object : CefBrowser {
    override fun getIdentifier() = 7
  }
  /**
   * Ids the handler was told to cancel, in order; the second test expects 2, 3 and 4.
   */
  private val canceled = ArrayList<Long>()

  /** Answers "echo X" with X, keeps "wait" pending, leaves the rest. */
  private val handler = object : CefMessageRouterHandler {
    // Returning true claims the query. "wait" is claimed but never answered, so it stays pending
    // until it is cancelled. Returning false lets the router answer that no handler took it.
    override fun onQuery(browser: CefBrowser, frame: CefFrame?, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback) =
      when {
        request.startsWith("echo ") -> true.also { callback.success(request.removePrefix("echo ")) }
        request == "fail" -> true.also { callback.failure(3, "no") }
        else -> request == "wait"
      }

    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame?, queryId: Long) {
      canceled += queryId
    }
  }

  /**
   * A non-persistent query with the given id and request and a null last argument.
   */
  private fun query(id: Long, request: String) = RdCefQuery(id, request, false, null)

  @Test
  fun `router hands a query to the handler that takes it`() = runBlocking {
    val router = BackendCefMessageRouter(null)
    router.addHandler(handler, false)
    assertEquals(RdCefQuerySuccess("hi"), router.handleQuery(browser, query(1, "echo hi")))
    assertEquals(RdCefQueryFailure(3, "no"), router.handleQuery(browser, query(2, "fail")))
  }

  @Test
  fun `router answers no handler, cancellation by the router and cancellation of the caller`() = runBlocking {
    val router = BackendCefMessageRouter(null)
    router.addHandler(handler, true)
    // No handler claims "other", so the router answers with a failure of code -1 and a null
    // message.
    assertEquals(RdCefQueryFailure(-1, null), router.handleQuery(browser, query(1, "other")))

    val pending = async { router.handleQuery(browser, query(2, "wait")) }
    // runBlocking runs on one thread, so yield lets the async query start and reach the handler
    // before it is cancelled; otherwise it would not yet be pending.
    yield()
    // Cancelling the browser's pending queries fails query 2 with -1 and reports id 2 to
    // onQueryCanceled.
    router.cancelPending(browser, null)
    assertEquals(-1, (pending.await() as RdCefQueryFailure).errorCode)

    val removed = async { router.handleQuery(browser, query(3, "wait")) }
    yield()
    // Removing the handler that holds query 3 returns true and fails that query with -1; the
    // handler is added again below for the last case.
    assertTrue(router.removeHandler(handler))
    assertEquals(-1, (removed.await() as RdCefQueryFailure).errorCode)

    router.addHandler(handler, false)
    val abandoned = async { router.handleQuery(browser, query(4, "wait")) }
    yield()
    // This cancels the caller's coroutine, not the router. await then throws
    // CancellationException, yet the handler still gets onQueryCanceled for id 4.
    abandoned.cancel()
    assertThrows(CancellationException::class.java) { runBlocking { abandoned.await() } }
    assertEquals(listOf(2L, 3L, 4L), canceled)
  }

  @Test
  fun `resource handler fetches a page and the body of an error`() {
    // Port 0 lets the system pick a free loopback port; a backlog of 0 means the system default.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
      val (status, body) = if (exchange.requestURI.path == "/page") 200 to "<p>page</p>" else 404 to "missing"
      exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
      // The content length is the string length, which equals the byte count here because both
      // bodies are ASCII.
      exchange.sendResponseHeaders(status, body.length.toLong())
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    server.start()
    try {
      for ((path, expected) in listOf("/page" to "200 text/html <p>page</p>", "/gone" to "404 text/html missing")) {
        val resource = BackendDefaultCefResourceHandler()
        val callback = object : CefCallback {
          var continued = false
          override fun Continue() { continued = true }
          override fun cancel() {}
        }
        // processRequest must accept the request and call Continue on the callback before the
        // headers are read.
        assertTrue(resource.processRequest(CefRequest("http://127.0.0.1:${server.address.port}$path", "GET", emptyMap(), null), callback))
        assertTrue(callback.continued)
        val response = CefResponse()
        resource.getResponseHeaders(response, IntRef(), StringRef())
        val body = ByteArrayOutputStream()
        // A 4-byte buffer forces several readResponse calls: "<p>page</p>" (11 bytes) arrives as
        // 4, 4 and 3 bytes. The loop ends when readResponse returns false.
        val buffer = ByteArray(4)
        val read = IntRef()
        while (resource.readResponse(buffer, buffer.size, read, callback)) body.write(buffer, 0, read.get())
        // The expected strings show that a 404 still yields its status, a mime type without the
        // charset, and its body.
        assertEquals(expected, "${response.status} ${response.mimeType} $body")
      }
    }
    finally {
      server.stop(0)
    }
  }
}
