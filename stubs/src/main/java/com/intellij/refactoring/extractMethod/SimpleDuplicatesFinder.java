// Stand-in for the IDE platform's SimpleDuplicatesFinder: finds stretches of code that repeat the extracted statements.
// This small one compares the statements' text, white space aside.
package com.intellij.refactoring.extractMethod;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the fragment's non-white-space siblings as the pattern and walks the scope trees depth
 * first for runs of siblings with the same text.
 */
public class SimpleDuplicatesFinder {
  private final List<PsiElement> myPattern = new ArrayList<>();
  private final AbstractVariableData[] myParameters;
  private final Collection<String> myOutputVariables;
  private PsiElement myReplacement;

  public SimpleDuplicatesFinder(@NotNull PsiElement statement1, @NotNull PsiElement statement2,
                                AbstractVariableData[] parameters, Collection<String> outputVariables) {
    for (PsiElement element = statement1; element != null; element = element.getNextSibling()) {
      if (!(element instanceof PsiWhiteSpace)) myPattern.add(element);
      if (element == statement2) break;
    }
    // Stored but never used in matching, unlike the platform's finder, which lets variables differ
    // where they map to the parameters.
    myParameters = parameters;
    myOutputVariables = outputVariables;
  }

  public void setReplacement(PsiElement replacement) {
    myReplacement = replacement;
  }

  public PsiElement getReplacement() {
    return myReplacement;
  }

  /** The repeats found under the scope elements, outside the generated method and the fragment itself. */
  public List<SimpleMatch> findDuplicates(@Nullable List<PsiElement> scope, @NotNull PsiElement generatedMethod) {
    List<SimpleMatch> result = new ArrayList<>();
    if (scope == null) return result;
    for (PsiElement element : scope) {
      if (element != null) collect(element, generatedMethod, result);
    }
    return result;
  }

  private void collect(PsiElement element, PsiElement generatedMethod, List<SimpleMatch> result) {
    if (element == generatedMethod) return;
    SimpleMatch match = myPattern.contains(element) ? null : isDuplicateFragment(element);
    if (match != null) {
      result.add(match);
      return;
    }
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      collect(child, generatedMethod, result);
    }
  }

  /** A match starting at the candidate, or null. */
  protected @Nullable SimpleMatch isDuplicateFragment(@NotNull PsiElement candidate) {
    if (myPattern.isEmpty()) return null;
    PsiElement current = candidate;
    PsiElement last = null;
    for (PsiElement expected : myPattern) {
      while (current instanceof PsiWhiteSpace) current = current.getNextSibling();
      if (current == null || !sameText(current, expected)) return null;
      last = current;
      current = current.getNextSibling();
    }
    return new SimpleMatch(candidate, last);
  }

  private static boolean sameText(PsiElement first, PsiElement second) {
    return first.getText().replaceAll("\\s+", " ").equals(second.getText().replaceAll("\\s+", " "));
  }
}
