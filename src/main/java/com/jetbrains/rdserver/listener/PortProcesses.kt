/*
 * Finds and ends the processes listening on a TCP port by reading Linux /proc: socket inodes come
 * from the tcp tables, then each process's open descriptors are matched against them. Unreadable
 * tables or directories yield empty results.
 */
package com.jetbrains.rdserver.listener

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.name

/** The processes that listen on TCP [port], read from the Linux /proc tables. */
fun findPortProcesses(port: Int): List<Long> {
  val inodes = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { table ->
    val lines = Path.of(table).takeIf(Files::isReadable)?.let(Files::readAllLines).orEmpty()
    // The header row is dropped; the local port is hex after the colon, so "…:176E" matches port
    // 5998, and column 9 gives the socket inode.
    lines.drop(1).map { it.trim().split(Regex("\\s+")) }
      .filter { it.size > 9 && it[3] == "0A" && it[1].substringAfter(':').toInt(16) == port }
      .map { "socket:[${it[9]}]" }
  }.toSet()
  if (inodes.isEmpty()) return emptyList()
  val processes = Files.list(Path.of("/proc")).use { dirs -> dirs.filter { it.name.all(Char::isDigit) }.toList() }
  return processes.filter { process ->
    runCatching {
      // Processes whose fd directory or links cannot be read count as not matching.
      Files.list(process.resolve("fd")).use { fds -> fds.anyMatch { runCatching { Files.readSymbolicLink(it).toString() in inodes }.getOrDefault(false) } }
    }.getOrDefault(false)
  }.map { it.name.toLong() }
}

/** Ends process [pid]; null once it has ended, else what went wrong. */
fun closePortProcess(pid: Long): String? {
  val process = ProcessHandle.of(pid).orElse(null) ?: return null
  process.destroy()
  // A polite end comes first, with up to 5 s to exit; a forced end then gets another 5 s.
  if (runCatching { process.onExit().get(5, TimeUnit.SECONDS) }.isSuccess) return null
  process.destroyForcibly()
  return if (runCatching { process.onExit().get(5, TimeUnit.SECONDS) }.isSuccess) null else "process $pid did not end"
}
