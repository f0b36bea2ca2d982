/*
 * Builds a single left-aligned row for debug setup instructions. Each add method wraps its
 * argument in a label, action link or hyperlink and appends it through addChild. The components
 * therefore appear in call order, 3 pixels apart horizontally and 1 pixel vertically.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.ActionLink;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugConfigInstruction extends JPanel {
  public PhpDebugConfigInstruction(@NotNull String text) {
    this();
    addLabel(text);
  }

  public PhpDebugConfigInstruction() {
    super(new FlowLayout(FlowLayout.LEFT, 3, 1));
  }

  public void addAction(@NotNull String text, @NotNull AnAction action) {
    addChild(new ActionLink(text, action));
  }

  public void addAction(@NotNull ActionLink link) {
    addChild(link);
  }

  public void addLabel(@NotNull String text) {
    addChild(new JBLabel(text));
  }

  /**
   * The url may be null and is passed unchanged to setHyperlinkTarget.
   */
  public void addHyperlink(@NotNull String htmlText, @Nullable String url) {
    HyperlinkLabel hyperlinkLabel = new HyperlinkLabel();
    hyperlinkLabel.setHtmlText(htmlText);
    hyperlinkLabel.setHyperlinkTarget(url);
    addChild(hyperlinkLabel);
  }

  private void addChild(@NotNull JComponent component) {
    add(component);
  }
}
