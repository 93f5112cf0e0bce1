// Stand-in for the remote-dev platform's incoming connection (not available here).
package com.jetbrains.rd.platform.codeWithMe.session.connection.incoming

import com.jetbrains.codeWithMe.model.ConnectionType
import com.jetbrains.rd.platform.codeWithMe.session.connection.ConnectionSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class IncomingConnection(
  val sessionId: String,
  val type: ConnectionType,
  val factory: (Lifetime, LifetimeDefinition) -> ConnectionSession,
)
