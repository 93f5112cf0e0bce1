// Stand-in for the IDE's modules (the host is not available here): a project is one module over its folder.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

class Module(val project: Project) {
  val name: String get() = project.name

  override fun toString() = "Module:$name"
}

class ModuleGrouper private constructor(project: Project) {
  val allModules: List<Module> = listOf(project.getService(Module::class.java))

  companion object {
    @JvmStatic
    fun instanceFor(project: Project) = ModuleGrouper(project)
  }
}

object ModuleUtilCore {
  /** The module whose folder holds the element's file. */
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val path = (element as? PsiFileSystemItem ?: element.containingFile)?.path ?: return null
    return ModuleGrouper.instanceFor(element.project).allModules.firstOrNull { path.startsWith(it.project.basePath) }
  }
}
