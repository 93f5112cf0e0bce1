// Stand-in for the IDE's folder locations (the host is not available here): the log folder is the setting
// `rdserver.logPath` (or RDSERVER_LOGPATH), else `rdserver-logs` in the temp folder.
package com.intellij.openapi.application

import java.io.File

object PathManager {
  @JvmStatic
  fun getLogPath(): String = System.getProperty("rdserver.logPath") ?: System.getenv("RDSERVER_LOGPATH")
    ?: File(System.getProperty("java.io.tmpdir"), "rdserver-logs").path
}
