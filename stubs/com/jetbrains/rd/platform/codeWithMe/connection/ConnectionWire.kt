// Stand-in for the remote-dev platform's connection wires (not available here): one transport attempt of a
// client, with its settings and its status.
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.util.reactive.Property

sealed class ConnectionStatus {
  override fun toString(): String = javaClass.simpleName
}

object ConnectingStatus : ConnectionStatus()

object ConnectedStatus : ConnectionStatus()

object DisconnectedStatus : ConnectionStatus()

enum class ConnectionResult { ACCEPTED, PASSWORD_REQUIRED, DECLINED, USER_DECLINED, GUEST_LIMIT_REACHED }

class WireSettings(val isConfirmationRequired: Boolean)

class WireDescriptor(val settings: WireSettings?)

class ConnectionWire(val id: String, val descriptor: WireDescriptor?) {
  val status: Property<ConnectionStatus>? = Property(ConnectingStatus)
}
