/*
 * Flags PHP comparisons built from strpos or substr calls that can be written with the PHP 8
 * functions str_contains, str_starts_with or str_ends_with, and offers a quick fix that rewrites
 * the whole comparison. The visitor looks at each function call whose parent is a binary
 * expression. It tries three patterns in order: strpos compared strictly with false, then substr
 * compared with a needle whose length matches the substr bounds, then strpos compared strictly
 * with zero. A call gets at most one problem, because the chain stops at the first check that
 * registers one. The fix keeps the haystack and needle and builds the new call from their text,
 * adding a leading "!" when the original operator was the negative one.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.StringEscapesTokenTypes.STRING_LITERAL_ESCAPES;
import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opEQUAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opIDENTICAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opMINUS;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opNOT_EQUAL;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opNOT_IDENTICAL;
import static com.jetbrains.php.lang.parser.PhpElementTypes.NUMBER;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.STRING;

public class PhpStrFunctionsInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference strFunctionReference) {
        // The str_contains check runs first; the substr and strpos-with-zero checks run only when
        // it registered nothing, so a call never gets two problems.
        if (!checkStrPosToStrContains(strFunctionReference)) {
          checkSubstrToStartsWith(strFunctionReference);
        }
      }

      // Matches `strpos($h, $n) !== false` or `=== false` with the call on either side and no
      // offset or a zero offset; returns true only when a problem was actually registered.
      private boolean checkStrPosToStrContains(FunctionReference strFunctionReference) {
        if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strFunctionReference, "strpos")) {
          PsiElement referenceParent = strFunctionReference.getParent();
          if (referenceParent instanceof BinaryExpression) {
            // A non-zero offset searches only the tail of the haystack, which str_contains cannot
            // express, so such calls are left alone.
            if (!thirdParameterZeroOrAbsent(strFunctionReference)) return false;

            BinaryExpression binaryExpression = (BinaryExpression)referenceParent;
            IElementType operationType = binaryExpression.getOperationType();

            if (!PhpLangUtil.isFalse(getOppositeOperand(strFunctionReference, binaryExpression))) return false;
            // Only strict operators qualify: under loose == a match at position 0 would also equal
            // false, so the meaning would change. The !== form maps to str_contains, and the ===
            // form maps to its negation.
            if (operationType == opNOT_IDENTICAL && registerStrContainsFix(strFunctionReference, binaryExpression, false) ||
                operationType == opIDENTICAL && registerStrContainsFix(strFunctionReference, binaryExpression, true)) {
              return true;
            }
          }
        }
        return false;
      }

      // Returns false when no fix can be built because strpos lacks its haystack or needle
      // argument, which lets the later checks still run.
      private boolean registerStrContainsFix(FunctionReference strFunctionReference, BinaryExpression binaryExpression, boolean negation) {
        @Nullable LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrContainsFix(strFunctionReference, binaryExpression,
                                                                                                 negation);
        if (fix == null) return false;

        holder.registerProblem(binaryExpression, PhpBundle.message("inspection.str.functions.strpos.call.can.be.converted.to.strcontains"),
                               fix);
        return true;
      }

      // The operand opposite the call serves as the needle. Strict operators are always accepted;
      // loose == and != are accepted only when isConvertibleFromString approves the other operand.
      private void checkSubstrToStartsWith(FunctionReference strFunctionReference) {
        BinaryExpression binaryExpression = tryCast(strFunctionReference.getParent(), BinaryExpression.class);
        if (binaryExpression == null) return;

        IElementType type = binaryExpression.getOperationType();
        PsiElement rightOperand = getOppositeOperand(strFunctionReference, binaryExpression);
        // notIdentical is true for !== and for an accepted !=, and it becomes the negation flag
        // passed to every fix below.
        boolean notIdentical = isAllowedNotIdentical(type, rightOperand);

        if (!isAllowedIdentical(type, rightOperand) && !notIdentical) return;
        // For substr the starts-with shape is tried before the ends-with shape; the first one that
        // registers a problem ends the method.
        if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strFunctionReference, "substr") &&
            (strStartsWith(strFunctionReference, binaryExpression, rightOperand, notIdentical) ||
             strEndsWith(strFunctionReference, binaryExpression, rightOperand, notIdentical))) {
          return;
        }
        // strpos compared with zero needs a strict operator, because strpos returns false on no
        // match and false == 0 holds under loose comparison.
        if (type == opIDENTICAL || type == opNOT_IDENTICAL) {
          checkStrPosWithZeroComparison(strFunctionReference, binaryExpression, notIdentical);
        }
      }

      // Matches `strpos($h, $n) === 0`; the needle here is strpos's second argument, since the
      // opposite operand is the literal 0.
      private void checkStrPosWithZeroComparison(FunctionReference strFunctionReference, BinaryExpression binaryExpression, boolean negation) {
        if (!thirdParameterZeroOrAbsent(strFunctionReference)) return;
        if (!PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strFunctionReference, "strpos") ||
            !isZero(getOppositeOperand(strFunctionReference, binaryExpression))) {
          return;
        }
        @Nullable LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.
          createStrStartsWithFix(strFunctionReference, strFunctionReference.getParameter(1), binaryExpression, negation);
        if (fix != null) {
          holder.registerProblem(binaryExpression, PhpBundle.message("inspection.str.functions.strpos.call.can.be.converted.to.strstartswith"), fix);
        }
      }

      // Matches `substr($h, 0, strlen($n)) === $n` or `substr($h, 0, 3) === 'abc'`. The start
      // argument must be the number literal 0, and the needle is the operand compared with the
      // call.
      private boolean strStartsWith(FunctionReference strFunctionReference,
                                    BinaryExpression binaryExpression, PsiElement needle, boolean negation) {
        PsiElement functionReferenceParameter = strFunctionReference.getParameter(2);
        if (!isZero(strFunctionReference.getParameter(1))) {
          return false;
        }
        if (functionReferenceParameter instanceof FunctionReference) {
          FunctionReference strlenFunctionReference = (FunctionReference)functionReferenceParameter;
          if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strlenFunctionReference, "strlen")) {
            PsiElement firstParameter = strlenFunctionReference.getParameter(0);
            // PsiEquivalenceUtil compares the two trees structurally, so the strlen argument must
            // be the same expression as the compared operand, e.g. `$n` in both places.
            if (firstParameter != null && needle != null && PsiEquivalenceUtil.areElementsEquivalent(firstParameter, needle)) {
              @Nullable LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase
                .createStrStartsWithFix(strFunctionReference, needle, binaryExpression, negation);
              if (fix != null) {
                holder.registerProblem(binaryExpression, PhpBundle.message("inspection.str.functions.substr.call.can.be.converted.to.strstartswith"), fix);
                return true;
              }
            }
          }
        }
        else if (needleIsStringLiteralWithValueLength(needle, functionReferenceParameter)) {
          @Nullable LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase
            .createStrStartsWithFix(strFunctionReference, needle, binaryExpression, negation);
          if (fix != null) {
            holder.registerProblem(binaryExpression, PhpBundle.message("inspection.str.functions.substr.call.can.be.converted.to.strstartswith"), fix);
            return true;
          }
        }
        return false;
      }

      // Matches substr with a suffix-shaped start, such as `substr($h, -strlen($n)) === $n`,
      // `substr($h, -3) === 'abc'` or `substr($h, strlen($h) - 3, 3) === 'abc'`;
      // getStrlenValueToCheck supplies the length expression that is checked against the needle.
      private boolean strEndsWith(FunctionReference strFunctionReference,
                                  BinaryExpression binaryExpression, PsiElement needle, boolean negation) {
        PsiElement value = getStrlenValueToCheck(strFunctionReference);
        if (value instanceof FunctionReference) {
          FunctionReference strlenFunctionReference = (FunctionReference)value;
          if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strlenFunctionReference, "strlen")) {
            PsiElement firstParameter = strlenFunctionReference.getParameter(0);
            if (firstParameter != null && needle != null && PsiEquivalenceUtil.areElementsEquivalent(firstParameter, needle)) {
              @Nullable LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrEndsWithFix(strFunctionReference, needle, binaryExpression, negation);
              if (fix != null) {
                holder.registerProblem(binaryExpression, PhpBundle.message("inspection.str.functions.substr.call.can.be.converted.to.strendswith"), fix);
                return true;
              }
            }
          }
        }
        else if (needleIsStringLiteralWithValueLength(needle, value)) {
          @Nullable LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrEndsWithFix(strFunctionReference, needle, binaryExpression, negation);
          if (fix != null) {
            holder.registerProblem(binaryExpression, PhpBundle.message("inspection.str.functions.substr.call.can.be.converted.to.strendswith"), fix);
            return true;
          }
        }
        return false;
      }

      // Returns the expression giving the suffix length, or null when the call has no suffix
      // shape. Without a length argument, the start must be a unary minus, and its operand is
      // returned: `-strlen($n)` gives `strlen($n)`, `-3` gives `3`.
      private PsiElement getStrlenValueToCheck(FunctionReference strFunctionReference) {
        PsiElement lengthParameter = strFunctionReference.getParameter(2);
        PsiElement posParameter = strFunctionReference.getParameter(1);

        if (lengthParameter == null) {
          if (posParameter instanceof UnaryExpression &&
              PhpPsiUtil.isOfType(((UnaryExpression)posParameter).getOperation(), opMINUS)
          ) {
            return ((UnaryExpression)posParameter).getValue();
          }
        }
        else {
          // With a length argument, the start must be `strlen(haystack) - X`, where the strlen
          // argument is equivalent to substr's first argument and X is equivalent to the length
          // argument; X is returned, e.g. 3 for `substr($h, strlen($h) - 3, 3)`.
          if (posParameter instanceof BinaryExpression) {
            PsiElement left = ((BinaryExpression)posParameter).getLeftOperand();
            if ((((BinaryExpression)posParameter).getOperationType() == opMINUS)) {
              PsiElement haystack = strFunctionReference.getParameter(0);
              if (left instanceof FunctionReference &&
                  PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName((FunctionReference)left, "strlen")) {
                PsiElement strlenArgument = ((FunctionReference)left).getParameter(0);
                PsiElement rightOperand = ((BinaryExpression)posParameter).getRightOperand();
                if (rightOperand != null && haystack != null && strlenArgument != null &&
                    PsiEquivalenceUtil.areElementsEquivalent(strlenArgument, haystack) &&
                    PsiEquivalenceUtil.areElementsEquivalent(rightOperand, lengthParameter)) {
                  return rightOperand;
                }
              }
            }
          }
        }
        return null;
      }
    };
  }

  /**
   * `===` is always accepted; `==` is accepted only when the compared operand passes
   * isConvertibleFromString.
   */
  private static boolean isAllowedIdentical(IElementType operationType, PsiElement operand) {
    return operationType == opIDENTICAL
           || operationType == opEQUAL && isConvertibleFromString(operand);
  }

  private static boolean isAllowedNotIdentical(IElementType operationType, PsiElement operand) {
    return operationType == opNOT_IDENTICAL
           || operationType == opNOT_EQUAL && isConvertibleFromString(operand);
  }

  /**
   * Builds a PhpType from the operand, makes it global through the project's index, and asks
   * whether the string type is convertible from it. A null operand, as in incomplete code, yields
   * false.
   */
  private static boolean isConvertibleFromString(PsiElement operand) {
    return operand != null && STRING.isConvertibleFrom(new PhpType().add(operand).global(operand.getProject()), PhpIndex.getInstance(operand.getProject()));
  }

  /**
   * The needle must be a string literal with no embedded variable, since interpolation makes its
   * length unknown. The value's text must equal the decoded length in decimal, so "a\n" needs the
   * value written as `2`.
   */
  private static boolean needleIsStringLiteralWithValueLength(PsiElement needle, PsiElement value) {
    if (needle instanceof StringLiteralExpression && PhpPsiUtil.getChildByCondition(needle, Variable.INSTANCEOF) == null &&
        isNumber(value, String.valueOf(countEscapedLength((StringLiteralExpression)needle)))
    ) {
      return true;
    }
    return false;
  }

  // Each escape sequence counts as a single character of the resulting string
  private static int countEscapedLength(StringLiteralExpression literal) {
    // The one-element array lets the lambda update the counter. The spliterator yields pieces of
    // the literal's contents with their token types; each escape piece adds 1, and any other piece
    // adds its text length, so "a\tb" counts 3.
    int[] length = {0};
    new PhpStringUtil.StringLiteralSpliterator(literal.getContents(), literal.isSingleQuote()).forEachRemaining(pair -> {
      if (STRING_LITERAL_ESCAPES.contains(pair.getSecond())) {
        length[0]++;
      }
      else {
        length[0] += pair.first.getLength();
      }
    });
    return length[0];
  }

  /**
   * strpos's third argument is the search offset; only an absent offset or the literal 0 means the
   * whole haystack is searched.
   */
  private static boolean thirdParameterZeroOrAbsent(FunctionReference strFunctionReference) {
    PsiElement offsetParameter = strFunctionReference.getParameter(2);
    return offsetParameter == null || isZero(offsetParameter);
  }

  /**
   * Uses identity, not equality: when the call is the left operand the right one is returned,
   * otherwise the left. The result can be null when an operand is missing.
   */
  private static @Nullable PsiElement getOppositeOperand(FunctionReference currentOperand, BinaryExpression binaryExpression) {
    PsiElement left = binaryExpression.getLeftOperand();
    PsiElement right = binaryExpression.getRightOperand();
    return left == currentOperand ? right : left;
  }

  private static boolean isZero(@Nullable PsiElement startIndex) {
    return isNumber(startIndex, "0");
  }

  /**
   * The raw text is compared, so `00`, `0.0` or `0x3` do not match "0" or "3" even though PHP
   * gives them equal values.
   */
  private static boolean isNumber(@Nullable PsiElement startIndex, String val) {
    return PhpPsiUtil.isOfType(startIndex, NUMBER) && startIndex.getText().equals(val);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // These replacement functions first appear in PHP 8.0, so 8.0 is the lowest language level
    // this inspection supports.
    return PhpLanguageLevel.PHP800;
  }

  /**
   * The comparison to replace and the haystack are passed to LocalQuickFixOnPsiElement, which
   * hands them back to invoke. The needle is held through a smart pointer so that it can still be
   * found after the file changes between registration and invocation.
   */
  private static class PhpReplaceWithStrFunctionQuickFixBase extends LocalQuickFixOnPsiElement {
    private final String myFunctionName;
    private final SmartPsiElementPointer<PsiElement> myNeedle;
    private final boolean myNegation;

    protected PhpReplaceWithStrFunctionQuickFixBase(@NotNull String functionName,
                                                    @NotNull PsiElement elementToReplace,
                                                    @NotNull PsiElement haystack,
                                                    @NotNull PsiElement needle,
                                                    boolean negation
    ) {
      super(elementToReplace, haystack);
      myFunctionName = functionName;
      myNeedle = SmartPointerManager.getInstance(needle.getProject()).createSmartPsiElementPointer(needle);
      myNegation = negation;
    }

    @Override
    public @IntentionName @NotNull String getText() {
      // The fix text is the same as its family name, e.g. the message built with "str_contains".
      return getFamilyName();
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", myFunctionName);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file,
                       @NotNull PsiElement elementToReplace,
                       @NotNull PsiElement haystack) {
      // If the needle no longer exists by the time the fix runs, nothing is changed.
      PsiElement needle = myNeedle.getElement();
      if (needle == null) return;

      PsiElement createdReplacement = createElementToReplace(project, haystack, needle);
      // For negation, the new call text is prefixed with "!" and reparsed as a unary expression,
      // so `strpos($h, $n) === false` becomes `!str_contains($h, $n)`.
      if (myNegation) {
        createdReplacement = PhpPsiElementFactory
          .createPhpPsiFromText(project, UnaryExpression.class,
                                "!" + createdReplacement.getText());

      }

      // The whole binary expression is replaced, so both the original call and the compared
      // operand disappear.
      elementToReplace.replace(createdReplacement);
    }

    protected @NotNull PsiElement createElementToReplace(@NotNull Project project,
                                                         @NotNull PsiElement haystack,
                                                         PsiElement needle) {
      // The arguments are placed as haystack then needle, the order used by str_contains,
      // str_starts_with and str_ends_with, and they are copied from their source text.
      return PhpPsiElementFactory
        .createFunctionReference(project,
                                 myFunctionName + "(" + haystack.getText() + ", " + needle.getText() + ")");
    }

    /**
     * The haystack and needle are strpos's first two arguments; the result is null when either is
     * missing.
     */
    public static @Nullable LocalQuickFix createStrContainsFix(FunctionReference strFunctionReference,
                                                               BinaryExpression binaryExpression, boolean negation) {
      PsiElement haystack = strFunctionReference.getParameter(0);
      PsiElement needle = strFunctionReference.getParameter(1);
      return haystack == null || needle == null
             ? null
             : new PhpReplaceWithStrFunctionQuickFixBase("str_contains", binaryExpression, haystack, needle, negation);
    }

    /**
     * The needle is passed in because it is either strpos's second argument or the operand
     * compared with a substr call; the result is null when either it or the haystack is missing.
     */
    public static @Nullable LocalQuickFix createStrStartsWithFix(FunctionReference strFunctionReference,
                                                                 PsiElement needle,
                                                                 BinaryExpression binaryExpression, boolean negation) {
      PsiElement haystack = strFunctionReference.getParameter(0);
      return haystack == null || needle == null
             ? null
             : new PhpReplaceWithStrFunctionQuickFixBase("str_starts_with", binaryExpression, haystack, needle, negation);
    }

    /**
     * Same as the starts-with factory, but it builds a str_ends_with call; the needle is the
     * operand compared with the substr call.
     */
    private static @Nullable LocalQuickFix createStrEndsWithFix(FunctionReference strFunctionReference,
                                                                PsiElement needle,
                                                                BinaryExpression binaryExpression, boolean negation) {
      PsiElement haystack = strFunctionReference.getParameter(0);
      return haystack == null || needle == null
             ? null
             : new PhpReplaceWithStrFunctionQuickFixBase("str_ends_with", binaryExpression, haystack, needle, negation);
    }
  }
}
