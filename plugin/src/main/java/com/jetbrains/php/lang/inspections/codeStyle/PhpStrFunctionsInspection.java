/*
 * Flags PHP comparisons built around strpos or substr calls and offers a quick fix that replaces
 * the whole comparison with a single str_contains, str_starts_with or str_ends_with call. The
 * visitor looks at each function call that is a direct operand of a binary expression. It first
 * tries the strpos-against-false check, and only when that registers nothing does it try the
 * substr patterns and then strpos compared with zero. Each registered fix keeps the comparison,
 * haystack and needle, and on invocation swaps the comparison for a call rebuilt from their source
 * text.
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
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggests replacing strpos()/substr() comparisons with the PHP 8.0 string functions:
 * strpos($haystack, $needle) !== false => str_contains($haystack, $needle)
 * strpos($haystack, $needle) === false => !str_contains($haystack, $needle)
 * strpos($haystack, $needle) === 0 => str_starts_with($haystack, $needle)
 * substr($haystack, 0, strlen($needle)) === $needle => str_starts_with($haystack, $needle)
 * substr($haystack, -strlen($needle)) === $needle => str_ends_with($haystack, $needle)
 */
public class PhpStrFunctionsInspection extends PhpInspection {

    /**
     * Builds a fresh visitor per inspection run; its helper methods close over holder, so every
     * problem they register lands in the same holder.
     */
    @Override
    public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpFunctionCall(FunctionReference strFunctionReference) {
                if (!checkStrPosToStrContains(strFunctionReference)) {
                    checkSubstrToStartsWith(strFunctionReference);
                }
            }


