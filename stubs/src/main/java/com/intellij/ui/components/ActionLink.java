// Stand-in for the IDE platform's ActionLink: a text link that runs an action when clicked (never clicked here).
package com.intellij.ui.components;

import javax.swing.JLabel;

public class ActionLink extends JLabel {
  public ActionLink(String text) {
    super(text);
  }
}
