// Stand-in for the IDE platform's SupersProvider: the "super types" elements provider of a diagram.
package com.intellij.diagram.extras.providers;

import com.intellij.diagram.DiagramElementsProvider;
import com.intellij.psi.PsiNamedElement;

import java.util.Comparator;

public abstract class SupersProvider<T> implements DiagramElementsProvider<T> {
  /** Orders named PSI elements by name. */
  public static final Comparator<Object> PSI_COMPARATOR = Comparator.comparing(
    o -> o instanceof PsiNamedElement ? String.valueOf(((PsiNamedElement)o).getName()) : String.valueOf(o));
}
