/*
 * Serves agent requests by opening a new Unix-domain socket connection to socketPath for each one.
 * call frames one message, sends it, reads back one length-prefixed reply and returns it as an
 * in-memory stream. requestIdentities and sign then read the reply's first byte as its type before
 * parsing the rest with the same length-prefixed string format used to write.
 */
package example

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel

/** The thin client's side of agent forwarding: hands each request on to the agent listening on [socketPath]. */
class ThinClientSshAgent(private val socketPath: String) : SshAgentConnection {
  private fun call(type: SSH_AGENT_COMMAND, body: DataOutputStream.() -> Unit): DataInputStream {
    // The message is built in memory first so its length is known before sending. The command type
    // is its first byte.
    val message = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(type.value.toInt()); body() } }.toByteArray()
    SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
      channel.connect(UnixDomainSocketAddress.of(socketPath))
      // A 4-byte big-endian length goes ahead of the message, and flush pushes both out before the
      // reply is read.
      DataOutputStream(Channels.newOutputStream(channel)).apply { writeInt(message.size); write(message); flush() }
      val input = DataInputStream(Channels.newInputStream(channel))
      // Reads the reply's length and then that many bytes. Because the bytes are copied before use
      // closes the channel, the returned stream outlives the connection.
      return DataInputStream(input.readNBytes(input.readInt()).inputStream())
    }
  }

  /**
   * Strings here are raw byte blobs, each prefixed by a 4-byte length, matching writeString.
   */
  private fun DataInputStream.readString(): ByteArray = readNBytes(readInt())

  private fun DataOutputStream.writeString(bytes: ByteArray) {
    writeInt(bytes.size)
    write(bytes)
  }

  override fun requestIdentities(arg: RequestIdentitiesArg): List<SshKeyIdentity> {
    val answer = call(SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES) {}
    // Any other reply type throws IOException, so callers get no partial list.
    if (answer.readByte() != SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value) throw IOException("The agent refused to list its keys")
    // A count comes first, and each identity is then read as two length-prefixed strings in order.
    return List(answer.readInt()) { SshKeyIdentity(answer.readString(), answer.readString()) }
  }

  override fun sign(arg: SignRequestArg): SignRequestResult {
    val answer = call(SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST) {
      writeString(arg.keyBlob)
      writeString(arg.data)
      writeInt(arg.flags.toInt())
    }
    // Unlike requestIdentities, an unexpected reply type is answered with FailureSignRequestResult
    // rather than an exception.
    return if (answer.readByte() == SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value) SuccessSignRequestResult(answer.readString())
    else FailureSignRequestResult
  }
}
