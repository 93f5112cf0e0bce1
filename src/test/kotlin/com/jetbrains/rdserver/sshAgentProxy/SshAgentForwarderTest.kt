/*
 * Runs a real ssh-agent in a temporary directory and loads a new key into it. It then checks that
 * SshAgentForwarder serves that agent to command-line ssh tools through its own socket, ipcKey,
 * until its lifetime ends. run executes a tool in the directory, with SSH_AUTH_SOCK pointing at
 * one of the two sockets, and requires a zero exit code. The second test checks that start fails
 * with IOException for a socket path in a directory that does not exist.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import example.ThinClientSshAgent
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class SshAgentForwarderTest {
  private fun run(dir: Path, authSock: String?, vararg command: String): String {
    val process = ProcessBuilder(*command).directory(dir.toFile()).redirectErrorStream(true)
      .apply { authSock?.let { environment()["SSH_AUTH_SOCK"] = it } }.start()
    // Output is read to the end before waitFor, so the child never blocks on a full pipe; stderr
    // is merged in and shown if the exit code is not zero.
    val output = process.inputStream.bufferedReader().readText()
    assertEquals(0, process.waitFor(), output)
    return output
  }

  @Test
  fun `forwarder serves the client's agent to local ssh tools`(@TempDir dir: Path) {
    val agentSock = dir.resolve("agent.sock").toString()
    // -D keeps the agent in the foreground, so destroy in finally stops it.
    val agent = ProcessBuilder("ssh-agent", "-D", "-a", agentSock).redirectErrorStream(true).start()
    val lifetime = LifetimeDefinition()
    try {
      // Waits until the agent has created its socket.
      while (!Files.exists(Path.of(agentSock))) Thread.sleep(20)
      run(dir, null, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "test-key", "-f", "key")
      run(dir, agentSock, "ssh-add", "key")
      // The forwarder reaches the real agent through ThinClientSshAgent; with no path given, it
      // picks its own socket, exposed as ipcKey.
      val forwarder = SshAgentForwarder(lifetime, ThinClientSshAgent(agentSock), null)
      runBlocking { forwarder.start() }

      assertEquals(Files.readString(dir.resolve("key.pub")).trim(), run(dir, forwarder.ipcKey, "ssh-add", "-L").trim())
      Files.writeString(dir.resolve("data"), "hello")
      run(dir, forwarder.ipcKey, "ssh-keygen", "-Y", "sign", "-f", "key.pub", "-n", "file", "data")
      // The check uses only the signature and the public key, with no agent involved.
      run(dir, null, "sh", "-c", "ssh-keygen -Y check-novalidate -n file -f key.pub -s data.sig < data")

      val local = ThinClientSshAgent(forwarder.ipcKey)
      val blob = local.requestIdentities(RequestIdentitiesArg(null)).single().keyBlob
      // A key blob with its last byte changed matches no held key, so signing fails.
      assertSame(FailureSignRequestResult, local.sign(SignRequestArg(blob.copyOf().also { it[it.size - 1]++ }, byteArrayOf(1), 0u, null)))

      lifetime.terminate()
      forwarder.waitFor(5000)
      assertFalse(forwarder.isAlive)
      // Ending the lifetime stops the forwarder and deletes its socket file.
      assertFalse(Files.exists(Path.of(forwarder.ipcKey)))
    }
    finally {
      lifetime.terminate()
      agent.destroy()
    }
  }

  @Test
  fun `start fails when the agent socket cannot be opened`(@TempDir dir: Path) {
    val forwarder = SshAgentForwarder(LifetimeDefinition(), ThinClientSshAgent("unused"), dir.resolve("missing/agent.sock").toString())
    assertThrows(IOException::class.java) { runBlocking { withTimeout(10_000) { forwarder.start() } } }
  }
}
