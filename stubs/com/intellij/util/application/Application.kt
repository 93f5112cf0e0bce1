// Stand-in for the IDE platform's application helpers (the host's are not available here).
package com.intellij.util.application

import com.intellij.openapi.application.ApplicationManager

fun invokeLater(runnable: () -> Unit) = ApplicationManager.getApplication().invokeLater(runnable)
