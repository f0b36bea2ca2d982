// Stand-in for the IDE platform's CheckboxTreeListener: told when a node of a check box tree changes state.
package com.intellij.ui;

import java.util.EventListener;

public interface CheckboxTreeListener extends EventListener {
  default void nodeStateChanged(CheckedTreeNode node) {
  }
}
