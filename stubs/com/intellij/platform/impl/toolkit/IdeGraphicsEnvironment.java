// Stand-in for the IDE toolkit's graphics environment (the host is not available here): the local screens.
package com.intellij.platform.impl.toolkit;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public final class IdeGraphicsEnvironment {
  private static final IdeGraphicsEnvironment INSTANCE = new IdeGraphicsEnvironment();

  public static IdeGraphicsEnvironment getInstance() {
    return INSTANCE;
  }

  /** The configuration of the screen that holds the centre of [bounds], or of the default screen. */
  public GraphicsConfiguration findGraphicsConfigurationFor(Rectangle bounds) {
    GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
    for (GraphicsDevice device : environment.getScreenDevices()) {
      GraphicsConfiguration configuration = device.getDefaultConfiguration();
      if (configuration.getBounds().contains(bounds.getCenterX(), bounds.getCenterY())) return configuration;
    }
    return environment.getDefaultScreenDevice().getDefaultConfiguration();
  }
}
