// Stand-in for the IDE's titled and named borders (the host is not available here).
package com.intellij.ui.border

import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

class IdeaTitledBorder(val title: String, val insideInsets: Insets, val outsideInsets: Insets) : Border by EmptyBorder(insideInsets)

class NamedBorder(val name: String?, private val border: Border) : Border by border
