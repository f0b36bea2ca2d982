// Stand-in for the IDE platform's ContextHelpLabel: a help icon whose popup text and link are kept, not shown.
package com.intellij.ui;

import javax.swing.JLabel;

public class ContextHelpLabel extends JLabel {
  private final String myTitle;
  private final String myDescription;
  private final String myLinkText;
  private final Runnable myLinkAction;

  private ContextHelpLabel(String title, String description, String linkText, Runnable linkAction) {
    myTitle = title;
    myDescription = description;
    myLinkText = linkText;
    myLinkAction = linkAction;
  }

  public static ContextHelpLabel createWithLink(String title, String description, String linkText, Runnable linkAction) {
    return new ContextHelpLabel(title, description, linkText, linkAction);
  }
}
