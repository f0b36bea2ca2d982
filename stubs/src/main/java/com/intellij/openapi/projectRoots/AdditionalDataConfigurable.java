// Stand-in for the IDE platform's AdditionalDataConfigurable: the settings panel for an SDK type's extra data.
package com.intellij.openapi.projectRoots;

import javax.swing.JComponent;

public interface AdditionalDataConfigurable {
  void setSdk(Sdk sdk);

  JComponent createComponent();
}
