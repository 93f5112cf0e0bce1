// Stand-in for the rd UI icon conversion (the real library is not available here): an icon goes by its description.
package com.jetbrains.rd.ui.icons

import com.jetbrains.rd.ide.model.IconModel
import javax.swing.Icon
import javax.swing.ImageIcon

fun Icon.toModel() = IconModel((this as? ImageIcon)?.description ?: "${iconWidth}x$iconHeight")
