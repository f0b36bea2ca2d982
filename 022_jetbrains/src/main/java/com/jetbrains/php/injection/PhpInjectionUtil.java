/*
 * Registers injected-language ranges for PHP string literals, including literals wrapped in
 * parentheses or joined by the concatenation operator. processStringLiteral walks the expression
 * tree and adds one host range per literal text chunk. Gaps such as interpolated variables or
 * non-string operands become prefix or suffix placeholder text chosen by getExtFragmentSubst.
 * InjectionResult accumulates whether anything was registered and whether any variable was met.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInjectionUtil {
  private PhpInjectionUtil() { }

  public final static List<Class<? extends PhpExpression>> ELEMENTS_TO_INJECT_IN =
    Arrays.asList(StringLiteralExpression.class, BinaryExpression.class);

  /**
   * Climbs parents while each one still counts as a string part, using the previous element as
   * context, and returns the topmost. For example, from 'a' in ('a' . $x) it reaches the
   * concatenation, whose left operand is the previous element, then the parentheses. The result is
   * null when context itself is no string part.
   */
  @Nullable
  public static PsiElement getLargestStringLiteral(@NotNull final PsiElement context) {
    PsiElement element = null;
    PsiElement current = context;
    while (current != null && isStringLiteralPart(current, element)) {
      element = current;
      current = current.getParent();
    }
    return element;
  }

  /**
   * Outcome of a registration pass. Injected means at least one range was added; strict means no
   * interpolated variable appeared inside the processed literals.
   */
  public static class InjectionResult {
    private final boolean myInjected;
    private final boolean myStrict;

    private InjectionResult(boolean injected, boolean strict) {
      myInjected = injected;
      myStrict = strict;
    }

    public boolean isInjected() {
      return myInjected;
    }

    public boolean isStrict() {
      return myStrict;
    }

    /**
     * Neutral start value for append: not injected and strict, so appending it changes nothing.
     */
    public static InjectionResult EMPTY = new InjectionResult(false, true);

    /**
     * The combined result is injected if either side is, and strict only if both are.
     */
    public InjectionResult append(@NotNull final InjectionResult result) {
      return new InjectionResult(myInjected || result.isInjected(), myStrict && result.isStrict());
    }
  }

  /**
   * ProcessCanceledException is rethrown untouched so platform cancellation still propagates. Any
   * other failure is wrapped with the element text and language in its message.
   */
  @NotNull
  public static InjectionResult registerStringLiteralInjection(@NotNull final PsiElement element, @NotNull MultiHostRegistrar registrar, Language language) {
    try {
      return processStringLiteral(element, registrar, "", "", language);
    }
    catch(ProcessCanceledException e) {
      throw e;
    }
    catch(Throwable e) {
      throw new RuntimeException("@`"+element.getText()+"` "+language, e);
    }
  }

  /**
   * True for the context itself, a string literal, parentheses around a string part, or a
   * concatenation with a string-part operand. Any other operator yields false. Matching the
   * context lets a concatenation count while climbing out of its operand.
   */
  private static boolean isStringLiteralPart(@Nullable PsiElement element, @Nullable PsiElement context) {
    if (element == null) return false;
    if (element == context) return true;
    if (element instanceof StringLiteralExpression) {
      return true;
    } else if (element instanceof ParenthesizedExpression) {
      final PhpPsiElement contained = ((ParenthesizedExpression)element).getArgument();
      return isStringLiteralPart(contained, context);
    } {
      if (element instanceof BinaryExpression) {
        final BinaryExpression expr = (BinaryExpression)element;
        final PsiElement left = expr.getLeftOperand();
        final PsiElement right = expr.getRightOperand();
        final IElementType operation = expr.getOperationType();
        if (operation != null && operation == PhpTokenTypes.opCONCAT) {
          return ((left != null && isStringLiteralPart(left, context)) || (right != null && isStringLiteralPart(right, context)));
        }
      }
    }

    return false;
  }

  /**
   * Adds ranges for element to the registrar, putting prefix before the first visited child and
   * suffix after the last chunk. Other element kinds, and parentheses with no argument, give
   * EMPTY.
   */
  @NotNull
  private static InjectionResult processStringLiteral(@NotNull final PsiElement element,
                             @NotNull final MultiHostRegistrar registrar,
                             @NotNull final String prefix,
                             @NotNull final String suffix,
                             Language language) {
    if (element instanceof StringLiteralExpression) {
      boolean injected = false;
      boolean strict = true;
      final StringLiteralExpression expr = (StringLiteralExpression) element;
      ASTNode child = expr.getNode().getFirstChildNode();
      IElementType type = child.getElementType();

      // Skips the opening quote so it is not registered as injected text.
      if (type == PhpTokenTypes.chLDOUBLE_QUOTE || type == PhpTokenTypes.chLSINGLE_QUOTE) {
        child = child.getTreeNext();
      }
      ASTNode last = null;
      while(child != null) {
        ASTNode next = child.getTreeNext();
        type = next != null ? next.getElementType() : null;
        // A closing quote is stepped over here, so the chunk before it counts as last and receives
        // the outer suffix.
        if (type == PhpTokenTypes.chRDOUBLE_QUOTE || type == PhpTokenTypes.chRSINGLE_QUOTE) {
          next = next.getTreeNext();
        }
        type = child.getElementType();
        if (literals.contains(type) || quotes.contains(type)) {
          final int start = child.getStartOffset() - expr.getTextOffset();
          final TextRange range = new TextRange(start, start + child.getTextLength());
          assert range.getLength() > 0;
          String chunkPrefix, chunkSuffix;
          // Only the first visited child gets the caller's prefix; later chunks follow their
          // predecessor directly.
          if (last != null) {
            chunkPrefix = "";
          } else {
            chunkPrefix = prefix;
          }
          // With only the default provider answering SQL, in "SELECT $id" the chunk before the
          // variable gets suffix ${$id}. An escape sequence is appended as its raw text.
          if (next != null) {
            IElementType nextElementType = next.getElementType();
            if (nextElementType == PhpStubElementTypes.VARIABLE) {
              chunkSuffix = getExtFragmentSubst(next, element, language);
            }
            else if (nextElementType == PhpTokenTypes.ESCAPE_SEQUENCE) {
              chunkSuffix = next.getText();
            }
            else {
              chunkSuffix = "";
            }
          } else {
            chunkSuffix = suffix;
          }
          registrar.addPlace(chunkPrefix, chunkSuffix, expr, range);
          injected = true;
        } else if (type == PhpStubElementTypes.VARIABLE) {
          strict = false;
        }

        last = child;
        child = next;
      }
      return new InjectionResult(injected, strict);
    } else if (element instanceof ParenthesizedExpression) {
      final PhpPsiElement contained = ((ParenthesizedExpression)element).getArgument();
      if (contained != null) {
        return processStringLiteral(contained, registrar, prefix, suffix, language);
      }
    } else if (element instanceof BinaryExpression) {
      final BinaryExpression expr = (BinaryExpression)element;
      final IElementType operation = expr.getOperationType();
      if (operation != null && operation == PhpTokenTypes.opCONCAT) {
        final PsiElement left = expr.getLeftOperand();
        final PsiElement right = expr.getRightOperand();
        // Operands are tested with no context, so only genuine string parts qualify.
        final boolean isLeftString = left != null && isStringLiteralPart(left, null);
        final boolean isRightString = right != null && isStringLiteralPart(right, null);
        InjectionResult result = InjectionResult.EMPTY;
        // A non-string right operand becomes the left side's suffix placeholder, and a non-string
        // left one the right side's prefix. If 'a' . $x . 'b' parses as ('a' . $x) . 'b', then 'a'
        // gets a suffix from $x and 'b' an empty prefix.
        if (isLeftString) {
          final String leftSuffix;
          if (isRightString) {
            leftSuffix = "";
          } else {
            leftSuffix = right != null ? getExtFragmentSubst(right.getNode(), element, language) : "";
          }
          result = result.append(processStringLiteral(left, registrar, prefix, leftSuffix, language));
        }
        if (isRightString) {
          final String rightPrefix;
          if (isLeftString) {
            rightPrefix = "";
          } else {
            rightPrefix = left != null ? getExtFragmentSubst(left.getNode(), element, language) : "";
          }
          result = result.append(processStringLiteral(right, registrar, rightPrefix, suffix, language));
        }
        return result;
      }
    }

    return InjectionResult.EMPTY;
  }

  static final TokenSet literals = TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, PhpTokenTypes.HEREDOC_CONTENTS);
  static final TokenSet quotes = TokenSet.create(PhpTokenTypes.chLDOUBLE_QUOTE, PhpTokenTypes.chRDOUBLE_QUOTE, PhpTokenTypes.chLSINGLE_QUOTE, PhpTokenTypes.chRSINGLE_QUOTE);

  /**
   * Takes the first non-empty answer from the project's extensions, then falls back to the SQL
   * default. If that declines too, the literal EXTERNAL_FRAGMENT is used, so the result is never
   * null.
   */
  private static String getExtFragmentSubst(ASTNode node, PsiElement context, Language language) {
    String fragment = null;
    for (PhpInjectionExternalFragmentSubstProvider extension : PhpInjectionExternalFragmentSubstProvider.EP_NAME.getExtensions(context.getProject())) {
      final String s = extension.getExtFragmentSubst(node, context, language);
      if (StringUtil.isNotEmpty(s)) {
        fragment = s;
        break;
      }
    }
    if (fragment == null) {
      fragment = DefaultSQLInPhpInjectionExternalFragmentSubstProvider.INSTANCE.getExtFragmentSubst(node, context, language);
    }
    return fragment != null ? fragment : "EXTERNAL_FRAGMENT";
  }
}
