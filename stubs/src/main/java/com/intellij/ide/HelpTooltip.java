// Stand-in for the IDE platform's HelpTooltip: the rich tooltip of a component (none is shown here).
package com.intellij.ide;

import java.awt.Component;

public class HelpTooltip {
  public static void dispose(Component component) {
  }

  public HelpTooltip setTitle(String title) {
    return this;
  }

  public HelpTooltip setDescription(String description) {
    return this;
  }

  public HelpTooltip setLink(String linkText, Runnable linkAction) {
    return this;
  }

  public void installOn(javax.swing.JComponent component) {
  }
}
