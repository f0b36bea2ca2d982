// Stand-in for the IDE platform's NamedConfigurable: the settings page of one named item of a master-details list.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class NamedConfigurable<T> implements Configurable {
  private final boolean myNameEditable;
  private final @Nullable Runnable myUpdateTree;
  private JComponent myOptionsComponent;

  protected NamedConfigurable() {
    this(false, null);
  }

  protected NamedConfigurable(boolean isNameEditable, @Nullable Runnable updateTree) {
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

  public @Nullable Icon getIcon(boolean expanded) {
    return null;
  }

  /** A component shown at the top right of the page; none by default. */
  protected @Nullable JComponent createTopRightComponent() {
    return null;
  }

  /** Tells the list that the item's name changed. */
  public void updateName() {
    if (myUpdateTree != null) myUpdateTree.run();
  }

  @Override
  public JComponent createComponent() {
    if (myOptionsComponent == null) {
      myOptionsComponent = createOptionsPanel();
      if (myOptionsComponent == null) myOptionsComponent = new JPanel();
    }
    return myOptionsComponent;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
  }

  @Override
  public void disposeUIResources() {
    myOptionsComponent = null;
  }
}
