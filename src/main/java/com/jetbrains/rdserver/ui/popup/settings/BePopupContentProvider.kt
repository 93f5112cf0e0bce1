package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

/** The content of a backend popup: its Swing component, the client's control for it, and what runs when it closes. */
abstract class BePopupContentProvider(private val content: JComponent) {
  private var runnable: Runnable? = null

  /** Runs once the popup has closed. */
  open val finalRunnable: Runnable? get() = runnable

  fun setFinalRunnable(finalRunnable: Runnable?) {
    runnable = finalRunnable
  }

  /** Adjusts the popup's settings to this kind of content. */
  open fun modifySettings(settings: BePopupSettings) {
  }

  fun getInitialContent(): JComponent = content

  /** The client's control for the content while [lt] lives. */
  open fun getBeContent(lt: Lifetime, settings: BePopupSettings): BeControl =
    content.toBeModel(TrackOptions(settings.session, context = BeConversionContext.POPUP), lt)
}

/** Content that reaches the client as a remote window's pixels (Lux): the client sizes it as the backend says. */
open class BeLuxPopupContentProvider(content: JComponent) : BePopupContentProvider(content) {
  override fun getBeContent(lt: Lifetime, settings: BePopupSettings): BeControl =
    getInitialContent().toBeModel(TrackOptions(settings.session, context = BeConversionContext.LUX), lt)
}

/** A chooser's list, table or tree: when the client closes the popup with OK, the chosen callbacks get the selection. */
class BeListPopupContentProvider<T> private constructor(private val chooser: JComponent) : BePopupContentProvider(chooser) {
  constructor(table: JTable) : this(table as JComponent)
  constructor(list: JList<T>) : this(list as JComponent)
  constructor(tree: JTree) : this(tree as JComponent)

  var itemChosenCallBack: Consumer<in T>? = null
  var itemsChosenCallBack: Consumer<in Set<T>>? = null
  var itemChosenRunnable: Runnable? = null
  /** The filter's namer: the chooser's own, or one over any item. */
  var namerForFiltering: Function<*, String>? = null
  var filterAlwaysVisible = false
  var autoSelectIfEmpty = false
  var shouldScrollToPreselectedValue = false
  var closeOnEnter = true
  var autoselectOnMove = false
  var itemSelectedCallback: Consumer<in T>? = null
  var font: Font? = null
  private var settings: BePopupSettings? = null

  override fun modifySettings(settings: BePopupSettings) {
    this.settings = settings
  }

  override val finalRunnable: Runnable
    get() = Runnable {
      if (settings?.ok == true) choose()
      super.finalRunnable?.run()
    }

  private fun choose() {
    @Suppress("UNCHECKED_CAST")
    val selected = (chooser as? JList<T>)?.selectedValuesList.orEmpty()
    selected.firstOrNull()?.let { itemChosenCallBack?.consume(it) }
    if (selected.isNotEmpty()) itemsChosenCallBack?.consume(selected.toSet())
    itemChosenRunnable?.run()
  }
}
