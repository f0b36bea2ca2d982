// Stand-in for the IDE platform's UserActivityProviderComponent: a component that reports its own changes to a watcher.
package com.intellij.ui;

import javax.swing.event.ChangeListener;

public interface UserActivityProviderComponent {
  void addChangeListener(ChangeListener changeListener);

  void removeChangeListener(ChangeListener changeListener);
}
