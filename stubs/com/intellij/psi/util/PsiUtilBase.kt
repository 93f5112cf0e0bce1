// Stand-in for the IDE's PSI helpers (the host is not available here).
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager

/**
 * Null unless PsiManager already loaded that file by path; the IDE finds any file's PSI.
 */
object PsiUtilBase {
  @JvmStatic
  fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? = PsiManager.getInstance(project).findFile(editor.document)
}

object PsiUtilCore {
  @JvmStatic
  fun findFileSystemItem(project: Project?, file: VirtualFile?): PsiFileSystemItem? {
    if (project == null || file == null) return null
    return if (file.isDirectory) PsiManager.getInstance(project).findDirectory(file) else PsiManager.getInstance(project).findFile(file.path)
  }
}
