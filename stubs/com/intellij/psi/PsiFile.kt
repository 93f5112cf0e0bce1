// Stand-in for the IDE's PSI (the host is not available here): project files and folders, a file with the
// document of its text; the PSI manager keeps one per path.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
}

abstract class PsiFileSystemItem(final override val project: Project, val path: Path) : PsiElement {
  val name: String get() = path.fileName.toString()
  val virtualFile: VirtualFile get() = VirtualFile(path)
  override val containingFile: PsiFile? get() = null
}

class PsiDirectory internal constructor(project: Project, path: Path) : PsiFileSystemItem(project, path) {
  override fun toString() = "PsiDirectory:$name"
}

class PsiFile internal constructor(project: Project, path: Path) : PsiFileSystemItem(project, path) {
  val document: Document = DocumentImpl(Files.readString(path), false)
  override val containingFile get() = this
  val containingDirectory: PsiDirectory? get() = path.parent?.let { PsiManager.getInstance(project).findDirectory(VirtualFile(it)) }

  override fun toString() = "PsiFile:$name"
}

class PsiManager(private val project: Project) {
  private val items = ConcurrentHashMap<Path, PsiFileSystemItem>()

  /** The PSI of a file of the project. */
  fun findFile(path: Path): PsiFile = items.computeIfAbsent(path.toAbsolutePath().normalize()) { PsiFile(project, it) } as PsiFile

  fun findDirectory(file: VirtualFile): PsiDirectory = items.computeIfAbsent(file.path.toAbsolutePath().normalize()) { PsiDirectory(project, it) } as PsiDirectory

  /** The PSI of a document's file, when the document is one. */
  fun findFile(document: Document): PsiFile? = items.values.firstOrNull { (it as? PsiFile)?.document === document } as PsiFile?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
