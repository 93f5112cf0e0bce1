// Stand-in for the remote-dev platform's AWT-to-Lux conversions (the platform is not available here).
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point

fun Point.toLx() = LxPoint(x, y)

fun Dimension.toLx() = LxSize(width, height)

fun Cursor.toLx() = LxCursor(type)
