// Stand-in for the IDE platform's HoverHyperlinkLabel: a label that reports clicks to hyperlink listeners; keeps its text.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.event.HyperlinkListener;

public class HoverHyperlinkLabel extends JLabel {
  private String myOriginalText;

  public HoverHyperlinkLabel(String text) {
    setText(text);
  }

  @Override
  public void setText(String text) {
    myOriginalText = text;
    super.setText(text);
  }

  public String getOriginalText() {
    return myOriginalText;
  }

  public void addHyperlinkListener(HyperlinkListener listener) {
    listenerList.add(HyperlinkListener.class, listener);
  }

  public void removeHyperlinkListener(HyperlinkListener listener) {
    listenerList.remove(HyperlinkListener.class, listener);
  }
}
