// Stand-in for the IDE platform's UiNotifyConnector: calls an Activatable when a component is shown; no component is shown here.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;

import java.awt.Component;

public class UiNotifyConnector implements Disposable {
  public UiNotifyConnector(Component component, Activatable target) {
  }

  @Override
  public void dispose() {
  }

  /** Calls the Activatable only the first time the component is shown. */
  public static class Once extends UiNotifyConnector {
    public Once(Component component, Activatable target) {
      super(component, target);
    }
  }
}
