/*
 * Shows a title with a "(more...)" link and, as its expandable content, a bordered read-only HTML
 * text pane holding the extra info. The constructor builds the HTML title and hands it to a
 * PhpExpandableInfoComponent together with this panel. It then installs the info pane as that
 * component's content. The public methods only forward state and text to that component.
 */
package com.jetbrains.php.debug.validation.ui;

import com.intellij.openapi.ui.Messages;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.ui.PhpInfoLabelPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpandableInfoLabelPanel extends PhpInfoLabelPanel {
  private final PhpExpandableInfoComponent myExpandableLabel;

  protected PhpExpandableInfoLabelPanel(@NotNull String title,
                                        @NotNull Icon icon,
                                        @Nullable String additionalInfo,
                                        boolean adjustWindow) {
    super(new BorderLayout());

    // The title is inserted unescaped into HTML, so any markup in it is rendered; the "#" anchor
    // gives the expander its clickable text.
    String fullTitle = "<html>" + title + " <a href=\"#\">(more...)";
    myExpandableLabel = new PhpExpandableInfoComponent(this, fullTitle, icon, adjustWindow);

    JPanel panel = new JPanel(new BorderLayout());
    JTextPane infoArea = new JTextPane();
    infoArea.setEditorKit(UIUtil.getHTMLEditorKit());
    // Hyperlink support lets links inside the additional info HTML be clicked even though the pane
    // is read-only.
    Messages.installHyperlinkSupport(infoArea);
    infoArea.setText(additionalInfo);
    infoArea.setEditable(false);
    // A slightly brighter background sets the info pane apart from the surrounding panel.
    infoArea.setBackground(UIUtil.getPanelBackground().brighter());
    panel.add(infoArea, BorderLayout.CENTER);
    panel.setBorder(BorderFactory.createLineBorder(UIUtil.getBoundsColor()));
    myExpandableLabel.setContentComponent(panel);
  }

  public void setOn(boolean on) {
    myExpandableLabel.setOn(on);
  }

  public boolean isExpanded() {
    return myExpandableLabel.isExpanded();
  }

  public void setText(String title) {
    myExpandableLabel.setText(title);
  }

  public String getText() {
    return myExpandableLabel.getText();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Enabling is applied to the expandable label rather than to this panel itself.
    myExpandableLabel.setEnabled(enabled);
  }
}
