// Stand-in for the IDE's file editor (the host is not available here).
package com.intellij.openapi.fileEditor

interface FileEditor {
  val name: String
}
