package com.jetbrains.rdserver.sshAgentProxy

import java.io.IOException
import java.util.UUID

/** Agent endpoints as Windows named pipes. Serving a pipe needs native calls that the JDK lacks, so create() fails. */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean = false

  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-${UUID.randomUUID()}"

  override fun create(key: String): SshAgentIpc = throw IOException("Named pipe $key: serving named pipes is not supported by this JVM")
}
