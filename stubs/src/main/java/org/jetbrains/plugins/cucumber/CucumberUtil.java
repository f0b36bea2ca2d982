// Stand-in for the Gherkin plug-in's CucumberUtil: finds Gherkin steps that a step pattern matches.
package org.jetbrains.plugins.cucumber;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Processor;

public final class CucumberUtil {
  private CucumberUtil() {
  }

  /** No Gherkin files are indexed here, so no reference is found; true lets the search go on. */
  public static boolean findGherkinReferencesToElement(PsiElement element, String regexp, Processor<? super PsiReference> consumer,
                                                       SearchScope effectiveSearchScope) {
    return true;
  }
}
