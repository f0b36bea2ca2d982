// Stand-in for the IDE platform's ElementBase: icons with overlays; the stand-in draws no overlays.
package com.intellij.psi.impl;

import com.intellij.openapi.util.Iconable;

import javax.swing.Icon;

public final class ElementBase {
  private ElementBase() {
  }

  public static Icon createLayeredIcon(Iconable element, Icon icon, int flags) {
    return icon;
  }

  /** The icon flags for an element; no flags are added here. */
  public static int transformFlags(com.intellij.psi.PsiElement element, int flags) {
    return flags;
  }
}
