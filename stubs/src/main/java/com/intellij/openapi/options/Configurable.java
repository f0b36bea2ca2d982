// Stand-in for the IDE platform's Configurable: a settings page.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {
  }

  /** The help topic of the page, or null. */
  default String getHelpTopic() {
    return null;
  }

  /** Marks a page that scrolls its content itself. */
  interface NoScroll {
  }

  /** Called when the page closes; drops what createComponent built. */
  default void disposeUIResources() {
  }

  /** The icon of the page in the settings tree; none by default. */
  default javax.swing.Icon getIcon() {
    return null;
  }
}
