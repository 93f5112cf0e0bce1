package com.jetbrains.rdserver.listener

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.ConnectionType
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult
import com.jetbrains.rd.platform.codeWithMe.session.SessionTokenProvider
import com.jetbrains.rd.platform.codeWithMe.session.connection.incoming.IncomingConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await

private val logger = Logger.getInstance(ConnectionManager::class.java)

/**
 * Creates the session of an incoming connection under a child of [lifetime], offers it to [connectionManager]
 * (confirmed by the host unless [autoAccept]) and starts it; a connection that is not accepted is closed.
 */
suspend fun launchSession(
  lifetime: Lifetime,
  protocol: ConnectionType,
  sessionId: String,
  connectionManager: ConnectionManager,
  sessionTokenProvider: SessionTokenProvider,
  autoAccept: Boolean,
  incoming: IncomingConnection,
): ConnectionResult? {
  val session = incoming.factory(lifetime, lifetime.createNested())
  val handshake = session.handshake() ?: return null
  val request = ConnectionRequest(sessionId, session.clientAddress)
  val token = handshake.token ?: sessionTokenProvider.tokenFor(sessionId)
  val result = connectionManager.accept(session.wire, request, token, autoAccept).await()
  logger.info("$protocol session $sessionId of ${request.clientName}: $result")
  session.start(result)
  return result
}
