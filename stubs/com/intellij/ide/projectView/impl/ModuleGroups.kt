// Stand-in for the IDE's module groups and module contexts (the host is not available here).
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

data class ModuleGroup(val groupPath: List<String>) {
  companion object {
    @JvmField
    val ARRAY_DATA_KEY: DataKey<Array<ModuleGroup>> = DataKey.create("moduleGroup.array")
  }
}

/** The module that a project-view value belongs to. */
fun moduleContext(project: Project, value: Any?): Module? = (value as? PsiElement)?.takeIf { it.project == project }?.let(ModuleUtilCore::findModuleForPsiElement)

fun moduleContexts(project: Project, values: Array<Any>): Collection<Module> = values.mapNotNull { moduleContext(project, it) }.distinct()
