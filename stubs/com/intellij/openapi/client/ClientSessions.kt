// Stand-in for the IDE's client sessions (the host is not available here): one application session per connected
// client, one project session per project it opens; the host registers them with ClientSessionsManager.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import com.intellij.openapi.application.Application

enum class ClientKind { LOCAL, REMOTE, ALL }

class ClientAppSession(val clientId: ClientId, val name: String, val isController: Boolean) {
  val isLocal: Boolean get() = clientId == ClientId.localId
  val isRemote: Boolean get() = !isLocal
  /** The host's own session owns the IDE. */
  val isOwner: Boolean get() = isLocal
  /** A remote client that does not control the IDE. */
  val isGuest: Boolean get() = isRemote && !isController
  /** Set by the host when the client has gone. */
  @Volatile
  var isDisposed = false
  val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()

  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** The session's instance of a service class, made on first use with the session. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(type: Class<T>): T = services.computeIfAbsent(type) { type.getConstructor(ClientAppSession::class.java).newInstance(this) } as T
}

class ClientProjectSession(val appSession: ClientAppSession, val project: Project) {
  val clientId: ClientId get() = appSession.clientId
  val isController: Boolean get() = appSession.isController

  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** The session's instance of a service class, made on first use with the session. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(type: Class<T>): T = services.computeIfAbsent(type) { type.getConstructor(ClientProjectSession::class.java).newInstance(this) } as T
}

object ClientSessionsManager {
  private val appSessions = CopyOnWriteArrayList(listOf(ClientAppSession(ClientId.localId, "Host", isController = true)))

  fun register(session: ClientAppSession) {
    appSessions += session
  }

  @JvmStatic
  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> = appSessions
    .filter { kind == ClientKind.ALL || it.isRemote == (kind == ClientKind.REMOTE) }
    .flatMap { it.projectSessions }.filter { it.project == project }

  fun allProjectSessions(): List<ClientProjectSession> = appSessions.flatMap { it.projectSessions }

  @JvmStatic
  fun getAppSession(clientId: ClientId): ClientAppSession? = appSessions.firstOrNull { it.clientId == clientId }
}

/** The session of the client that the current thread serves. */
val Application.currentSession: ClientAppSession
  get() = ClientSessionsManager.getAppSession(ClientId.current) ?: ClientSessionsManager.getAppSession(ClientId.localId)!!
