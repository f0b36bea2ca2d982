// Stand-in for the IDE platform's CopyProvider: what Copy does in a component.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

public interface CopyProvider {
  void performCopy(DataContext dataContext);

  boolean isCopyEnabled(DataContext dataContext);

  boolean isCopyVisible(DataContext dataContext);
}
