// Stand-in for the remote-dev platform's handshake settings (not available here).
package com.jetbrains.rd.platform.codeWithMe.session.connection.handshake

/** Decides whether a client may join the session it names in the handshake. */
interface SessionValidator {
  fun isSessionAccepted(sessionKey: String): Boolean
}

/** What the host tells a client about itself in the handshake. */
data class HostInfo(val hostName: String, val projectName: String)

class HandshakeConfig(val validateSession: Boolean, val validator: SessionValidator, val hostInfo: () -> HostInfo)
