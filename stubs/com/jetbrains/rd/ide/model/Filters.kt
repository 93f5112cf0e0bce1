// Stand-in for the generated console-filter models (the real models are not available here).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

enum class FilterKind { StackTrace, Console, All }

data class TextAttributesKeyModel(val externalName: String)

data class HighlighterPropertiesModel(val layer: Int, val greedyToLeft: Boolean, val greedyToRight: Boolean)

sealed class FilterHighlighterModelBase

data class FilterHighlighterModel(val key: TextAttributesKeyModel, val id: Long, val properties: HighlighterPropertiesModel, val start: Int, val end: Int) :
  FilterHighlighterModelBase()

data class FilterHyperlinkModel(val inOccurrenceNavigation: Boolean, val key: TextAttributesKeyModel, val id: Long, val properties: HighlighterPropertiesModel, val start: Int, val end: Int) :
  FilterHighlighterModelBase()

data class ApplyFilterArgs(val text: String, val filterKind: FilterKind)

data class NavigateArgs(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)

class FilterProviderModel {
  val applyFilter = RdCall<ApplyFilterArgs, List<FilterHighlighterModelBase>>()
  val navigate = Signal<NavigateArgs>()
}

val ClientProjectModel.filterProviderModel: FilterProviderModel
  get() = getOrCreateExtension(FilterProviderModel::class.java) { FilterProviderModel() }
