/*
 * Diffs two start-ordered highlighter sequences in one merge walk, comparing start, end and
 * attribute keys; also drains an iterator into a list and attaches attribute keys to range
 * highlighters as user data.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>, iterator: THighlighterIterator<TNew>,
): Pair<List<TOld>, List<TNew>> {
  val removed = mutableListOf<TOld>()
  val added = mutableListOf<TNew>()

  while (!old.atEnd() || !iterator.atEnd()) {
    // Items that start before the other side's current item have no counterpart; e.g. with old
    // starts 0,5 and new start 5, old 0 is removed before the two items at 5 are compared.
    while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
      removed.add(old.current)
      old.advance()
    }
    while (!iterator.atEnd() && (old.atEnd() || iterator.start < old.start)) {
      added.add(iterator.current)
      iterator.advance()
    }
    if (old.atEnd() || iterator.atEnd()) continue

    // Check if these are the same item (could still change color)
    if (old.start != iterator.start || old.end != iterator.end ||
        !old.textAttributesKeys.contentEquals(iterator.textAttributesKeys)) {
      removed.add(old.current)
      added.add(iterator.current)
    }
    iterator.advance()
    old.advance()
  }
  assert(old.atEnd() && iterator.atEnd())
  return Pair(removed, added)
}

fun <T> THighlighterIterator<T>.toList(): List<T> {
  val list = mutableListOf<T>()
  try {
    while (!atEnd()) {
      list.add(current)
      advance()
    }
  } finally {
    // Disposes the iterator even when reading throws.
    dispose()
  }
  return list
}

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()
