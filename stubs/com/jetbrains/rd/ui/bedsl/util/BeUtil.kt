// Stand-in for the rd UI DSL's scaling helper (the real library is not available here): sizes here are unscaled.
package com.jetbrains.rd.ui.bedsl.util

object BeUtil {
  fun descale(value: Int): Int = value
}
