// Stand-in for the remote-dev platform's rectangle conversion (the platform is not available here).
package com.jetbrains.rd.platform.codeWithMe.toolWindow

import com.jetbrains.rd.ide.model.RectangleModel
import java.awt.Rectangle

fun RectangleModel.fromModel() = Rectangle(x, y, width, height)
