// Stand-in for the remote-dev platform's connection session over a socket (not available here). Where the real
// wire protocol runs, this one speaks plain lines: the host sends its info, the client answers with one line
// "SESSION_KEY [TOKEN]", the host sends back the connection result, and an accepted client stays connected until
// it closes the socket.
package com.jetbrains.rd.platform.codeWithMe.session.connection

import com.jetbrains.codeWithMe.model.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectedStatus
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionWire
import com.jetbrains.rd.platform.codeWithMe.connection.DisconnectedStatus
import com.jetbrains.rd.platform.codeWithMe.connection.WireDescriptor
import com.jetbrains.rd.platform.codeWithMe.connection.WireSettings
import com.jetbrains.rd.platform.codeWithMe.session.connection.handshake.HandshakeConfig
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.IOException
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import kotlin.concurrent.thread

class Handshake(val sessionKey: String, val token: ConnectionToken?)

interface ConnectionSession {
  val wire: ConnectionWire
  val clientAddress: String

  /** Runs the handshake; null when the client named no session that the host accepts (it is told so). */
  fun handshake(): Handshake?

  /** Tells the client the result; an accepted client is served until it disconnects, any other is closed. */
  fun start(result: ConnectionResult)
}

class SocketChannelTransport(val definition: LifetimeDefinition, val sessionId: String, val channel: SocketChannel) {
  private val reader = Channels.newInputStream(channel).bufferedReader()
  private val writer = Channels.newOutputStream(channel).bufferedWriter()

  init {
    definition.onTermination { channel.close() }
  }

  fun readLine(): String? = try { reader.readLine() } catch (_: IOException) { null }

  fun writeLine(line: String) {
    try {
      writer.write(line + "\n")
      writer.flush()
    }
    catch (_: IOException) {
    }
  }
}

class SocketConnectionSession(
  val lifetime: Lifetime,
  private val definition: LifetimeDefinition,
  val sessionId: String,
  private val config: HandshakeConfig,
  val isServer: Boolean,
  private val transport: SocketChannelTransport,
) : ConnectionSession {
  override val wire = ConnectionWire(sessionId, WireDescriptor(WireSettings(isConfirmationRequired = true)))
  override val clientAddress: String = transport.channel.remoteAddress.toString()

  override fun handshake(): Handshake? {
    val info = config.hostInfo()
    transport.writeLine("HOST ${info.hostName} PROJECT ${info.projectName}")
    val words = transport.readLine()?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
    val key = words.firstOrNull()
    if (key == null || (config.validateSession && !config.validator.isSessionAccepted(key))) {
      transport.writeLine("UNKNOWN_SESSION")
      definition.terminate()
      return null
    }
    return Handshake(key, words.getOrNull(1)?.let(::ConnectionToken))
  }

  override fun start(result: ConnectionResult) {
    transport.writeLine(result.name)
    if (result != ConnectionResult.ACCEPTED) {
      definition.terminate()
      return
    }
    wire.status?.set(ConnectedStatus)
    thread(isDaemon = true, name = "connection $sessionId") {
      while (transport.readLine() != null) {
        // the protocol's traffic would run here
      }
      wire.status?.set(DisconnectedStatus)
      definition.terminate()
    }
  }
}
