/*
 * Combo box whose choices follow the debuggers loaded in the selected interpreter.
 * updateAvailableItems rebuilds the model only when the set of loaded ids changes, and
 * myLoadedDebuggerIds keeps the last set for that comparison. When nothing is loaded, a single
 * "not installed" placeholder is shown. getSelectedDebuggerId reports that placeholder as null.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.debug.PhpDebugUtil;

import java.awt.Dimension;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMutableDebuggerComboBox extends JComboBox {
  /**
   * Placeholder with an empty id. getSelectedDebuggerId detects it by identity.
   */
  private static final Pair<String, String> emptyItem = Pair.create(PhpBundle.message("debug.not.installed"), "");
  /**
   * One static list is shared by the placeholder models of every instance.
   */
  private static final List<Pair<String, String>> noItems = ContainerUtil.newSmartList(emptyItem);
  private static final Pair<String, String> xdebugItem = Pair.create(PhpBundle.message("debug.xdebug"), "php.debugger.XDebug");
  private static final Pair<String, String> zendDebuggerItem = Pair.create(PhpBundle.message("debug.zend.debugger"), "php.debugger.ZendDebugger");
  private static final Pair<String, String> phpdbgItem = Pair.create(PhpBundle.message("debug.phpdbg"), "php.debugger.Phpdbg");

  /**
   * An empty set stands for the placeholder model being shown.
   */
  private Set<String> myLoadedDebuggerIds = ContainerUtil.newHashSet();

  public PhpMutableDebuggerComboBox() {
    setRenderer(new ListCellRendererWrapper<Pair<String, String>>() {
      @Override
      public void customize(JList jList, Pair<String, String> value, int i, boolean b, boolean b1) {
        if (value != null) {
          setText(value.first);
        }
      }
    });

    setModel(new CollectionComboBoxModel(noItems));

    setPreferredSize(new Dimension(150, getPreferredSize().height));
  }

  public void updateAvailableItems(@Nullable PhpInfo selection, @Nullable String previousSelection) {
    // With no interpreter or no debuggers, the model is replaced only if real items were shown. A
    // box already showing the placeholder is left alone.
    if (selection == null || selection.getDebuggers().isEmpty()) {
      if (!myLoadedDebuggerIds.isEmpty()) {
        myLoadedDebuggerIds.clear();
        setModel(new CollectionComboBoxModel(noItems));
      }
      return;
    }

    final Set<String> loadedDebuggerIds = PhpDebugUtil.getLoadedDebuggerIds(selection);
    // When the loaded set is unchanged, the model and the user's current choice stay as they are,
    // and previousSelection is not used.
    if (!loadedDebuggerIds.equals(myLoadedDebuggerIds)) {
      myLoadedDebuggerIds = loadedDebuggerIds;

      final List<Pair<String, String>> items = ContainerUtil.newSmartList();
      for (String loadedDebuggerId : loadedDebuggerIds) {
        // Items follow the set's iteration order. Each id is expected to be one of the three known
        // ids, and getItemById asserts this.
        items.add(getItemById(loadedDebuggerId));
      }

      // For example, with XDebug and Zend loaded and previousSelection
      // "php.debugger.ZendDebugger", Zend is selected. A null, empty or unloaded previous id
      // selects the first item.
      final Pair<String, String> selectedItem =
        StringUtil.isNotEmpty(previousSelection) && loadedDebuggerIds.contains(previousSelection)
        ? getItemById(previousSelection) : items.get(0);
      setModel(new CollectionComboBoxModel(items, selectedItem));
    }
  }

  @NotNull
  private static Pair<String, String> getItemById(@NotNull final String id) {
    if (StringUtil.equals(xdebugItem.getSecond(), id)) {
      return xdebugItem;
    }
    if (StringUtil.equals(zendDebuggerItem.getSecond(), id)) {
      return zendDebuggerItem;
    }
    if (StringUtil.equals(phpdbgItem.getSecond(), id)) {
      return phpdbgItem;
    }

    assert false;
    return null;
  }

  @Nullable
  public String getSelectedDebuggerId() {
    final Object selectedItem = getSelectedItem();
    // No selection and the placeholder both give null. Otherwise the selected pair's id is
    // returned.
    return selectedItem == null || selectedItem == emptyItem ? null : ((Pair<String, String>)selectedItem).second;
  }
}
