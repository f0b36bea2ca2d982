// Stand-in for the IDE platform's BrowserSelector: a combo box to pick a browser (holds the choice only).
package com.intellij.ide.browsers;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class BrowserSelector {
  private final JComboBox<WebBrowser> myComboBox = new JComboBox<>();
  private WebBrowser mySelected;

  public JComponent getMainComponent() {
    return myComboBox;
  }

  public WebBrowser getSelected() {
    return mySelected;
  }

  public void setSelected(WebBrowser browser) {
    mySelected = browser;
  }
}
