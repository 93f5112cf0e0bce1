// Stand-in for the IDE platform's application shortcut (the host is not available here).
package com.intellij.util

import com.intellij.openapi.application.ApplicationManager

val application get() = ApplicationManager.getApplication()
