// Stand-in for the IDE platform's RowIcon: icons laid side by side in a row of fixed length.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/**
 * Keeps icons in fixed slots and sums their widths, but paints nothing, unlike the platform's
 * RowIcon, which draws them side by side.
 */
public class RowIcon implements com.intellij.ui.icons.RowIcon {
  private final Icon[] myIcons;

  public RowIcon(int iconCount) {
    myIcons = new Icon[iconCount];
  }

  public RowIcon(Icon... icons) {
    myIcons = icons.clone();
  }

  @Override
  public void setIcon(@Nullable Icon icon, int index) {
    myIcons[index] = icon;
  }

  @Override
  public @Nullable Icon getIcon(int index) {
    return myIcons[index];
  }

  @Override
  public int getIconCount() {
    return myIcons.length;
  }

  public Icon[] getAllIcons() {
    return myIcons.clone();
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    int width = 0;
    for (Icon icon : myIcons) {
      if (icon != null) width += icon.getIconWidth();
    }
    return width;
  }

  @Override
  public int getIconHeight() {
    int height = 0;
    for (Icon icon : myIcons) {
      if (icon != null) height = Math.max(height, icon.getIconHeight());
    }
    return height;
  }
}
