// Stand-in for the rd UI DSL's builders (the real library is not available here).
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDecorated
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.rd.util.lifetime.Lifetime

/** A combo box of the presented items; the client's pick (`selectedIndex`) hands the item shown there to [onSelect]. */
fun <T> combobox(lifetime: Lifetime, items: List<T>, selected: T, id: String, onSelect: (T) -> Unit, present: (T) -> BeControl): BeComboBox {
  val itemsByControl = HashMap<BeControl, T>()
  val combo = BeComboBox()
  items.forEach { item -> combo.values.add(present(item).also { itemsByControl[it] = item }) }
  combo.controlId.set(id)
  combo.selectedIndex.set(items.indexOf(selected))
  combo.selectedIndex.change.advise(lifetime) { index ->
    @Suppress("UNCHECKED_CAST")
    combo.values.getOrNull(index)?.let { onSelect(itemsByControl[it] ?: it as T) }
  }
  return combo
}

fun label(text: String): BeControl = BeLabel(false).also { it.text.set(text) }

class VerticalGridBuilder {
  internal val rows = ArrayList<BeControl>()

  fun row(content: () -> BeControl) {
    rows += content()
  }
}

fun verticalGrid(build: VerticalGridBuilder.() -> Unit): BeControl = BeGrid(VerticalGridBuilder().apply(build).rows)

fun BeControl.withBorder(border: BeBorder): BeControl = BeDecorated(this, border)

fun BeControl.withMargin(margin: BeMargin): BeControl = BeDecorated(this, margin)

fun BeControl.withPreferredSize(width: Int, height: Int): BeControl = BeDecorated(this, "preferred ${width}x$height")

fun BeControl.withMaxSize(width: Int, height: Int): BeControl = BeDecorated(this, "max ${width}x$height")

fun BeControl.withMinSize(width: Int, height: Int): BeControl = BeDecorated(this, "min ${width}x$height")

/** A text as the client shows it: trimmed, or null when nothing is left. */
fun getText(text: String): String? = text.trim().ifEmpty { null }
