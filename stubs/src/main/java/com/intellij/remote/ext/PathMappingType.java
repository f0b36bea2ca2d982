// Stand-in for the IDE platform's PathMappingType: the icon and label of a source of path mappings.
package com.intellij.remote.ext;

import javax.swing.Icon;

public class PathMappingType {
  private final Icon myIcon;
  private final String myTooltip;

  public PathMappingType(Icon icon, String tooltip) {
    myIcon = icon;
    myTooltip = tooltip;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public String getTooltip() {
    return myTooltip;
  }
}
