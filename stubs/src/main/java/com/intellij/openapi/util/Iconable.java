// Stand-in for the IDE platform's Iconable: an object that offers an icon for the given flags.
package com.intellij.openapi.util;

import javax.swing.Icon;

public interface Iconable {
  int ICON_FLAG_VISIBILITY = 0x0001;
  int ICON_FLAG_READ_STATUS = 0x0002;
  int ICON_FLAG_OPEN = 0x0004;
  int ICON_FLAG_CLOSED = 0x0008;

  @interface IconFlags {
  }

  Icon getIcon(@IconFlags int flags);
}
