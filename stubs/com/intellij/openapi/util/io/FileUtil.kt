// Stand-in for the IDE's file helpers (the host is not available here).
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  fun createTempFile(prefix: String, suffix: String, deleteOnExit: Boolean): File =
    File.createTempFile(prefix.padEnd(3, '_'), suffix).also { if (deleteOnExit) it.deleteOnExit() }

  fun sanitizeFileName(name: String): String = name.replace(Regex("[^\\w.-]"), "_")
}
