// Stand-in for the IDE platform's RowIcon type in package icons: an icon made of slots laid side by side.
package com.intellij.ui.icons;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface RowIcon extends Icon {
  void setIcon(@Nullable Icon icon, int index);

  @Nullable Icon getIcon(int index);

  int getIconCount();
}
