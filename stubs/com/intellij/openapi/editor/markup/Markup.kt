// Stand-in for the IDE's markup (the host is not available here): a model of range highlighters per document or
// editor, which the host's highlighting adds, changes and removes.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RangeHighlighter(val startOffset: Int, val endOffset: Int) : UserDataHolderBase() {
  override fun toString() = "[$startOffset, $endOffset]"
}

class MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighter>()

  val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

  fun addRangeHighlighter(startOffset: Int, endOffset: Int) = RangeHighlighter(startOffset, endOffset).also { highlighters += it }

  fun removeHighlighter(highlighter: RangeHighlighter) {
    highlighters -= highlighter
  }
}

object DocumentMarkupModel {
  private val models = ConcurrentHashMap<Pair<Document, Project>, MarkupModel>()

  /** The markup of [document] in [project]: what the project's highlighting shows in every editor of it. */
  @JvmStatic
  fun forDocument(document: Document, project: Project): MarkupModel = models.computeIfAbsent(document to project) { MarkupModel() }
}
