// Stand-in for the IDE's copy, cut, paste and delete parts (the host is not available here): the providers that a
// data context offers, and the view that new files go to.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import javax.swing.JComponent

interface CopyProvider

interface CutProvider

interface PasteProvider

interface DeleteProvider

interface IdeView {
  val directories: Array<PsiDirectory>
}

/** Offers copy, cut and paste for the elements that [getSelectedElements] gives; carrying them out is the host's part. */
open class CopyPasteDelegator(@Suppress("unused") val project: Project, @Suppress("unused") val component: JComponent) {
  protected open fun getSelectedElements(dataContext: DataContext): Array<out PsiElement> = emptyArray()

  val copyProvider: CopyProvider = object : CopyProvider {}
  val cutProvider: CutProvider = object : CutProvider {}
  val pasteProvider: PasteProvider = object : PasteProvider {}
}
