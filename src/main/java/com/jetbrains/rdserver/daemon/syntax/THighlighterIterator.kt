/*
 * Gives a diff one way to walk highlighters of different kinds. SortedHighlighterIterator sorts a
 * collection once by start, then by end, and reads the current item's start, end and keys through
 * the functions it was given.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey

/** Walks highlighters in start order. */
interface THighlighterIterator<T> {
  fun atEnd(): Boolean
  val current: T
  val start: Int
  val end: Int
  val textAttributesKeys: Array<TextAttributesKey>?
  fun advance()
  fun dispose()
}

/** Walks [items] by start, and by end where starts are equal. */
class SortedHighlighterIterator<T>(
  items: Collection<T>,
  private val startOf: (T) -> Int,
  private val endOf: (T) -> Int,
  private val keysOf: (T) -> Array<TextAttributesKey>?,
) : THighlighterIterator<T> {
  /**
   * Sorts a copy once at construction, so later changes to items are not seen; ties keep their
   * input order.
   */
  private val sorted = items.sortedWith(compareBy(startOf, endOf))
  private var index = 0

  override fun atEnd() = index >= sorted.size
  /**
   * Throws IndexOutOfBoundsException once atEnd() is true.
   */
  override val current get() = sorted[index]
  override val start get() = startOf(current)
  override val end get() = endOf(current)
  override val textAttributesKeys get() = keysOf(current)

  override fun advance() {
    index++
  }

  override fun dispose() {}
}
