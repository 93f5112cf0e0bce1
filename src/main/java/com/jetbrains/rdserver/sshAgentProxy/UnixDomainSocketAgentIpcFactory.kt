/*
 * Serves an SSH agent endpoint as a Unix domain socket. generateKey makes a private temporary
 * directory and names a socket path inside it, and create wraps that path. open binds a server
 * channel to the path and must come before accept, which hands back each connection as a pair of
 * blocking streams. cleanup then deletes the socket file and its generated directory.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import jdk.net.ExtendedSocketOptions

/** Agent sockets as Unix domain sockets, each in a directory that only this user can enter. */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  override fun generateKey(): String {
    // The owner-only permissions are set as the directory is created, so no other user can reach
    // the socket inside it.
    val directory = Files.createTempDirectory("ssh-agent-", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
    return directory.resolve("agent.sock").toString()
  }

  override fun create(key: String): SshAgentIpc = UnixDomainSocketAgentIpc(key)
}

private class UnixDomainSocketAgentIpc(override val key: String) : SshAgentIpc {
  private var channel: ServerSocketChannel? = null

  /**
   * Before open, or after close, there is no open channel, so this reads false.
   */
  override val isOpen: Boolean get() = channel?.isOpen == true

  @Volatile
  override var requesterProcessInfo: RequesterProcessInfo? = null

  override fun open() {
    channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply { bind(UnixDomainSocketAddress.of(key)) }
  }

  override fun accept(): SshAgentIpc.Streams {
    val accepted = (channel ?: throw java.nio.channels.ClosedChannelException()).accept()
    // The peer's user name comes from the socket's peer credentials; if that lookup fails, the
    // name is null and the accept still succeeds.
    requesterProcessInfo = RequesterProcessInfo(runCatching { accepted.getOption(ExtendedSocketOptions.SO_PEERCRED).user.name }.getOrNull())
    return ChannelStreams(accepted)
  }

  override fun close() {
    channel?.close()
  }

  override fun cleanup() {
    val socket = Path.of(key)
    Files.deleteIfExists(socket)
    // The parent is deleted only when its name has the prefix that generateKey gives, so a key
    // chosen elsewhere leaves its directory in place.
    socket.parent?.takeIf { it.fileName.toString().startsWith("ssh-agent-") }?.let { Files.deleteIfExists(it) }
  }
}

private class ChannelStreams(private val channel: SocketChannel) : SshAgentIpc.Streams {
  override val inputStream: InputStream = Channels.newInputStream(channel)
  override val outputStream: OutputStream = Channels.newOutputStream(channel)

  override fun close() = channel.close()
}
