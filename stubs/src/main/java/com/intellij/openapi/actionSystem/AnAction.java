// Stand-in for the IDE platform's AnAction: a command of menus, toolbars and shortcuts.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.util.function.Supplier;

public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

  private final Presentation myTemplatePresentation = new Presentation();

  public AnAction() {
  }

  public AnAction(String text, String description, Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
  }

  public AnAction(String text) {
    myTemplatePresentation.setText(text);
  }

  public static com.intellij.openapi.project.Project getEventProject(AnActionEvent e) {
    return e == null ? null : e.getProject();
  }

  public AnAction(Supplier<String> text) {
    myTemplatePresentation.setText(text);
  }

  public AnAction(Supplier<String> text, Supplier<String> description) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
  }

  public AnAction(Supplier<String> text, Supplier<String> description, Icon icon) {
    this(text, description);
  }

  public abstract void actionPerformed(AnActionEvent e);

  public void update(AnActionEvent e) {
  }

  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  /** Takes the other action's text and description (shortcuts are not kept by this stand-in). */
  public final void copyFrom(AnAction source) {
    if (source == null) return;
    myTemplatePresentation.setText(source.getTemplatePresentation().getText());
    myTemplatePresentation.setDescription(source.getTemplatePresentation().getDescription());
  }

  public final Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  public void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component) {
  }

  public void unregisterCustomShortcutSet(JComponent component) {
  }

  private ShortcutSet myShortcutSet = new ShortcutSet() {
  };

  public ShortcutSet getShortcutSet() {
    return myShortcutSet;
  }

  public void setShortcutSet(ShortcutSet shortcutSet) {
    myShortcutSet = shortcutSet;
  }

  /** Binds the shortcuts in the component until the parent is disposed; there are no key bindings here. */
  public void registerCustomShortcutSet(ShortcutSet shortcutSet, JComponent component, com.intellij.openapi.Disposable parentDisposable) {
  }

  /** Whether the action may run while indexes are being built. */
  public boolean isDumbAware() {
    return this instanceof com.intellij.openapi.project.DumbAware;
  }
}
