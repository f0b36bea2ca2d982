/*
 * Adds Gherkin step usages to reference searches for PHP methods that define Behat steps. Any
 * other element returns true, so the search goes on without results from here. The method's step
 * patterns are read inside a read action, and each pattern is then matched against Gherkin steps
 * in the search's effective scope.
 */
package com.jetbrains.php.behat.steps.search;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;
import com.jetbrains.php.behat.steps.BehatPatternExtractor;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.CucumberUtil;

public class BehatMethodUsageSearcher implements QueryExecutor<PsiReference, ReferencesSearch.SearchParameters> {
  @Override
  public boolean execute(@NotNull ReferencesSearch.SearchParameters p, @NotNull final Processor<PsiReference> consumer) {
    final PsiElement refElement = p.getElementToSearch();
    if (!(refElement instanceof Method )) {
      return true;
    }

    final Method method = (Method)refElement;
    final List<String> regexps = ApplicationManager.getApplication().runReadAction(new Computable<List<String>>() {
      @Override
      public List<String> compute() {
        return BehatPatternExtractor.getAllPatternsFromStepDefinition(method);
      }
    });

    // A method with no step patterns has no Gherkin usages, so the search goes on untouched.
    if (regexps == null || regexps.isEmpty()) return true;

    boolean result = true;
    for (String regexp : regexps) {
      result = CucumberUtil.findGherkinReferencesToElement(method, regexp, consumer, p.getEffectiveSearchScope());
      // A false result means the consumer asked to stop, so the remaining patterns are skipped and
      // false is passed up.
      if (!result) break;
    }

    return result;
  }
}
