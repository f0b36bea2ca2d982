// Stand-in for the IDE platform's ToolbarDecorator: wraps a list or table with add/remove/edit buttons; keeps the actions, draws no toolbar.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.util.ui.ElementProducer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each setter only stores its argument and returns this for chaining, and no stored action,
 * updater, flag or producer is read again, so none of these settings has any effect here, whereas
 * the platform's decorator turns them into working toolbar buttons.
 */
public class ToolbarDecorator {
  private final JComponent myComponent;
  private final ElementProducer<?> myProducer;
  private AnActionButtonRunnable myAddAction;
  private AnActionButtonRunnable myRemoveAction;
  private AnActionButtonRunnable myEditAction;
  private AnActionButtonRunnable myMoveUpAction;
  private AnActionButtonRunnable myMoveDownAction;
  private AnActionButtonUpdater myRemoveActionUpdater;
  private AnActionButtonUpdater myEditActionUpdater;
  private String myAddActionName;
  private Icon myAddIcon;
  private boolean myAddEnabled = true;
  private boolean myRemoveEnabled = true;
  private boolean myUpDownEnabled = true;
  private final List<AnAction> myExtraActions = new ArrayList<>();

  private ToolbarDecorator(JComponent component, ElementProducer<?> producer) {
    myComponent = component;
    myProducer = producer;
  }

  public static @NotNull ToolbarDecorator createDecorator(@NotNull JTable table) {
    return new ToolbarDecorator(table, null);
  }

  public static @NotNull ToolbarDecorator createDecorator(@NotNull JTable table, @Nullable ElementProducer<?> producer) {
    return new ToolbarDecorator(table, producer);
  }

  public static @NotNull ToolbarDecorator createDecorator(@NotNull JList<?> list) {
    return new ToolbarDecorator(list, null);
  }

  public static @NotNull ToolbarDecorator createDecorator(@NotNull javax.swing.JTree tree) {
    return new ToolbarDecorator(tree, null);
  }

  public ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
    myAddAction = action;
    return this;
  }

  public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
    myRemoveAction = action;
    return this;
  }

  public ToolbarDecorator setEditAction(AnActionButtonRunnable action) {
    myEditAction = action;
    return this;
  }

  public ToolbarDecorator setMoveUpAction(AnActionButtonRunnable action) {
    myMoveUpAction = action;
    return this;
  }

  public ToolbarDecorator setMoveDownAction(AnActionButtonRunnable action) {
    myMoveDownAction = action;
    return this;
  }

  public ToolbarDecorator setRemoveActionUpdater(AnActionButtonUpdater updater) {
    myRemoveActionUpdater = updater;
    return this;
  }

  private AnActionButtonUpdater myMoveUpActionUpdater;
  private AnActionButtonUpdater myMoveDownActionUpdater;

  public ToolbarDecorator setMoveUpActionUpdater(AnActionButtonUpdater updater) {
    myMoveUpActionUpdater = updater;
    return this;
  }

  public ToolbarDecorator setMoveDownActionUpdater(AnActionButtonUpdater updater) {
    myMoveDownActionUpdater = updater;
    return this;
  }

  public ToolbarDecorator addExtraAction(AnAction action) {
    return addExtraActions(action);
  }

  public ToolbarDecorator setEditActionUpdater(AnActionButtonUpdater updater) {
    myEditActionUpdater = updater;
    return this;
  }

  public ToolbarDecorator setAddActionName(String name) {
    myAddActionName = name;
    return this;
  }

  public ToolbarDecorator setAddIcon(Icon icon) {
    myAddIcon = icon;
    return this;
  }

  public ToolbarDecorator disableAddAction() {
    myAddEnabled = false;
    return this;
  }

  public ToolbarDecorator disableRemoveAction() {
    myRemoveEnabled = false;
    return this;
  }

  public ToolbarDecorator disableUpDownActions() {
    myUpDownEnabled = false;
    return this;
  }

  public ToolbarDecorator addExtraActions(AnAction... actions) {
    myExtraActions.addAll(Arrays.asList(actions));
    return this;
  }

  /** The decorated component in a scroll pane; no toolbar is drawn. */
  public @NotNull JPanel createPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(myComponent), BorderLayout.CENTER);
    return panel;
  }
}
