// Stand-in for the IDE's archive writer (the host is not available here): a zip file of named entries.
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

sealed class Compressor : Closeable {
  class Zip(file: File) : Compressor() {
    private val out = ZipOutputStream(file.outputStream())

    override fun addFile(entryName: String, content: InputStream) {
      out.putNextEntry(ZipEntry(entryName))
      content.copyTo(out)
      out.closeEntry()
    }

    override fun close() = out.close()
  }

  abstract fun addFile(entryName: String, content: InputStream)

  /** Every file under [directory], named by its path below it after [prefix]. */
  fun addDirectory(prefix: String, directory: File) {
    directory.walkTopDown().filter { it.isFile }.forEach { file ->
      file.inputStream().use { addFile("$prefix/${file.relativeTo(directory).invariantSeparatorsPath}", it) }
    }
  }
}
