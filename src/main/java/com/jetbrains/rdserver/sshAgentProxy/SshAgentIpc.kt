package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** A local endpoint that programs reach as their SSH agent; [key] is what they find it by (SSH_AUTH_SOCK). */
interface SshAgentIpc {
  val key: String
  val isOpen: Boolean

  /** Who made the connection that was accepted last. */
  val requesterProcessInfo: RequesterProcessInfo?

  @Throws(IOException::class)
  fun open()

  /** Waits for the next program to connect; throws a ClosedChannelException once the endpoint is closed. */
  @Throws(IOException::class)
  fun accept(): Streams

  @Throws(IOException::class)
  fun close()

  /** Removes what the endpoint left behind. */
  fun cleanup()

  interface Streams : Closeable {
    val inputStream: InputStream
    val outputStream: OutputStream
  }
}

interface SshAgentIpcFactory {
  fun exists(key: String): Boolean
  fun generateKey(): String
  fun create(key: String): SshAgentIpc
}
