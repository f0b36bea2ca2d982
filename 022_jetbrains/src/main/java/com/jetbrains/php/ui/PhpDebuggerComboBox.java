/*
 * Combo box with two fixed debugger choices, each a pair of display label and debugger id. The
 * renderer shows only the label, while callers set and read the id. A new box starts with the
 * XDebug entry selected.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.util.Pair;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class PhpDebuggerComboBox extends JComboBox {
  final Pair<String, String> xdebugItem = Pair.create(PhpBundle.message("debug.xdebug"), "php.debugger.XDebug");
  final Pair<String, String> zendDebuggerItem = Pair.create(PhpBundle.message("debug.zend.debugger"), "php.debugger.ZendDebugger");

  public PhpDebuggerComboBox() {
    setRenderer(new ListCellRendererWrapper<Pair<String, String>>() {
      @Override
      public void customize(JList jList, Pair<String, String> value, int i, boolean b, boolean b1) {
        if (value != null) {
          setText(value.first);
        }
      }
    });

    // Both pairs are field instances, so setSelectedItem and getSelectedItem work on these same
    // objects.
    setModel(new CollectionComboBoxModel(ContainerUtil.list(xdebugItem, zendDebuggerItem), xdebugItem));

    // Keeps the default height but fixes the preferred width at 150.
    setPreferredSize(new Dimension(150, getPreferredSize().height));
  }

  public void setSelectedDebuggerId(@NotNull String debuggerId) {
    if ("php.debugger.XDebug".equals(debuggerId)) {
      setSelectedItem(xdebugItem);
    }
    else {
      setSelectedItem(zendDebuggerItem);
    }
  }

  public String getSelectedDebuggerId() {
    final Object selectedItem = getSelectedItem();
    // With no selection, the XDebug id is returned, so the result is never null.
    if (selectedItem == null) {
      return xdebugItem.second;
    }

    return ((Pair<String, String>)selectedItem).second;
  }
}
