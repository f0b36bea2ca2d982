// Stand-in for the IDE platform's LastComputedIconCache: the last icon computed for an element, to show while a new
// one is computed.
package com.intellij.openapi.util;

import com.intellij.psi.PsiElement;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

public final class LastComputedIconCache {
  private static final Map<PsiElement, Icon> ourIcons = new WeakHashMap<>();

  private LastComputedIconCache() {
  }

  public static synchronized Icon get(PsiElement element, int flags) {
    return ourIcons.get(element);
  }

  public static synchronized void put(PsiElement element, Icon icon, int flags) {
    ourIcons.put(element, icon);
  }
}
