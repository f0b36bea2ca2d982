/*
 * Supplies PHP expression types to the IDE's expression type popup. getExpressionsAt walks outward
 * from the element at the caret and keeps PHP expressions, skipping array indexes, assignments and
 * logical or comparison binary expressions. The basic hint resolves an element's local type
 * against the project and shows it escaped, or a bundle message when it is empty. The advanced
 * hint lists each local type part, adding its resolved form after an arrow where the two differ.
 */
package com.jetbrains.php.actions;

import com.intellij.lang.ExpressionTypeProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypePresentationUtil;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpExpressionTypeProvider extends ExpressionTypeProvider<PhpTypedElement> {

  @Override
  public @NotNull String getInformationHint(@NotNull PhpTypedElement element) {
    String typePresentation = computeTypeWithoutCaches(element).toStringResolvedWithParametrisedParts();
    // Escaping keeps characters such as < and & in type text from being read as markup.
    return StringUtil.isEmpty(typePresentation) ? PhpBundle.message("empty.type") : StringUtil.escapeXmlEntities(typePresentation);
  }

  private static @NotNull PhpType computeTypeWithoutCaches(@NotNull PhpTypedElement element) {
    return computeLocalTypeWithoutCaches(element).global(element.getProject());
  }

  private static @NotNull PhpType computeLocalTypeWithoutCaches(@NotNull PhpTypedElement element) {
    // Both hints read the type through here, so internal mode recomputes it on every request.
    if (ApplicationManager.getApplication().isInternal()) {
      // Clear caches in internal mode to always evaluate the expressions types from scratch.
      PhpCaches.getInstance(element.getProject()).clearCaches(false);
    }
    return element.getType();
  }

  @Override
  public @NotNull List<PhpTypedElement> getExpressionsAt(@NotNull PsiElement elementAt) {
    // Parents are visited from the innermost element outward, so the returned list runs from the
    // smallest enclosing expression to the largest.
    return SyntaxTraverser.psiApi()
      .parents(elementAt)
      .filter(PhpExpression.class)
      .filter(Conditions.not(PhpExpressionTypeProvider::isTrivialExpression))
      .map(PhpTypedElement.class::cast)
      .toList();
  }

  @Override
  public boolean hasAdvancedInformation() {
    return true;
  }

  @Override
  public @NotNull String getAdvancedInformationHint(@NotNull PhpTypedElement element) {
    // Collecting into a set drops duplicate lines, and its iteration order decides the line order
    // in the hint.
    Set<@NlsSafe String> presentation =
      PhpTypePresentationUtil
        .filterOutRedundantParametrizedBaseTypes(computeLocalTypeWithoutCaches(element).getTypesWithParametrisedParts())
        .stream()
        .map(type -> formatAdvancedTypeInfo(element, type))
        .filter(text -> !StringUtil.isEmpty(text))
        .collect(Collectors.toSet());

    return getPresentation(presentation);
  }

  private static @NotNull @NlsSafe String formatAdvancedTypeInfo(@NotNull PhpTypedElement element, @NotNull String type) {
    String resolved = PhpType.global(element.getProject(), type).toStringResolvedWithParametrisedParts();
    // When resolution yields nothing, a signature starting with '#' becomes empty and is filtered
    // out by the caller; any other type is shown unchanged.
    if (StringUtil.isEmpty(resolved)) return StringUtil.startsWithChar(type, '#') ? "" : type;

    // The leading '?' is removed from both sides before comparing. For example, "?\Foo" resolving
    // to "\Foo" compares equal and shows just "?\Foo".
    String notNullType = StringUtil.startsWithChar(type, '?') ? type.substring(1) : type;
    String notNullResolved = StringUtil.startsWithChar(resolved, '?') ? resolved.substring(1) : resolved;

    // A type that matches its resolution, or matches it once its parametrised part is removed, is
    // shown alone instead of as "type -> resolved".
    return notNullResolved.equals(notNullType) || notNullResolved.equals(PhpType.removeParametrisedType(notNullType))
           ? type
           : type + " -> " + resolved;
  }

  private static @NotNull @NlsSafe String getPresentation(Set<@NlsSafe String> types) {
    return StringUtil.escapeXmlEntities(StringUtil.join(types, "\n"));
  }

  private static boolean isTrivialExpression(@NotNull PhpTypedElement e) {
    // Array indexes and assignments are never offered as choices.
    if (e instanceof ArrayIndex || e instanceof AssignmentExpression) return true;
    if (e instanceof BinaryExpression) {
      IElementType operationType = ((BinaryExpression)e).getOperationType();
      // Logical and comparison binary expressions are skipped; binary expressions with other
      // operators are kept.
      return PhpTokenTypes.tsLOGICAL_OPS.contains(operationType) || PhpTokenTypes.tsCOMPARE_OPS.contains(operationType);
    }
    return false;
  }

  @Override
  public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getErrorHint() {
    return PhpBundle.message("no.expression.found");
  }
}
