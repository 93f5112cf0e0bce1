// Stand-in for the IDE's PSI files (the host is not available here): a project file and the document of its text;
// the PSI manager keeps one per path.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class PsiFile internal constructor(val project: Project, val path: Path) {
  val name: String get() = path.fileName.toString()
  val document: Document = DocumentImpl(Files.readString(path), false)

  override fun toString() = "PsiFile:$name"
}

class PsiManager(private val project: Project) {
  private val files = ConcurrentHashMap<Path, PsiFile>()

  /** The PSI of a file of the project. */
  fun findFile(path: Path): PsiFile = files.computeIfAbsent(path.toAbsolutePath().normalize()) { PsiFile(project, it) }

  /** The PSI of a document's file, when the document is one. */
  fun findFile(document: Document): PsiFile? = files.values.firstOrNull { it.document === document }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
