// Stand-in for the IDE platform's LookupElementPresentation: how a completion item looks (its texts, icon and style).
package com.intellij.codeInsight.lookup;

import javax.swing.Icon;
import java.awt.Color;

public class LookupElementPresentation {
  private String myItemText;
  private String myTailText;
  private String myTypeText;
  private Icon myIcon;
  private boolean myStrikeout;
  private boolean myItemTextBold;
  private Color myItemTextForeground;

  public String getItemText() {
    return myItemText;
  }

  public void setItemText(String text) {
    myItemText = text;
  }

  public String getTailText() {
    return myTailText;
  }

  public void setTailText(String text) {
    myTailText = text;
  }

  /** The grayed flag only changes the colour, which the stand-in does not keep. */
  public void setTailText(String text, boolean grayed) {
    setTailText(text);
  }

  /** The colour is not kept by the stand-in. */
  public void setTailText(String text, Color foreground) {
    setTailText(text);
  }

  public void appendTailText(String text, boolean grayed) {
    setTailText(myTailText == null ? text : myTailText + text);
  }

  /** Takes over every part of the other presentation. */
  public void copyFrom(LookupElementPresentation other) {
    myItemText = other.myItemText;
    myTailText = other.myTailText;
    myTypeText = other.myTypeText;
    myIcon = other.myIcon;
    myStrikeout = other.myStrikeout;
    myItemTextBold = other.myItemTextBold;
    myItemTextForeground = other.myItemTextForeground;
  }

  public String getTypeText() {
    return myTypeText;
  }

  public void setTypeText(String text) {
    myTypeText = text;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  public boolean isStrikeout() {
    return myStrikeout;
  }

  public void setStrikeout(boolean strikeout) {
    myStrikeout = strikeout;
  }

  public boolean isItemTextBold() {
    return myItemTextBold;
  }

  public void setItemTextBold(boolean bold) {
    myItemTextBold = bold;
  }

  public Color getItemTextForeground() {
    return myItemTextForeground;
  }

  public void setItemTextForeground(Color foreground) {
    myItemTextForeground = foreground;
  }
}
