// Stand-in for the IDE's text attributes (the host is not available here).
package com.intellij.openapi.editor.markup

import java.awt.Color

data class TextAttributes(val foregroundColor: Color?, val fontType: Int = 0)
