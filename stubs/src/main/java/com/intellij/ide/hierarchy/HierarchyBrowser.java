// Stand-in for the IDE platform's HierarchyBrowser: the view a hierarchy provider opens.
package com.intellij.ide.hierarchy;

import javax.swing.JComponent;

public interface HierarchyBrowser {
  JComponent getComponent();
}
