/*
 * Combo box offering two PHP debuggers. Each item is a pair of a localized label and a debugger
 * id: the label is shown, and the id is what callers set and read.
 */
package com.jetbrains.php.ui;

import com.intellij.ide.ui.ListCellRendererWrapper;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.CollectionComboBoxModel;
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
    setRenderer(new ListCellRendererWrapper<Pair<String, String>>(getRenderer()) {
      @Override
      public void customize(final JList list, final Pair<String, String> item, final int index, final boolean selected,
                            final boolean hasFocus) {
        if (null != item) {
          setText(item.getFirst());
        }
      }
    });
    // XDebug starts selected, and the preferred width is fixed at 150 pixels.
    setModel(new CollectionComboBoxModel(ContainerUtil.list(xdebugItem, zendDebuggerItem), xdebugItem));
    setPreferredSize(new Dimension(150, getPreferredSize().height));
  }

  public void setSelectedDebuggerId(@NotNull String selectedDebuggerId) {
    // Any id other than the XDebug one, unknown ids included, selects the Zend Debugger.
    if ("php.debugger.XDebug".equals(selectedDebuggerId)) {
      this.setSelectedItem(xdebugItem);
    }
    else {
      this.setSelectedItem(zendDebuggerItem);
    }
  }

  public String getSelectedDebuggerId() {
    final Object selectedItem = getSelectedItem();
    // With no selection it falls back to the XDebug id. Otherwise it returns the pair's second
    // part, e.g. "php.debugger.ZendDebugger" for the Zend item.
    if (null == selectedItem) {
      return xdebugItem.getSecond();
    }
    else {
      return ((Pair<String, String>)selectedItem).getSecond();
    }
  }
}
