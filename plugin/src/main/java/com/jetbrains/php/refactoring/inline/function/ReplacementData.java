/*
 * Immutable holder for the result computed at one call site: the expression that replaces the
 * call, the body elements to insert, any guarding assignments, named elements to import with their
 * aliases, and whether a return was involved. The constructor keeps the given collections as they
 * are rather than copying them, so callers share them.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ReplacementData {
  @Nullable
  public final PsiElement myExpressionToInline;
  public final ArrayList<PsiElement> myChildren;
  public final Collection<Statement> myGuardingAssignemnts;
  public final Collection<PhpNamedElement> myNamedElementsToImport;
  /**
   * Maps each element to import to the alias text to use for it.
   */
  public final Map<PhpNamedElement, String> myAliases;
  public final boolean myIsReturn;

  public ReplacementData(@Nullable PsiElement expressionToInline,
                         ArrayList<PsiElement> children,
                         boolean isReturn,
                         Collection<Statement> guardingAssignments,
                         Collection<PhpNamedElement> namedElementsToImport,
                         Map<PhpNamedElement, String> aliases) {
    myExpressionToInline = expressionToInline;
    myChildren = children;
    myGuardingAssignemnts = guardingAssignments;
    myIsReturn = isReturn;
    myNamedElementsToImport = namedElementsToImport;
    myAliases = aliases;
  }
}
