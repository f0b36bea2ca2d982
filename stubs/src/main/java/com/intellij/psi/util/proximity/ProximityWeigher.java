// Stand-in for the IDE platform's ProximityWeigher: weighs how near an element is to a place.
package com.intellij.psi.util.proximity;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ProximityLocation;
import org.jetbrains.annotations.NotNull;

public abstract class ProximityWeigher {
  public abstract Comparable weigh(@NotNull PsiElement element, @NotNull ProximityLocation location);
}
