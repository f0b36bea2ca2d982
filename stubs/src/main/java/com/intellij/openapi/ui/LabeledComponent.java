// Stand-in for the IDE platform's LabeledComponent: a component with a label beside or above it.
package com.intellij.openapi.ui;

import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBLabel;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class LabeledComponent<Comp extends JComponent> extends JPanel implements PanelWithAnchor {
  private final JBLabel myLabel = new JBLabel();
  private Comp myComponent;
  private String myLabelLocation = BorderLayout.NORTH;
  private JComponent myAnchor;

  public LabeledComponent() {
    super(new BorderLayout());
    add(myLabel, myLabelLocation);
  }

  public void setComponent(Comp component) {
    if (myComponent != null) remove(myComponent);
    myComponent = component;
    if (component != null) add(component, BorderLayout.CENTER);
  }

  /** Makes the component from its class name, as form files name it. */
  @SuppressWarnings("unchecked")
  public void setComponentClass(String className) {
    try {
      setComponent((Comp)Class.forName(className).getDeclaredConstructor().newInstance());
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(className, e);
    }
  }

  public Comp getComponent() {
    return myComponent;
  }

  public JBLabel getLabel() {
    return myLabel;
  }

  public void setText(String text) {
    // Every '&' is dropped and no mnemonic is set here, unlike the platform, which takes the
    // character after '&' as the label's mnemonic.
    myLabel.setText(text == null ? null : text.replace("&", ""));
  }

  public String getText() {
    return myLabel.getText();
  }

  /** "North", "West", "South" or "East". */
  public void setLabelLocation(String location) {
    remove(myLabel);
    myLabelLocation = location;
    add(myLabel, location);
  }

  @Override
  public JComponent getAnchor() {
    return myAnchor;
  }

  @Override
  public void setAnchor(JComponent anchor) {
    myAnchor = anchor;
    myLabel.setAnchor(anchor);
  }
}