            // Returns true only when a problem was registered, so a false result covers both no
            // match and a match whose fix could not be built.
            private boolean checkStrPosToStrContains(FunctionReference strFunctionReference) {
                if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strFunctionReference, "strpos")) {
                    PsiElement referenceParent = strFunctionReference.getParent();
                    if (referenceParent instanceof BinaryExpression) {
                        // str_contains has no offset argument, so strpos($s, 'a', 3) !== false is
                        // skipped: it searches from position 3 and a rewrite could change the
                        // result.
                        if (!thirdParameterZeroOrAbsent(strFunctionReference)) {
                            return false;
                        }

                        BinaryExpression binaryExpression = (BinaryExpression)referenceParent;
                        IElementType operationType = binaryExpression.getOperationType();

                        // Taking the opposite operand makes the check work on either side, so
                        // false !== strpos($a, $b) matches as well.
                        PsiElement oppositeOperand = getOppositeOperand(strFunctionReference, binaryExpression);
                        if (PhpLangUtil.isFalse(oppositeOperand)) {
                            // Only strict operators are matched: under a loose comparison a match
                            // at position 0 equals false, and the rewrite would change the
                            // meaning.
                            if (operationType == PhpTokenTypes.opNOT_IDENTICAL) {
                                return registerStrContainsFix(strFunctionReference, binaryExpression, false);
                            }
                            else if (operationType == PhpTokenTypes.opIDENTICAL) {
                                // === false means the needle was not found, hence the negated
                                // str_contains.
                                return registerStrContainsFix(strFunctionReference, binaryExpression, true);
                            }
                        }
                    }
                }

                return false;
            }


            private boolean registerStrContainsFix(FunctionReference strFunctionReference,
                                                   BinaryExpression binaryExpression,
                                                   boolean negation) {
                LocalQuickFix fix = PhpReplaceWithStrFunctionQuickFixBase.createStrContainsFix(strFunctionReference,
                                                                                               binaryExpression, negation);
                // A null fix means strpos lacks its haystack or needle argument, as in strpos($a)
                // !== false; returning false lets the substr and zero checks run.
                if (fix == null) {
                    return false;
                }
                // The problem sits on the whole comparison because the fix replaces that element.
                holder.registerProblem(binaryExpression,
                                       PhpBundle.message("inspection.str.functions.strpos.call.can.be.converted.to.strcontains"),
                                       fix);

                return true;
            }


            // Handles only === comparisons: first the two substr forms, then strpos === 0. As a
            // result strpos(...) !== 0 and substr(...) !== $n are never reported.
            private void checkSubstrToStartsWith(FunctionReference strFunctionReference) {
                BinaryExpression binaryExpression = ObjectUtils.tryCast(strFunctionReference.getParent(), BinaryExpression.class);
                if (binaryExpression == null || binaryExpression.getOperationType() != PhpTokenTypes.opIDENTICAL) {
                    return;
                }

                if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strFunctionReference, "substr")) {
                    // The needle here is whatever stands on the other side of ===, whichever side
                    // the substr call is on.
                    PsiElement rightOperand = getOppositeOperand(strFunctionReference, binaryExpression);
                    if (strStartsWith(strFunctionReference, binaryExpression, rightOperand) ||
                        strEndsWith(strFunctionReference, binaryExpression, rightOperand)) {
                        return;
                    }
                }

                // Also reached by substr calls that matched neither form; for those the strpos
                // name check below ends the call without a report.
                checkStrPosWithZeroComparison(strFunctionReference, binaryExpression);
            }


            private void checkStrPosWithZeroComparison(FunctionReference strFunctionReference, BinaryExpression binaryExpression) {
                // A non-zero or non-literal offset such as strpos($s, $p, $i) === 0 tests a
                // position other than the string's start, so it cannot become str_starts_with.
                if (!thirdParameterZeroOrAbsent(strFunctionReference)) {
                    return;
                }


                if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strFunctionReference, "strpos")) {
                    PsiElement zeroCandidate = getOppositeOperand(strFunctionReference, binaryExpression);
                    // Only a literal 0 qualifies, so strpos($s, $p) === $zero is not reported even
                    // when $zero holds 0.
                    if (isZero(zeroCandidate)) {
                        // The needle is strpos's second argument; if that argument is missing the
                        // factory returns null and nothing is registered.
                        LocalQuickFix fix =
                            PhpReplaceWithStrFunctionQuickFixBase.createStrStartsWithFix(strFunctionReference,
                                                                                         strFunctionReference.getParameter(1),
                                                                                         binaryExpression);
                        if (fix != null) {
                            holder.registerProblem(binaryExpression,
                                                   PhpBundle.message(
                                                       "inspection.str.functions.strpos.call.can.be.converted.to.strstartswith"), fix);
                        }
                    }
                }
            }


            // Matches substr($h, 0, strlen($n)) === $n: the length argument must be a global
            // strlen call, the start a literal 0, and strlen's argument equivalent to the compared
            // operand. For example, substr($s, 0, strlen($p)) === $p matches, but the same call
            // compared with $q does not.
            private boolean strStartsWith(FunctionReference strFunctionReference,
                                          BinaryExpression binaryExpression,
                                          PsiElement needle) {
                PsiElement functionReferenceParameter = strFunctionReference.getParameter(2);
                // Argument index 2 is substr's length and index 1 its start.
                if (functionReferenceParameter instanceof FunctionReference && isZero(strFunctionReference.getParameter(1))) {
                    FunctionReference strlenFunctionReference = (FunctionReference)functionReferenceParameter;
                    if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strlenFunctionReference, "strlen")) {
                        PsiElement firstParameter = strlenFunctionReference.getParameter(0);
                        // Requires strlen's argument and the compared operand to be equivalent PSI
                        // subtrees, so the length taken is exactly the needle's length.
                        if (firstParameter != null &&
                            needle != null &&
                            PsiEquivalenceUtil.areElementsEquivalent(firstParameter, needle)) {

                            LocalQuickFix fix =
                                PhpReplaceWithStrFunctionQuickFixBase.createStrStartsWithFix(strFunctionReference, needle, binaryExpression);
                            if (fix != null) {
                                holder.registerProblem(binaryExpression,
                                                       PhpBundle.message(
                                                           "inspection.str.functions.substr.call.can.be.converted.to.strstartswith"),
                                                       fix);

                                // True only after registering, so when no fix could be built
                                // strEndsWith still gets its turn.
                                return true;
                            }
                        }
                    }
                }

                return false;
            }

            // Matches substr($h, -strlen($n)) === $n, where the start argument is a unary minus
            // applied to a global strlen call whose argument is equivalent to the compared
            // operand.
            private boolean strEndsWith(FunctionReference strFunctionReference,
                                        BinaryExpression binaryExpression,
                                        PsiElement needle) {
                PsiElement functionReferenceParameter = strFunctionReference.getParameter(1);
                // A plain negative literal such as substr($s, -3) === 'abc' is not matched,
                // because the start must be a unary expression.
                if (!(functionReferenceParameter instanceof UnaryExpression)) {
                    return false;
                }
                UnaryExpression unaryExpression = (UnaryExpression)functionReferenceParameter;
                // The minus must wrap a function reference directly, so -strlen($n) qualifies
                // while a plain negated variable like -$len does not.
                if (PhpPsiUtil.isOfType(unaryExpression.getOperation(), PhpTokenTypes.opMINUS) &&
                    unaryExpression.getValue() instanceof FunctionReference) {
                    FunctionReference strlenFunctionReference = (FunctionReference)unaryExpression.getValue();
                    if (PhpArrayMapCanBeConvertedToLoopInspection.isGlobalFunctionCallWithName(strlenFunctionReference, "strlen")) {
                        PsiElement firstParameter = strlenFunctionReference.getParameter(0);
                        // As in strStartsWith, the strlen argument and the compared operand must
                        // be equivalent, so the suffix length equals the needle's length.
                        if (firstParameter != null &&
                            needle != null &&
                            PsiEquivalenceUtil.areElementsEquivalent(firstParameter, needle)) {

                            LocalQuickFix fix =
                                PhpReplaceWithStrFunctionQuickFixBase.createStrEndsWithFix(strFunctionReference, needle, binaryExpression);
                            if (fix != null) {
                                holder.registerProblem(binaryExpression,
                                                       PhpBundle.message(
                                                           "inspection.str.functions.substr.call.can.be.converted.to.strendswith"),
                                                       fix);

                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        };
    }

    /**
     * Index 2 is the third argument, strpos's offset. It passes when absent or a literal 0:
     * strpos($a, $b, 0) passes, strpos($a, $b, $i) does not.
     */
    private static boolean thirdParameterZeroOrAbsent(FunctionReference strFunctionReference) {
        PsiElement offsetParameter = strFunctionReference.getParameter(2);
        return offsetParameter == null || isZero(offsetParameter);
    }

    private static @Nullable PsiElement getOppositeOperand(FunctionReference currentOperand, BinaryExpression binaryExpression) {
        PsiElement left = binaryExpression.getLeftOperand();
        PsiElement right = binaryExpression.getRightOperand();
        // The operands are compared by identity. A missing operand in incomplete code makes the
        // result null, which is why needle parameters are checked for null later on.
        return left == currentOperand ? right : left;
    }

    /**
     * True only for a number literal whose text is exactly "0"; 00, 0.0 and 0x0 all fail the text
     * check.
     */
    private static boolean isZero(@Nullable PsiElement startIndex) {
        return PhpPsiUtil.isOfType(startIndex, PhpElementTypes.NUMBER) &&
               startIndex.getText().equals("0");
    }

    @Override
    protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
        // str_contains, str_starts_with and str_ends_with were added in PHP 8.0, so projects at
        // lower language levels get no reports.
        return PhpLanguageLevel.PHP800;
    }

    /**
     * Quick fix whose start element is the comparison to replace and whose end element is the
     * haystack argument. The needle is held separately in a smart pointer.
     */
    private static class PhpReplaceWithStrFunctionQuickFixBase extends LocalQuickFixOnPsiElement {

        private final String myFunctionName;
        /**
         * A smart pointer follows the needle across PSI changes between registration and
         * invocation, and yields null if the needle no longer exists.
         */
        private final SmartPsiElementPointer<PsiElement> myNeedle;

        protected PhpReplaceWithStrFunctionQuickFixBase(@NotNull String functionName,
                                                        @NotNull PsiElement elementToReplace,
                                                        @NotNull PsiElement haystack,
                                                        @NotNull PsiElement needle) {
            // LocalQuickFixOnPsiElement keeps these two elements and passes them back to invoke as
            // elementToReplace and haystack.
            super(elementToReplace, haystack);
            myFunctionName = functionName;
            myNeedle = SmartPointerManager.getInstance(needle.getProject()).createSmartPsiElementPointer(needle);
        }

        @Override
        public @IntentionName @NotNull String getText() {
            // The displayed text equals the family name, which is built from the target function
            // name.
            return getFamilyName();
        }

        @Override
        public @IntentionFamilyName @NotNull String getFamilyName() {
            return PhpBundle.message("intention.family.name.replace.with", myFunctionName);
        }

        @Override
        public void invoke(@NotNull Project project,
                           @NotNull PsiFile file,
                           @NotNull PsiElement elementToReplace,
                           @NotNull PsiElement haystack) {
            PsiElement needle = myNeedle.getElement();
            // If the needle has disappeared since registration, the fix quietly does nothing.
            if (needle == null) {
                return;
            }

            // Replaces the entire comparison, the strpos or substr call together with its operator
            // and other operand, with the rebuilt expression.
            elementToReplace.replace(createElementToReplace(project, haystack, needle));
        }

        @NotNull
        protected PsiElement createElementToReplace(@NotNull Project project, @NotNull PsiElement haystack, PsiElement needle) {
            // Rebuilt from source text: haystack $s and needle 'a' with str_contains give
            // str_contains($s, 'a'). Argument text, including any comments inside it, is copied
            // verbatim.
            return PhpPsiElementFactory.createFunctionReference(project,
                                                                String.format("%s(%s, %s)",
                                                                              myFunctionName,
                                                                              haystack.getText(),
                                                                              needle.getText()));
        }

        public static @Nullable LocalQuickFix createStrContainsFix(FunctionReference strFunctionReference,
                                                                   BinaryExpression binaryExpression,
                                                                   boolean negation) {
            PsiElement haystack = strFunctionReference.getParameter(0);
            PsiElement needle = strFunctionReference.getParameter(1);

            // Returns null when either strpos argument is missing. Otherwise it creates an
            // anonymous subclass so that the negated form can wrap the call.
            return (haystack == null || needle == null) ? null : new PhpReplaceWithStrFunctionQuickFixBase("str_contains",
                                                                                                           binaryExpression,
                                                                                                           haystack, needle) {
                @Override
                protected @NotNull PsiElement createElementToReplace(@NotNull Project project,
                                                                     @NotNull PsiElement haystack,
                                                                     PsiElement needle) {
                    PsiElement elementToReplace = super.createElementToReplace(project, haystack, needle);
                    // For strpos($s, 'a') === false this parses "!str_contains($s, 'a')" as a
                    // unary expression; without negation the call is used as is.
                    elementToReplace =
                        negation ? PhpPsiElementFactory.createPhpPsiFromText(project, UnaryExpression.class,
                                                                             "!" + elementToReplace.getText())
                                 : elementToReplace;
                    return elementToReplace;
                }
            };
        }

        /**
         * The needle is passed in because it comes from different places: strpos's second argument
         * for the === 0 form, and the compared operand for the substr form.
         */
        public static @Nullable LocalQuickFix createStrStartsWithFix(FunctionReference strFunctionReference,
                                                                     PsiElement needle,
                                                                     BinaryExpression binaryExpression) {
            PsiElement haystack = strFunctionReference.getParameter(0);

            return (haystack == null || needle == null) ? null : new PhpReplaceWithStrFunctionQuickFixBase("str_starts_with",
                                                                                                           binaryExpression,
                                                                                                           haystack, needle);
        }

        public static @Nullable LocalQuickFix createStrEndsWithFix(FunctionReference strFunctionReference,
                                                                   PsiElement needle,
                                                                   BinaryExpression binaryExpression) {
            // The haystack is the first argument of the substr call; a missing one yields null and
            // no problem is registered.
            PsiElement haystack = strFunctionReference.getParameter(0);

            return (haystack == null || needle == null) ? null : new PhpReplaceWithStrFunctionQuickFixBase("str_ends_with",
                                                                                                           binaryExpression,
                                                                                                           haystack, needle);
        }
    }
}
