// Stand-in for the IDE's modality states (the host is not available here): one state for all UI work.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState();

  public static ModalityState any() {
    return ANY;
  }

  public static ModalityState current() {
    return ANY;
  }

  public static ModalityState defaultModalityState() {
    return ANY;
  }
}
