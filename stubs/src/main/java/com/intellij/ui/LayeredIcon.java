// Stand-in for the IDE platform's LayeredIcon: icons stacked in layers of fixed count; nothing is drawn.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class LayeredIcon implements Icon {
  private final Icon[] myIcons;

  public LayeredIcon(int layerCount) {
    myIcons = new Icon[layerCount];
  }

  public LayeredIcon(Icon... icons) {
    myIcons = icons.clone();
  }

  public void setIcon(@Nullable Icon icon, int layer) {
    myIcons[layer] = icon;
  }

  /**
   * hShift and vShift are dropped, so shifted layers do not widen the icon as they do on the
   * platform.
   */
  public void setIcon(@Nullable Icon icon, int layer, int hShift, int vShift) {
    myIcons[layer] = icon;
  }

  public @Nullable Icon getIcon(int layer) {
    return myIcons[layer];
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    int width = 0;
    for (Icon icon : myIcons) {
      if (icon != null) width = Math.max(width, icon.getIconWidth());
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
