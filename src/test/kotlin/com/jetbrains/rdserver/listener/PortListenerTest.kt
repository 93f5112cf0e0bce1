/*
 * Tests the port listener over real loopback sockets, with a manager that accepts every
 * confirmation and knows one session key, demo. A joining client reads the host line, sends a
 * session key and reads the answer. The second test starts a child JVM that holds a port and
 * expects the listener's failed bind to end that process.
 */
package com.jetbrains.rdserver.listener

import com.jetbrains.rd.platform.codeWithMe.session.connection.handshake.HostInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import java.net.BindException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class PortListenerTest {
  /**
   * The only known session key; any other key gets UNKNOWN_SESSION.
   */
  private val manager = ConnectionManager(HostInfo("host", "project"), { CompletableFuture.completedFuture(true) }).apply {
    addSessionKey("demo")
  }

  /**
   * Reads the host line, sends the key and reads one answer. For a key other than demo it reads
   * one more line, which the test expects to be null as the connection closes.
   */
  private fun join(port: Int, line: String): List<String?> = Socket("127.0.0.1", port).use { socket ->
    socket.soTimeout = 10_000
    val reader = socket.getInputStream().bufferedReader()
    val hostInfo = reader.readLine()
    socket.getOutputStream().write("$line\n".toByteArray())
    listOf(hostInfo, reader.readLine(), if (line == "demo") null else reader.readLine())
  }

  @Test
  fun `listener launches a session per connection, searches a range past a busy port, and stops with its lifetime`() {
    val lifetime = LifetimeDefinition()
    // FixedPort(0) binds a free port; the listener returns its loopback address and the chosen
    // port.
    val (address, port) = PortListener().listen(lifetime, manager, port = FixedPort(0), autoAcceptConnection = true)
    assertEquals("127.0.0.1", address.hostAddress)
    assertEquals(listOf("HOST host PROJECT project", "ACCEPTED", null), join(port, "demo"))
    assertEquals(listOf("HOST host PROJECT project", "UNKNOWN_SESSION", null), join(port, "other"))
    // A range search starting at the busy port settles on a higher one.
    assertTrue(PortListener().listen(lifetime, manager, port = RangePort(port)).second > port)
    lifetime.terminate()
    // Once the lifetime ends, nothing listens on the port, so connecting throws.
    assertThrows(IOException::class.java) { Socket("127.0.0.1", port).close() }
  }

  @Test
  fun `a failed bind on Linux ends the process that holds the port`() {
    // Finds a free port by binding and closing at once; the child binds it next.
    val port = ServerSocket(0).use { it.localPort }
    val source = Files.createTempFile("Hold", ".java").also {
      // A single-file Java program that binds the port on loopback, prints ready and sleeps for a
      // minute.
      Files.writeString(it, "class Hold { public static void main(String[] a) throws Exception { " +
        "var s = new java.net.ServerSocket(Integer.parseInt(a[0]), 1, java.net.InetAddress.getLoopbackAddress()); " +
        "System.out.println(\"ready\"); Thread.sleep(60000); } }")
    }
    // Runs the current JVM's launcher on the source file, which Java runs directly from source.
    val holder = ProcessBuilder(ProcessHandle.current().info().command().get(), source.toString(), port.toString()).start()
    try {
      assertEquals("ready", holder.inputStream.bufferedReader().readLine())
      // findPortProcesses must name only the child.
      assertEquals(listOf(holder.pid()), findPortProcesses(port))
      assertThrows(BindException::class.java) { PortListener().listen(LifetimeDefinition(), manager, port = FixedPort(port)) }
      // The child would sleep a full minute, so an exit within ten seconds means the listener
      // ended it.
      assertTrue(holder.waitFor(10, TimeUnit.SECONDS))
    }
    finally {
      // Kills the child if it is still running, then removes the source file.
      holder.destroyForcibly()
      Files.delete(source)
    }
  }
}
