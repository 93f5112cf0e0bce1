// Stand-in for the IDE's message dialogs (the host is not available here): the host user's answer comes from
// `answerer`, which the host sets; with nobody to answer, a dialog is cancelled.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.UIManager

object Messages {
  const val OK = 0
  const val CANCEL = 2

  @Volatile
  var answerer: ((title: String, message: String) -> Int)? = null

  fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    answerer?.invoke(title, message) ?: CANCEL

  fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")
}
