package com.jetbrains.rdserver.ui.converters

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import java.awt.Component
import javax.swing.JComboBox

/** Turns one kind of Swing component into the control that the client draws. */
interface RdConverter<in C : Component> {
  fun convert(component: C, trackOptions: TrackOptions, lifetime: Lifetime): BeControl
}

/** Where a component is converted; some parts (borders, sizes) are converted only in some places. */
enum class BeConversionContext { DEFAULT, LUX, POPUP, TREE_GRID, SCROLL_PANE }

/**
 * How a conversion stays in step: [modelChangeTrack] applies the client's changes to the component,
 * [componentChangeTrack] sends the component's changes to the client.
 */
class TrackOptions(
  val session: ClientAppSession,
  val modelChangeTrack: Boolean = true,
  val componentChangeTrack: Boolean = modelChangeTrack,
  val context: BeConversionContext = BeConversionContext.DEFAULT,
  val beforeModelChange: (() -> Unit)? = null,
  val afterModelChange: (() -> Unit)? = null,
  val modelChangeComponentProvider: (() -> Component?)? = null,
)

/** The converters by component class; a component takes the one registered for its nearest class. */
object RdConverters {
  private val converters = HashMap<Class<*>, RdConverter<*>>()

  init {
    register(JComboBox::class.java, JComboBoxConverter<Any?>())
    register(NewItemSimplePopupPanel::class.java, NewItemSimplePopupPanelConverter())
  }

  /** [converter] takes components of [type]. */
  fun register(type: Class<out Component>, converter: RdConverter<*>) {
    converters[type] = converter
  }

  @Suppress("UNCHECKED_CAST")
  fun find(component: Component): RdConverter<Component> =
    generateSequence<Class<*>>(component.javaClass) { it.superclass }.firstNotNullOfOrNull { converters[it] } as RdConverter<Component>?
      ?: PlainComponentConverter
}

/** The client's control for this component, kept in step while [lifetime] lives as [trackOptions] say. */
fun Component.toBeModel(trackOptions: TrackOptions, lifetime: Lifetime): BeControl =
  RdConverters.find(this).convert(this, trackOptions, lifetime).also { ConverterStorage.getInstance(trackOptions.session).storeComponent(this, it, lifetime) }
