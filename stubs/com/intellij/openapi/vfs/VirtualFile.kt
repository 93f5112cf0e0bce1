// Stand-in for the IDE's virtual files (the host is not available here): a file or folder on disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

data class VirtualFile(val path: Path) {
  val name: String get() = path.fileName.toString()
  val url: String get() = path.toUri().toString()
  val isDirectory: Boolean get() = Files.isDirectory(path)
  val parent: VirtualFile? get() = path.parent?.let(::VirtualFile)
  val children: List<VirtualFile> get() = if (isDirectory) path.listDirectoryEntries().sorted().map(::VirtualFile) else emptyList()
}
