// Stand-in for the IDE platform's HyperlinkLabel: a label with a clickable link.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkListener;

public class HyperlinkLabel extends JLabel {
  public HyperlinkLabel(String text) {
    super(text);
  }

  protected int getTextOffset() {
    return 0;
  }

  /**
   * Listeners are stored but never called here; the platform label calls them when the link is
   * clicked.
   */
  public void addHyperlinkListener(HyperlinkListener listener) {
    listenerList.add(HyperlinkListener.class, listener);
  }

  public void setTextWithHyperlink(String text) {
    setText(text.replace("<hyperlink>", "").replace("</hyperlink>", ""));
  }

  public void setIconAtRight(boolean atRight) {
  }

  public void setHyperlinkText(String text) {
    setText(text);
  }

  public void setHyperlinkText(String beforeLinkText, String linkText, String afterLinkText) {
    setText(beforeLinkText + linkText + afterLinkText);
  }

  private String myHyperlinkTarget;

  /** The URL the link opens. */
  public void setHyperlinkTarget(String url) {
    myHyperlinkTarget = url;
  }

  public void setHtmlText(String text) {
    setText(text);
  }

  public HyperlinkLabel() {
    this("");
  }
}
