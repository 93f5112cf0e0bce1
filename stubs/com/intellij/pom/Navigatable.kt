// Stand-in for the IDE's navigation target (the host is not available here).
package com.intellij.pom

interface Navigatable {
  fun navigate(requestFocus: Boolean)
}
