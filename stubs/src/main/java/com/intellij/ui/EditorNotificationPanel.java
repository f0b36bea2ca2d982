// Stand-in for the IDE platform's EditorNotificationPanel: the banner over an editor with a message and action links.
package com.intellij.ui;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.Color;

public class EditorNotificationPanel extends JPanel {
  protected final JLabel myLabel = new JLabel();

  public EditorNotificationPanel() {
    super(new FlowLayout(FlowLayout.LEFT));
    add(myLabel);
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }

  /** A link on the banner that runs the action when clicked. */
  public HyperlinkLabel createActionLabel(String text, Runnable action) {
    HyperlinkLabel label = new HyperlinkLabel(text);
    label.addHyperlinkListener(e -> action.run());
    add(label);
    return label;
  }

  public Color getToolbarBackground() {
    return getBackground();
  }

  /** The intention the banner offers in the editor's quick-fix list; none by default. */
  public @org.jetbrains.annotations.Nullable com.intellij.codeInsight.intention.IntentionActionWithOptions getIntentionAction() {
    return null;
  }
}
