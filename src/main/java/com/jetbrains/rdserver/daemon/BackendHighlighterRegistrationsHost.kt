package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterPropertiesModel
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

/** How highlighters that the backend registers for the client are drawn by default. */
class BackendHighlighterRegistrationsHost {
  companion object {
    private const val DEFAULT_LAYER = 5000

    /** The default properties for highlighters of [key]: the same for equal keys. */
    fun createDefaultProperties(key: TextAttributesKey) = HighlighterPropertiesModel(DEFAULT_LAYER, greedyToLeft = false, greedyToRight = false)
  }
}

fun TextAttributesKey.toModel() = TextAttributesKeyModel(externalName)
