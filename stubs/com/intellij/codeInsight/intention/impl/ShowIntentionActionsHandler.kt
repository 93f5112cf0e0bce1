// Stand-in for the IDE's Alt+Enter runner (the host is not available here).
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

object ShowIntentionActionsHandler {
  /** Invokes [action] on [file] when it is available there; false when it is not. */
  @JvmStatic
  fun chooseActionAndInvoke(file: PsiFile, editor: Editor, action: IntentionAction, text: String): Boolean {
    if (!action.isAvailable(file.project, editor, file)) return false
    action.invoke(file.project, editor, file)
    return true
  }
}
