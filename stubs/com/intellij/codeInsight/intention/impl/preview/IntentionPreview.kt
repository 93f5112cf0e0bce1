// Stand-in for the IDE's intention previews (the host is not available here): the action computes its own preview.
package com.intellij.codeInsight.intention.impl.preview

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

sealed class IntentionPreviewInfo {
  object EMPTY : IntentionPreviewInfo()

  data class Html(val content: String) : IntentionPreviewInfo()

  data class CustomDiff(val fileName: String, val originalText: String, val modifiedText: String) : IntentionPreviewInfo()
}

class IntentionPreviewComputable(
  private val project: Project,
  private val action: IntentionAction,
  private val file: PsiFile,
  private val editor: Editor,
  @Suppress("unused") private val fixOffset: Int,
) {
  fun call(): IntentionPreviewInfo = action.generatePreview(project, editor, file)
}
