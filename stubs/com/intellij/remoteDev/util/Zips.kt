// Stand-in for the remote-dev utilities (the platform is not available here): copies a zip's entries into another.
package com.intellij.remoteDev.util

import com.intellij.util.io.Compressor
import java.nio.file.Path
import java.util.zip.ZipFile

fun Compressor.addAllFromZip(zip: Path, prefix: String) = ZipFile(zip.toFile()).use { source ->
  source.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
    source.getInputStream(entry).use { addFile("$prefix/${entry.name}", it) }
  }
}
