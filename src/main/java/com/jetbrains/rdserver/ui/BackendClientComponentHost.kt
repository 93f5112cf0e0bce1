package com.jetbrains.rdserver.ui

import java.awt.Rectangle
import javax.swing.JComponent

/** Lets a backend component stand where the client shows it, so that what it opens appears there. */
class BackendClientComponentHost private constructor() {
  /** Runs [action] while [component] carries the client's screen [bounds] (as the client property [CLIENT_BOUNDS]). */
  fun withScreenBounds(component: JComponent, bounds: Rectangle?, action: () -> Unit) {
    val previous = component.getClientProperty(CLIENT_BOUNDS)
    component.putClientProperty(CLIENT_BOUNDS, bounds)
    try {
      action()
    }
    finally {
      component.putClientProperty(CLIENT_BOUNDS, previous)
    }
  }

  companion object {
    const val CLIENT_BOUNDS = "rdserver.clientScreenBounds"
    private val instance = BackendClientComponentHost()

    fun getInstance() = instance
  }
}
