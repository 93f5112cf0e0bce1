/*
 * Tests backend port forwarding in three parts: the manager that creates, lists and removes
 * forwarded ports, the validator that rejects ports that are out of range or clash, and the
 * filters that pick ports by direction, by counterpart and by the viewing client. The helpers
 * build each kind of port through ForwardedPortImpl.create. A global or per-client direct port
 * targets a backend port. A reversed port targets a client port and has a backend counterpart. The
 * last kind is a URL exposure. Manager calls go through onEdt because the manager rejects them on
 * other threads, as the end of the first test shows.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientPortAttributes
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class PortForwardingTest {
  /**
   * Runs action with invokeAndWait and rethrows its exception on the calling thread; runCatching
   * keeps the exception out of the InvocationTargetException that invokeAndWait would throw, so
   * assertThrows sees its real type.
   */
  private fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  private fun global(port: Int) = ForwardedPortImpl.create(port, emptySet(), PortConfiguration.TcpForwarding(PortForwardingType.GLOBAL), PortPresentation())
  /**
   * For direct, client is the client-side counterpart; for reversed, the first argument is the
   * client-side target and backend is the backend-side counterpart.
   */
  private fun direct(port: Int, client: Int) = ForwardedPortImpl.create(port, emptySet(), PerClientTcpForwardingConfigurationImpl(PerClientPortAttributes(client)), PortPresentation())
  private fun reversed(client: Int, backend: Int) = ForwardedPortImpl.create(client, emptySet(), PerClientTcpReversedForwardingConfigurationImpl(PerClientPortAttributes(backend)), PortPresentation())
  private fun exposed(port: Int) = ForwardedPortImpl.create(port, emptySet(), PortConfiguration.UrlExposure("http://localhost:$port"), PortPresentation())

  @Test
  fun `manager forwards, lists and removes ports`() {
    val manager = BackendPortForwardingManager()
    // Forwarding must be enabled first; once it is disabled the manager throws, as the end of this
    // test checks.
    manager.portForwardingEnabled.value = true
    val port = (onEdt { manager.forwardPort(8080, setOf("web")) } as PortForwardingResult.Success).port
    // 8080 is already taken by the first port, even though the tags differ.
    assertInstanceOf(PortForwardingResult.PortAlreadyForwarded::class.java, onEdt { manager.forwardPort(8080, emptySet()) })
    // 70000 is above the valid port range, so no URL is exposed.
    assertInstanceOf(PortForwardingResult.PortOutOfValidRange::class.java, onEdt { manager.exposeUrl(70000, "http://x", emptySet()) })
    assertInstanceOf(PortForwardingResult.Success::class.java, onEdt { manager.reversePortFromClient(5000, 5001, setOf("db")) })
    // Lookup by tag and lookup by the deprecated target number both find the one port forwarded on
    // 8080.
    assertEquals(listOf(port), onEdt { manager.getPorts("web") })
    @Suppress("DEPRECATION")
    assertEquals(listOf(port), onEdt { manager.getPorts(8080) })
    // Removal returns true once and invalidates the port; removing the same port again returns
    // false.
    assertTrue(onEdt { manager.removePort(port) })
    assertFalse((port as ForwardedPortImpl).valid)
    assertFalse(onEdt { manager.removePort(port) })
    // Only the reversed port remains, listed by its client-side target 5000.
    assertEquals(listOf(5000), onEdt { manager.getPorts().map { it.targetPortNumber } })

    // Called off the event thread while forwarding is enabled, this throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { manager.forwardPort(8081, emptySet()) }
    manager.portForwardingEnabled.value = false
    // With forwarding disabled the call fails even on the event thread, now with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { onEdt { manager.forwardPort(8081, emptySet()) } }
  }

  /**
   * Gives the simple name of the result class the validator returns, or null when it accepts the
   * port.
   */
  private fun validate(existing: List<ForwardedPort>, port: ForwardedPort) =
    ForwardedPortValidator.validatePort(existing, port)?.javaClass?.simpleName

  @Test
  fun `validator checks the range and the side each kind of port takes`() {
    val existing = listOf(global(8080), reversed(3000, 4000))
    assertEquals("PortOutOfValidRange", validate(existing, global(0)))
    // 0 and 65536 fall outside the range for a global port and a URL exposure alike, yet a URL
    // exposure on 8080 does not clash with the global port there.
    assertEquals("PortOutOfValidRange", validate(existing, exposed(65536)))
    assertNull(validate(existing, exposed(8080)))
    // the backend side: a direct port's target, a reversed port's counterpart
    assertEquals("PortAlreadyForwarded", validate(existing, direct(8080, 1)))
    // 4000 is the backend counterpart of reversed(3000, 4000).
    assertEquals("PortAlreadyForwarded", validate(existing, global(4000)))
    // 3000 is used only on the client side, so a backend port 3000 is free.
    assertNull(validate(existing, global(3000)))
    // the client side: a reversed port's target, a direct port's counterpart
    assertEquals("PortAlreadyForwarded", validate(existing, reversed(3000, 9)))
    // direct(7000, 7001) holds client port 7001 as its counterpart.
    assertEquals("PortAlreadyForwarded", validate(listOf(direct(7000, 7001)), reversed(7001, 9)))
    // 8080 is taken only on the backend, so a client port 8080 is free.
    assertNull(validate(existing, reversed(8080, 9)))
    // A configuration subclass the validator does not handle makes it throw IllegalStateException.
    assertThrows(IllegalStateException::class.java) {
      ForwardedPortValidator.validatePort(existing, ForwardedPortImpl.create(1, emptySet(), object : PortConfiguration() {}, PortPresentation()))
    }
  }

  @Test
  fun `filter picks ports by direction and number, and a guest sees only global direct ports`() {
    val ports: List<ForwardedPort> = listOf(global(8080), direct(3000, 3001), reversed(5000, 5001), exposed(9000), global(8081))
    with(ForwardedPortsFilter) {
      // Direct ports include both global and per-client ones and keep list order; the URL exposure
      // belongs to neither direction.
      assertEquals(listOf(8080, 3000, 8081), ports.filterPortsByDirection(PortDirectionType.DIRECT).map { it.targetPortNumber })
      assertEquals(listOf(5000), ports.filterPortsByDirection(PortDirectionType.REVERSED).map { it.targetPortNumber })
      assertEquals(listOf(3000), ports.filterForwardedPortsByCounterpartPortNumber(PortDirectionType.DIRECT, 3001).map { it.targetPortNumber })
      // Backend port 5001 is the reversed port's counterpart, so that port is returned.
      assertEquals(listOf(5000), ports.filterBackendForwardedPorts(5001).map { it.targetPortNumber })
      // The client side covers a direct port's counterpart (3001) and a reversed port's target
      // (5000).
      assertEquals(listOf(3000), ports.filterFrontendForwardedPorts(3001).map { it.targetPortNumber })
      assertEquals(listOf(5000), ports.filterFrontendForwardedPorts(5000).map { it.targetPortNumber })

      // The guest is not a controller and is registered with the sessions manager before the
      // filters run under its ClientId.
      val guest = ClientAppSession(ClientId("guest"), "Guest", isController = false)
      ClientSessionsManager.register(guest)
      ClientId.withClientId(guest.clientId) {
        // The guest sees only the global direct ports; the per-client direct port and the reversed
        // port are hidden, so backend port 3000 and the reverse list come back empty.
        assertEquals(listOf(8080, 8081), ports.filterDirectForwardedPorts().map { it.targetPortNumber })
        assertEquals(listOf(8081), ports.filterBackendForwardedPorts(8081).map { it.targetPortNumber })
        assertEquals(emptyList<ForwardedPort>(), ports.filterBackendForwardedPorts(3000))
        assertEquals(emptyList<ForwardedPort>(), ports.filterReverseForwardedPorts())
      }
    }
  }
}
