// Stand-in for the IDE platform's ModalityState: which modal dialogs a UI update may run under.
package com.intellij.openapi.application;

public final class ModalityState {
  public static final ModalityState NON_MODAL = new ModalityState();

  private static final ModalityState ANY = new ModalityState();

  public static ModalityState any() {
    return ANY;
  }

  public static ModalityState nonModal() {
    return NON_MODAL;
  }

  public static ModalityState defaultModalityState() {
    return NON_MODAL;
  }

  public static ModalityState stateForComponent(java.awt.Component component) {
    return NON_MODAL;
  }

  public static ModalityState current() {
    return NON_MODAL;
  }
}
