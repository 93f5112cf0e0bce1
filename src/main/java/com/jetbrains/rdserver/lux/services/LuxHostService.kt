package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter
import com.jetbrains.rdserver.lux.util.directTransferWindows
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** A client's remote-window connection: the windows bound to it send it their painting while [lifetime] lives. */
class LuxHostConnection(val session: ClientAppSession?, val lifetime: Lifetime) {
  /** Binds [adapter]'s window to this client for [lifetime]: its painting goes to [model]. */
  fun bindAdapter(lifetime: LifetimeDefinition, adapter: LuxComponentAdapter, model: LxPanel): LuxGraphicsAdapter {
    lifetime.bracketIfAlive({ directTransferWindows += adapter.window }) { directTransferWindows -= adapter.window }
    return LuxGraphicsAdapter(this, adapter, model)
  }

  override fun toString() = "LuxHostConnection(${session?.clientId})"
}

/** The backend's remote windows by id, and the clients' connections they can be bound to. */
class LuxHostService {
  private val nextId = AtomicInteger()
  private val adapters = ConcurrentHashMap<Int, LuxComponentAdapter>()
  private val connections = CopyOnWriteArrayList<LuxHostConnection>()

  /** A new id for [adapter], kept while [lifetime] lives. */
  fun register(lifetime: LifetimeDefinition, adapter: LuxComponentAdapter): Int {
    val id = nextId.incrementAndGet()
    lifetime.bracketIfAlive({ adapters[id] = adapter }) { adapters.remove(id) }
    return id
  }

  /** A client's connection while [lifetime] lives. */
  fun connect(session: ClientAppSession, lifetime: Lifetime): LuxHostConnection =
    LuxHostConnection(session, lifetime).also { connection ->
      lifetime.bracketIfAlive({ connections += connection }) { connections -= connection }
    }

  /** Binds [adapter] to the connection of the client that the current thread serves, or to a controller's. */
  fun bindIfPossible(adapter: LuxComponentAdapter) {
    val connection = connections.firstOrNull { it.session?.clientId == ClientId.current }
                     ?: connections.firstOrNull { it.session?.isController == true } ?: return
    adapter.bindTo(connection)
  }

  companion object {
    private val instance = LuxHostService()

    fun getInstance() = instance
  }
}
