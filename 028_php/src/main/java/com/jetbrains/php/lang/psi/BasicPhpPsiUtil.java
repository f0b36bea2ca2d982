package com.jetbrains.php.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic low-level PHP PSI utilities.
 */
@ApiStatus.Internal
public final class BasicPhpPsiUtil {
  private BasicPhpPsiUtil() {}

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable ASTNode node, @NotNull IElementType type) {
    return PsiUtilCore.getElementType(node) == type;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, @NotNull IElementType type) {
    return PsiUtilCore.getElementType(element) == type;
  }

  @Contract(value = "null, _ -> false", pure = true)
  public static boolean isOfType(@Nullable PsiElement element, @NotNull TokenSet types) {
    return types.contains(PsiUtilCore.getElementType(element));
  }

  /**
   * Returns the opening tag that ends just before startOffset, only when it is the full
   * five-character form; the short tag yields null.
   */
  public static @Nullable PsiElement findFullPhpTagAtOffset(@Nullable PsiFile file, int startOffset) {
    // Offset zero has no preceding character, and findElementAt would get -1.
    if (startOffset <= 0 || file == null) {
      return null;
    }
    final PsiElement element = file.findElementAt(startOffset - 1);
    // The length check separates the full tag from the shorter opening tag form, which shares the
    // token type.
    return isOfType(element, PhpTokenTypes.PHP_OPENING_TAG)
           && element.getTextLength() == "<?php".length()
           ? element
           : null;
  }

  /**
   * Finds the first parent of the provided PSI element that satisfies specified condition.
   *
   * @param element   PSI element whose parents should be walked.
   * @param condition Condition that should be satisfied.
   * @deprecated replace with getParentByCondition(@Nullable PsiElement, @NotNull Condition<? super PsiElement>, @Nullable Condition<? super PsiElement>)
   */
  @Deprecated
  @Nullable
  @Contract(value = "null, _ -> null", pure = true)
  @SuppressWarnings("deprecation")
  public static PsiElement getParentByCondition(@Nullable PsiElement element, final @NotNull Condition<? super PsiElement> condition) {
    return getParentByCondition(element, condition, null);
  }

  /**
   * Finds the first parent of the provided PSI element that satisfies specified condition.
   *
   * @param element   PSI element whose parents should be walked.
   * @param condition Condition that should be satisfied.
   * @param stopAt    Condition to stop at (should not be considered).
   */
  @Nullable
  @Contract(value = "null, _, _ -> null", pure = true)
  public static PsiElement getParentByCondition(@Nullable PsiElement element,
                                                final @NotNull Condition<? super PsiElement> condition,
                                                final @Nullable Condition<? super PsiElement> stopAt) {
    // The element itself is tested first, so a matching element returns itself rather than a
    // parent.
    PsiElement curElement = element;
    while (curElement != null) {
      // stopAt is checked before condition, so an element matching both yields null.
      if (stopAt != null && stopAt.value(curElement)) return null;
      if (condition.value(curElement)) {
        return curElement;
      }
      // The walk stops at the file and never climbs into directories, even though the file itself
      // is still tested.
      if (curElement instanceof PsiFile) {
        break;
      }
      curElement = curElement.getParent();
    }
    return null;
  }


  /**
   * Finds the first parent of the provided PSI element that has specified element type.
   *
   * @param element PSI element whose parents should be walked.
   * @param elementType Element type that we are looking for.
   */
  @Nullable
  @Contract(value = "null, _ -> null", pure = true)
  public static PsiElement getParentByElementTypeCondition(@Nullable PsiElement element, IElementType elementType) {
    // Includes the element itself and stops at the containing file.
    PsiElement curElement = element;
    while (curElement != null) {
      if (isOfType(curElement, elementType)) {
        return curElement;
      }
      if (curElement instanceof PsiFile) {
        break;
      }
      curElement = curElement.getParent();
    }
    return null;
  }

  /**
   * Finds the first parent of the provided PSI element that belongs to specified element types.
   *
   * @param element     PSI element whose parents should be walked.
   * @param elementType Element types that we are looking for.
   */
  @Nullable
  @Contract(value = "null, _ -> null", pure = true)
  public static PsiElement getParentByElementTypeCondition(@Nullable PsiElement element, TokenSet elementType) {
    // Same walk as the single-type version but matches any type in the set; includes the element
    // itself.
    PsiElement curElement = element;
    while (curElement != null) {
      if (isOfType(curElement, elementType)) {
        return curElement;
      }
      if (curElement instanceof PsiFile) {
        break;
      }
      curElement = curElement.getParent();
    }
    return null;
  }

  /**
   * Finds the first parent of the provided PSI element that has specified element type.
   *
   * @param element     PSI element whose parents should be walked.
   * @param elementType Element type that we are looking for.
   * @param stopAt      Element type to stop at.
   */
  @Nullable
  @Contract(value = "null, _, _ -> null", pure = true)
  public static PsiElement getParentByElementTypeCondition(@Nullable PsiElement element, final IElementType elementType, IElementType stopAt) {
    // A null stopAt disables stopping; a stopAt match checked before elementType wins when both
    // types are equal.
    PsiElement curElement = element;
    while (curElement != null) {
      if (stopAt != null && isOfType(curElement, stopAt)) {
        return null;
      }
      if (isOfType(curElement, elementType)) {
        return curElement;
      }
      if (curElement instanceof PsiFile) {
        break;
      }
      curElement = curElement.getParent();
    }
    return null;
  }

  /**
   * @param element   Starting point.
   * @param condition Condition that should be satisfied.
   * @return The first node from the chain of next PsiElement siblings of <code>element</code> that
   * satisfies <code>condition</code>.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement getNextSiblingByCondition(@Nullable PsiElement element,
                                                               final @NotNull Condition<? super PsiElement> condition) {
    // Only following siblings are tested; the element itself never is.
    if (element == null) {
      return null;
    }
    PsiElement temp = element.getNextSibling();
    while (temp != null) {
      if (condition.value(temp)) {
        return temp;
      }
      temp = temp.getNextSibling();
    }
    return null;
  }

  /**
   * Retrieves element's prev sibling ignoring whitespaces.
   *
   * @param element Starting element.
   * @param strict  Don't inspect <code>element</code> itself.
   */
  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable PsiElement getPrevSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
    if (element == null) {
      return null;
    }
    // With strict false, the element itself is returned when it is not whitespace.
    PsiElement result = strict ? element.getPrevSibling() : element;
    // Only PsiWhiteSpace is skipped; comments stop the walk and are returned.
    while (result instanceof PsiWhiteSpace) {
      result = result.getPrevSibling();
    }
    return result;
  }

  /**
   * Returns whether the {@code argument} is directly preceded by a {@code ...} token.
   */
  public static boolean isArgumentUnpacking(final @Nullable PsiElement argument) {
    // Only the immediate previous sibling is checked, so whitespace between the dots and the
    // argument makes this false.
    return argument != null && isOfType(argument.getPrevSibling(), PhpTokenTypes.opVARIADIC);
  }

  /**
   * Retrieves element's next sibling ignoring whitespaces.
   *
   * @param element Starting element.
   * @param strict  Don't inspect <code>element</code> itself.
   */
  @Contract(value = "null, _ -> null", pure = true)
  public static @Nullable PsiElement getNextSiblingIgnoreWhitespace(@Nullable PsiElement element, boolean strict) {
    if (element == null) {
      return null;
    }
    // With strict false, the element itself is returned when it is not whitespace.
    PsiElement result = strict ? element.getNextSibling() : element;
    // Only PsiWhiteSpace is skipped; comments are returned as the result.
    while (result instanceof PsiWhiteSpace) {
      result = result.getNextSibling();
    }
    return result;
  }

  /**
   * Finds {@link ASTNode} specified element type inside provided element and unwraps it. Uses
   * {@link ASTNode#findChildByType(IElementType)}.
   *
   * @param element Element to find the child element inside.
   * @param type    Element type to find.
   * @return {@link PsiElement} of the found child element or <code>null</code> if <code>element</code> is null
   * or element of the specified type was not found.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(@Nullable PsiElement element, final @NotNull IElementType type) {
    if (element == null) return null;

    // Only direct children of the node are searched, and the first match wins.
    ASTNode node = element.getNode();
    if (node != null) {
      node = node.findChildByType(type);
      if (node != null) {
        return node.getPsi();
      }
    }

    return null;
  }

  /**
   * Finds {@link ASTNode} of the provided element by set of element types inside provided element and unwraps it.
   * Uses {@link ASTNode#findChildByType(TokenSet)}.
   *
   * @param element Element to find the child element inside.
   * @param type    Set of element types to find.
   * @return {@link PsiElement} of the found child element or <code>null</code> if <code>element</code> is null
   * or element of the specified type was not found.
   */
  @Contract(pure = true)
  public static @Nullable PsiElement getChildOfType(@Nullable PsiElement element, final @NotNull TokenSet type) {
    if (element == null) {
      return null;
    }

    // Only direct children are searched; the first child whose type is in the set is returned.
    ASTNode node = element.getNode();
    if (node != null) {
      node = node.findChildByType(type);
      if (node != null) {
        return node.getPsi();
      }
    }

    return null;
  }
}
