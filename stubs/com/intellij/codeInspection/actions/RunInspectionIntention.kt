// Stand-in for the IDE's "run inspection" intention (the host is not available here): offered wherever its caller
// offers it; it runs one inspection's check over the project, which here has no inspections, so it finds nothing.
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class RunInspectionIntention(private val inspectionName: String) : IntentionAction {
  override val text get() = "Run inspection '$inspectionName'"
  override fun isAvailable(project: Project, editor: Editor, file: PsiFile) = true
  override fun invoke(project: Project, editor: Editor, file: PsiFile) = Unit
}
