// Stand-in for the IDE's client sessions (the host is not available here): one application session per connected
// client, one project session per project it opens; the host registers them with ClientSessionsManager.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ClientAppSession(val clientId: ClientId, val name: String, val isController: Boolean) {
  val isLocal: Boolean get() = clientId == ClientId.localId
  val isRemote: Boolean get() = !isLocal
  val projectSessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()
}

class ClientProjectSession(val appSession: ClientAppSession, val project: Project) {
  val clientId: ClientId get() = appSession.clientId
  val isController: Boolean get() = appSession.isController
}

object ClientSessionsManager {
  private val appSessions = CopyOnWriteArrayList<ClientAppSession>()

  fun register(session: ClientAppSession) {
    appSessions += session
  }

  @JvmStatic
  fun getAppSession(clientId: ClientId): ClientAppSession? = appSessions.firstOrNull { it.clientId == clientId }
}
