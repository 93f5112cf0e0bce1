// Stand-in for the IDE's project (the host is not available here): a named folder.
package com.intellij.openapi.project

import java.nio.file.Path

class Project(val basePath: Path) {
  val name: String get() = basePath.fileName?.toString() ?: basePath.toString()
}
