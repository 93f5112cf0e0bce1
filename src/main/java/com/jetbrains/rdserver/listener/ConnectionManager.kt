/*
 * Requests for the same session share one acceptor, created on the first accept and dropped by
 * remove. Confirmation checks, in order, the token against the password, then auto-accepted
 * sessions, then the host user's answer. Each accepted session takes a place counted against
 * maxGuests until it is removed.
 */
package com.jetbrains.rdserver.listener

import com.jetbrains.codeWithMe.model.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionWire
import com.jetbrains.rd.platform.codeWithMe.session.connection.handshake.HostInfo
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.connection.ConfirmationResult
import com.jetbrains.rdserver.connection.ConnectionAcceptor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Decides who may connect: the session keys that clients may join, the password, the guest limit and the host
 * user's [confirmation] of each request. It keeps one [ConnectionAcceptor] per session request while it lasts.
 */
class ConnectionManager(
  hostInfo: HostInfo,
  private val confirmation: (ConnectionRequest) -> CompletableFuture<Boolean>,
  private val password: String? = null,
  private val maxGuests: Int = Int.MAX_VALUE,
) {
  private val hostInfoProperty = Property(hostInfo)
  private val sessionKeys = ConcurrentHashMap.newKeySet<String>()
  private val acceptorsBySession = ConcurrentHashMap<String, ConnectionAcceptor>()
  private val autoAccepted = ConcurrentHashMap.newKeySet<String>()
  /**
   * A plain HashSet, guarded by synchronized(admitted) in both admit and remove.
   */
  private val admitted = HashSet<String>()

  val acceptors: Collection<ConnectionAcceptor> get() = acceptorsBySession.values

  fun hostInfo(): IPropertyView<HostInfo> = hostInfoProperty

  fun addSessionKey(sessionKey: String) {
    sessionKeys += sessionKey
  }

  fun isSessionAccepted(sessionKey: String): Boolean = sessionKey in sessionKeys

  /** Offers a client's wire for its session request; without [autoAccept] the host user confirms it. */
  fun accept(wire: ConnectionWire, request: ConnectionRequest, token: ConnectionToken?, autoAccept: Boolean): CompletableFuture<ConnectionResult> {
    // Only the first request's autoAccept decides for the session; later requests reuse the
    // acceptor and their flag is ignored.
    val acceptor = acceptorsBySession.computeIfAbsent(request.sessionId) {
      if (autoAccept) autoAccepted += request.sessionId
      ConnectionAcceptor(this, request, !autoAccept)
    }
    return acceptor.accept(wire, request, token)
  }

  fun askForConfirmationIfNeeded(sessionId: String, request: ConnectionRequest, token: ConnectionToken?,
                                 result: CompletableFuture<ConfirmationResult>) {
    // The password check comes first, so even auto-accepted sessions need the token. A failed or
    // null confirmation counts as declined.
    when {
      password != null && token?.value != password -> result.complete(ConfirmationResult.PASSWORD_REQUIRED)
      sessionId in autoAccepted -> result.complete(admit(sessionId))
      else -> confirmation(request).whenComplete { allowed, _ ->
        result.complete(if (allowed == true) admit(sessionId) else ConfirmationResult.DECLINED)
      }
    }
  }

  private fun admit(sessionId: String): ConfirmationResult = synchronized(admitted) {
    // The limit is checked before adding. With maxGuests 2 and two sessions admitted, a third gets
    // GUEST_LIMIT_REACHED, and so does a re-admission of an already admitted session.
    if (admitted.size >= maxGuests) return ConfirmationResult.GUEST_LIMIT_REACHED
    admitted += sessionId
    ConfirmationResult.ACCEPTED
  }

  fun remove(acceptor: ConnectionAcceptor) {
    // The two-argument remove drops the entry only if it still maps to this acceptor, so a newer
    // acceptor for the same session stays.
    acceptorsBySession.remove(acceptor.sessionId, acceptor)
    autoAccepted -= acceptor.sessionId
    synchronized(admitted) { admitted -= acceptor.sessionId }
  }
}
