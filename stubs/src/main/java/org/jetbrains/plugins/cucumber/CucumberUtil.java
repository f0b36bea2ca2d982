// Stand-in for the Gherkin plug-in's CucumberUtil: finds the Gherkin steps that refer to a step definition.
package org.jetbrains.plugins.cucumber;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;

public final class CucumberUtil {
  private CucumberUtil() {
  }

  /** Hands each reference of a step in the project's feature files in the scope that resolves to the element to the
   * consumer (the steps are matched through their references, which apply the definition's pattern); false where the
   * consumer stopped the search. */
  public static boolean findGherkinReferencesToElement(PsiElement element, String regexp, Processor<? super PsiReference> consumer,
                                                       SearchScope effectiveSearchScope) {
    for (VirtualFile file : FileTypeIndex.getFiles(GherkinFileType.INSTANCE, GlobalSearchScope.allScope(element.getProject()))) {
      if (!effectiveSearchScope.contains(file)) continue;
      PsiFile featureFile = PsiManager.getInstance(element.getProject()).findFile(file);
      for (GherkinStep step : PsiTreeUtil.findChildrenOfType(featureFile, GherkinStep.class)) {
        for (PsiReference reference : step.getReferences()) {
          if (reference.isReferenceTo(element) && !consumer.process(reference)) return false;
        }
      }
    }
    return true;
  }
}
