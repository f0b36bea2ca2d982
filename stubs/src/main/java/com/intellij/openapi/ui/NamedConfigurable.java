// Stand-in for the IDE platform's NamedConfigurable: a settings page for one named item of a master-details list.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

public abstract class NamedConfigurable<T> implements Configurable {
  private final boolean myNameEditable;
  private final Runnable myUpdateTree;
  private JComponent myOptionsComponent;

  protected NamedConfigurable() {
    this(false, null);
  }

  protected NamedConfigurable(boolean isNameEditable, Runnable updateTree) {
    myNameEditable = isNameEditable;
    myUpdateTree = updateTree;
  }

  public boolean isNameEditable() {
    return myNameEditable;
  }

  public abstract void setDisplayName(String name);

  public abstract T getEditableObject();

  public abstract String getBannerSlogan();

  public abstract JComponent createOptionsPanel();

  /** Tells the list that the item's name changed. */
  public void updateName() {
    if (myUpdateTree != null) myUpdateTree.run();
  }

  @Override
  public JComponent createComponent() {
    if (myOptionsComponent == null) myOptionsComponent = createOptionsPanel();
    return myOptionsComponent;
  }

  public String getHelpTopic() {
    return null;
  }
}
