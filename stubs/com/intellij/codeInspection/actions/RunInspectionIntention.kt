// Stand-in for the IDE's "run inspection" intention (the host is not available here): it runs one inspection's
// check over the project, which here has no inspections, so it is never available.
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class RunInspectionIntention(private val inspectionName: String) : IntentionAction {
  override val text get() = "Run inspection '$inspectionName'"
  override fun isAvailable(project: Project, editor: Editor, file: PsiFile) = false
  override fun invoke(project: Project, editor: Editor, file: PsiFile) = Unit
}
