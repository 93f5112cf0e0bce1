// Stand-in for the IDE's product checks (the host is not available here): the product is the setting `idea.platform.prefix`.
package com.intellij.util

object PlatformUtils {
  private val prefix get() = System.getProperty("idea.platform.prefix").orEmpty()

  @JvmStatic
  fun isCLion() = prefix == "CLion"

  @JvmStatic
  fun isAppCode() = prefix == "AppCode"
}
