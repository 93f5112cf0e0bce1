// Stand-in for the IDE's colour scheme (the host is not available here): one global scheme of named keys.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

data class TextAttributesKey(val externalName: String) {
  companion object {
    @JvmStatic
    fun createTextAttributesKey(name: String) = TextAttributesKey(name)
  }
}

object CodeInsightColors {
  @JvmField val HYPERLINK_ATTRIBUTES = TextAttributesKey("HYPERLINK_ATTRIBUTES")
  @JvmField val FOLLOWED_HYPERLINK_ATTRIBUTES = TextAttributesKey("FOLLOWED_HYPERLINK_ATTRIBUTES")
}

class EditorColorsScheme {
  private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()

  val attributeKeys: Collection<TextAttributesKey> get() = attributes.keys

  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key]

  fun setAttributes(key: TextAttributesKey, value: TextAttributes) {
    attributes[key] = value
  }
}

class EditorColorsManager private constructor() {
  /**
   * These colours are fixed here, while the IDE's global scheme takes hyperlink colours from the
   * user's current colour scheme and holds many more keys.
   */
  val globalScheme = EditorColorsScheme().apply {
    setAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES, TextAttributes(Color.BLUE))
    setAttributes(CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES, TextAttributes(Color.MAGENTA))
  }

  companion object {
    private val instance = EditorColorsManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
