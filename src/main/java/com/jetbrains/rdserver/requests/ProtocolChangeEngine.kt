package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdChange
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.util.reactive.Signal

/** Sends a client's protocol changes: those made in [produceSingleChange] go as one patch, any other as a patch of its own. */
class ProtocolChangeEngine(@Suppress("UNUSED_PARAMETER") session: ClientAppSession) {
  private val openChange = ThreadLocal<MutableList<RdChange>?>()

  /** The patches sent to the client outside a single change. */
  val patches = Signal<RdPatch>()

  fun send(change: RdChange) {
    openChange.get()?.add(change) ?: patches.fire(RdPatch(change.javaClass.simpleName, listOf(change)))
  }

  /** Runs [block] and returns the changes that it sends as one patch named [name]. */
  fun produceSingleChange(name: String, block: () -> Unit): RdPatch {
    val outer = openChange.get()
    val changes = mutableListOf<RdChange>()
    openChange.set(changes)
    try {
      block()
    }
    finally {
      openChange.set(outer)
    }
    return RdPatch(name, changes)
  }
}

val ClientAppSession.engine: ProtocolChangeEngine get() = getService(ProtocolChangeEngine::class.java)
