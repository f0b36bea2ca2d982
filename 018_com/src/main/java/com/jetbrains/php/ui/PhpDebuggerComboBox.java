/*
 * Offers a choice between the two PHP debuggers, each held as a pair of a display label and a
 * debugger id. The renderer shows only the label, while callers set and read the selection by id.
 * setSelectedDebuggerId maps any id other than the XDebug one to the Zend item, and
 * getSelectedDebuggerId falls back to the XDebug id when nothing is selected.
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

  /**
   * The first element is the localized label shown in the list; the second is the id string that
   * setSelectedDebuggerId compares against.
   */
  final Pair<String,String> xdebugItem = Pair.create(PhpBundle.message("debug.xdebug"),"php.debugger.XDebug");
  final Pair<String,String> zendDebuggerItem = Pair.create(PhpBundle.message("debug.zend.debugger"),"php.debugger.ZendDebugger");

  public PhpDebuggerComboBox() {
    setRenderer(new ListCellRendererWrapper<Pair<String, String>>() {
      @Override
      public void customize(JList list, Pair<String, String> value, int index, boolean selected, boolean hasFocus) {
        if (value!=null)
          setText(value.getFirst());
      }
    });
    setModel(new CollectionComboBoxModel(ContainerUtil.list(xdebugItem,zendDebuggerItem),xdebugItem));
    // Keeps the height the look and feel computes but fixes the width at 150 pixels.
    setPreferredSize(new Dimension(150, getPreferredSize().height));
  }

  public void setSelectedDebuggerId(@NotNull String debuggerId) {
    if ("php.debugger.XDebug".equals(debuggerId)) {
      setSelectedItem(xdebugItem);
    } else {
      setSelectedItem(zendDebuggerItem);
    }
  }

  public String getSelectedDebuggerId() {
    final Object item = getSelectedItem();

    if (item == null) return xdebugItem.getSecond();
    return ((Pair<String, String>)item).getSecond();
  }
}
