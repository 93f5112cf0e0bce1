// Stand-in for the IDE's client identity (the host is not available here): the client whose request the
// current thread serves; the host's own work runs as localId.
package com.intellij.codeWithMe

import kotlinx.coroutines.asContextElement

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")

    @PublishedApi
    internal val currentId: ThreadLocal<ClientId> = ThreadLocal.withInitial { localId }

    val current: ClientId get() = currentId.get()

    /** A coroutine context that keeps the current client. */
    fun coroutineContext(): kotlin.coroutines.CoroutineContext = current.asContextElement()

    inline fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = swap(clientId ?: localId)
      try {
        return action()
      }
      finally {
        swap(previous)
      }
    }

    @PublishedApi
    internal fun swap(clientId: ClientId): ClientId = currentId.get().also { currentId.set(clientId) }
  }
}

/** A coroutine context under which the coroutine's threads serve this client. */
fun ClientId.asContextElement(): kotlin.coroutines.CoroutineContext = ClientId.currentId.asContextElement(this)
