/*
 * Tests how the connection manager accepts client wires. With confirmation on, two wires of one
 * request lead to a single confirmation: the confirming wire is accepted and the plain one
 * declined. The acceptor list then empties once the accepted wire disconnects. The second test
 * covers a host user who declines, a guest limit reached under auto-accept, and a password checked
 * against the connection token.
 */
package com.jetbrains.rdserver.connection

import com.jetbrains.codeWithMe.model.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectedStatus
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionResult
import com.jetbrains.rd.platform.codeWithMe.connection.ConnectionWire
import com.jetbrains.rd.platform.codeWithMe.connection.DisconnectedStatus
import com.jetbrains.rd.platform.codeWithMe.connection.WireDescriptor
import com.jetbrains.rd.platform.codeWithMe.connection.WireSettings
import com.jetbrains.rd.platform.codeWithMe.session.connection.handshake.HostInfo
import com.jetbrains.rdserver.listener.ConnectionManager
import com.jetbrains.rdserver.listener.ConnectionRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class ConnectionAcceptorTest {
  /**
   * Counts the calls to the manager's confirmation callback; it is reset between managers in the
   * second test.
   */
  private var confirmations = 0

  private fun manager(answer: Boolean = true, password: String? = null, maxGuests: Int = 1) =
    ConnectionManager(HostInfo("host", "project"), { confirmations++; CompletableFuture.completedFuture(answer) }, password, maxGuests)

  /**
   * Wires built with confirmation false are the plain ones that the first test expects to be
   * declined.
   */
  private fun wire(id: String, confirmation: Boolean = true) = ConnectionWire(id, WireDescriptor(WireSettings(confirmation)))

  /**
   * Waits at most ten seconds, so a stuck acceptor fails the test with a timeout instead of
   * hanging it.
   */
  private fun CompletableFuture<ConnectionResult>.result() = get(10, TimeUnit.SECONDS)

  private fun ConnectionManager.settled(): Collection<ConnectionAcceptor> {
    // Running an empty task on the Swing thread and waiting for it lets the work already queued
    // there run first, so acceptors is read afterwards.
    SwingUtilities.invokeAndWait { }
    return acceptors
  }

  @Test
  fun `acceptor confirms once, accepts the confirming wire and declines the rest`() {
    val manager = manager()
    val request = ConnectionRequest("s1", "client")
    // This future is checked only after the confirming wire of the same request s1 has been
    // accepted.
    val plain = manager.accept(wire("plain", confirmation = false), request, null, autoAccept = false)
    val confirming = wire("confirming")
    assertEquals(ConnectionResult.ACCEPTED, manager.accept(confirming, request, null, autoAccept = false).result())
    assertEquals(ConnectionResult.DECLINED, plain.result())
    // One confirmation covered both wires of request s1.
    assertEquals(1, confirmations)
    assertEquals(1, manager.settled().size)
    // Moving the accepted wire to connected and then to disconnected removes its acceptor.
    confirming.status!!.set(ConnectedStatus)
    confirming.status.set(DisconnectedStatus)
    assertTrue(manager.settled().isEmpty())
  }

  @Test
  fun `manager answers declined, guest limit and password requests`() {
    val declining = manager(answer = false)
    assertEquals(ConnectionResult.USER_DECLINED, declining.accept(wire("w"), ConnectionRequest("s1", "c"), null, false).result())
    assertTrue(declining.settled().isEmpty())
    confirmations = 0

    val full = manager(maxGuests = 1)
    assertEquals(ConnectionResult.ACCEPTED, full.accept(wire("a"), ConnectionRequest("s1", "c"), null, true).result())
    // A second session beyond maxGuests 1 is refused. With autoAccept no confirmation is asked
    // for, so the count stays 0.
    assertEquals(ConnectionResult.GUEST_LIMIT_REACHED, full.accept(wire("b"), ConnectionRequest("s2", "c"), null, true).result())
    assertEquals(0, confirmations)

    val locked = manager(password = "secret")
    // A token that doesn't match the password gets PASSWORD_REQUIRED; the matching token on a new
    // session is accepted.
    assertEquals(ConnectionResult.PASSWORD_REQUIRED, locked.accept(wire("w"), ConnectionRequest("s1", "c"), ConnectionToken("guess"), true).result())
    assertEquals(ConnectionResult.ACCEPTED, locked.accept(wire("w"), ConnectionRequest("s2", "c"), ConnectionToken("secret"), true).result())
  }
}
