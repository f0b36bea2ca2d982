/*
 * Flags PHP constructs that the project's configured language level does not support, and offers a
 * quick fix that raises that level. The visitor built for each file matches particular syntax
 * shapes and hands each match to checkFeature. checkFeature reads the level from the project
 * configuration on every call, and only when that level lacks the feature does it register a
 * problem. The problem carries one of two shared quick-fix instances. Applying the fix writes the
 * chosen level back to the project configuration, so later passes read the new level.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLanguageLevelInspection extends PhpInspection {
    private static final String DISPLAY_NAME = PhpBundle.message("inspection.language.level.display.name");

    @Nls
    @NotNull
    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @NotNull
    @Override
    public String[] getGroupPath() {
        return GROUP_PATH_GENERAL;
    }

    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        return HighlightDisplayLevel.ERROR;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        // A new anonymous visitor is created for each call and captures holder; every visit method
        // below reports through it via checkFeature.
        return new PhpElementVisitor() {
            @Override
            public void visitPhpArrayCreationExpression(ArrayCreationExpression arrayCreationExpression) {
                // Only the bracket form such as [1, 2] is checked; the array(1, 2) form never
                // reaches checkFeature.
                if(arrayCreationExpression.isShortSyntax()) {
                    checkFeature(holder, PhpLanguageFeature.SHORT_ARRAY_SYNTAX, arrayCreationExpression);
                }
            }

            @Override
            public void visitPhpArrayAccessExpression(ArrayAccessExpression arrayAccessExpression) {
                // Only indexing a call result, e.g. foo()[0], is checked; indexing a variable such
                // as $a[0] is not.
                if (arrayAccessExpression.getValue() instanceof FunctionReference) {
                    checkFeature(holder, PhpLanguageFeature.ARRAY_DEREFERENCING, arrayAccessExpression);
                }
            }

            @Override
            public void visitPhpBreak(PhpBreak breakStatement) {
                checkBreakContinueArgument(breakStatement.getArgument(), PhpLanguageFeature.VAR_BREAK_ARGUMENT);
            }

            @Override
            public void visitPhpContinue(PhpContinue continueStatement) {
                checkBreakContinueArgument(continueStatement.getArgument(), PhpLanguageFeature.VAR_CONTINUE_ARGUMENT);
            }

            // Shared by break and continue. A null argument (a bare break) is ignored. One level
            // of parentheses is stripped before the type test, so break (2) counts as the number
            // 2, while break $n is reported.
            private void checkBreakContinueArgument(@Nullable PsiElement argument, @NotNull PhpLanguageFeature languageFeature) {
                if(argument != null) {
                    PsiElement element = argument instanceof ParenthesizedExpression ? ParenthesizedExpression.unparenthesize((ParenthesizedExpression) argument) : argument;
                    if(element.getNode().getElementType() != PhpElementTypes.NUMBER) {
                        // The problem is anchored on the original argument, parentheses included,
                        // not on the unwrapped element.
                        checkFeature(holder, languageFeature, argument);
                    }
                }
            }

            @Override
            public void visitPhpClass(PhpClass clazz) {
                // The problem is placed on the declaration's first child rather than on the whole
                // trait body.
                if(clazz.isTrait()) {
                    checkFeature(holder, PhpLanguageFeature.TRAITS, clazz.getFirstChild());
                }
            }

            @Override
            public void visitPhpVariable(Variable variable) {
                // Only uses of $this are checked, not declarations; the name is compared without
                // the dollar sign through equalsVariableNames.
                if (!variable.isDeclaration() && PhpLangUtil.equalsVariableNames("this", variable.getName())) {
                    Function function = variable.getParentOfType(Function.class);
                    // Only the nearest enclosing Function is tested, and it must be a closure that
                    // is not a Method.
                    if (function != null && function.isClosure() && !(function instanceof Method)) {
                        checkFeature(holder, PhpLanguageFeature.THIS_IN_CLOSURE, variable);
                    }
                }
            }

            @Override
            public void visitPhpNewExpression(NewExpression expression) {
                // Arguments of new Foo(&$x) go through the same call-time reference check as
                // ordinary calls.
                checkCallTimePassByReference(expression);
                PsiElement parent = expression.getParent();
                // A FieldReference or MethodReference parent means the new expression is the
                // object of a member access, as in (new Foo)->bar().
                if (parent instanceof FieldReference || parent instanceof MethodReference) {
                    checkFeature(holder, PhpLanguageFeature.CLASS_MEMBER_ACCESS_ON_INSTANTIATION, expression);
                }
            }

            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                checkCallTimePassByReference(reference);

                // For static calls, the PSI child after the first one is tested; a string literal
                // in that position is what gets reported.
                if (reference.isStatic()) {
                    PhpPsiElement child = reference.getFirstPsiChild();
                    if(child != null) {
                        PhpPsiElement ref = child.getNextPsiSibling();
                        if(ref instanceof StringLiteralExpression) {
                            checkFeature(holder, PhpLanguageFeature.LITERAL_IN_STATIC_CALL, ref);
                        }
                    }
                }
            }

            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
                checkCallTimePassByReference(reference);
            }

            // Used by new expressions, method calls and function calls. It looks up a single &
            // token among the direct children of the argument list, as in foo(&$x), so each call
            // produces at most one problem. Calls without an argument list are skipped.
            private void checkCallTimePassByReference(@NotNull ParameterListOwner parameterListOwner) {
                ParameterList parameterList = parameterListOwner.getParameterList();
                if (parameterList != null) {
                    PsiElement bitOperator = PhpPsiUtil.getChildOfType(parameterList, PhpTokenTypes.opBIT_AND);
                    if (bitOperator != null) {
                        checkFeature(holder, PhpLanguageFeature.CALL_TIME_PASS_BY_REFERENCE, bitOperator);
                    }
                }
            }

            @Override
            public void visitPhpExpression(PhpExpression expression) {
                // A NUMBER node whose text starts with 0b, e.g. 0b101, is reported; other numeric
                // forms are left alone.
                if (expression.getNode().getElementType() == PhpElementTypes.NUMBER && expression.getText().startsWith("0b")) {
                    checkFeature(holder, PhpLanguageFeature.BINARY_LITERAL, expression);
                }
            }

            @Override
            public void visitPhpUse(PhpUse expression) {
                // A use statement inside a class body imports a trait, so it is reported under the
                // TRAITS feature, anchored on the first child of the statement's parent.
                if(expression.getParentOfType(PhpClass.class) != null) {
                    checkFeature(holder, PhpLanguageFeature.TRAITS, expression.getParent().getFirstChild());
                }
            }
        };
    }

    private static void checkFeature(@NotNull ProblemsHolder holder, @NotNull PhpLanguageFeature languageFeature, @NotNull PsiElement psiElement) {
        // The level is read from the project configuration on every call, so a change made by the
        // quick fix applies to the next pass.
        PhpLanguageLevel languageLevel = PhpProjectConfigurationFacade.getInstance(holder.getProject()).getLanguageLevel();
        if (!languageLevel.hasFeature(languageFeature)) {
            PhpLanguageLevel preferableLanguageLevel;
            // Chooses the level to suggest: a project on PHP530 is offered PHP540, and any other
            // level lacking the feature is offered PHP530. For example, short array syntax found
            // under PHP530 yields the PHP540 fix.
            switch (languageLevel) {
                case PHP530:
                    preferableLanguageLevel = PhpLanguageLevel.PHP540;
                    break;
                default:
                    preferableLanguageLevel = PhpLanguageLevel.PHP530;
                    break;
            }
            // The message comes from the feature itself. The fix is one of the shared instances
            // from getInstance, not a new object.
            holder.registerProblem(psiElement, languageFeature.getNotSupportedErrorMessage(), SwitchLanguageLevelQuickFix.getInstance(preferableLanguageLevel));
        }
    }

    /**
     * The constructor is private, so these two eagerly built instances, obtained through
     * getInstance, are the only ones.
     */
    public static class SwitchLanguageLevelQuickFix implements LocalQuickFix {
        private static final LocalQuickFix SET_PHP53 = new SwitchLanguageLevelQuickFix(PhpLanguageLevel.PHP530);
        private static final LocalQuickFix SET_PHP54 = new SwitchLanguageLevelQuickFix(PhpLanguageLevel.PHP540);

        @NotNull
        private final String myName;
        @NotNull
        private final PhpLanguageLevel myLanguageLevel;

        private SwitchLanguageLevelQuickFix(@NotNull PhpLanguageLevel languageLevel) {
            myLanguageLevel = languageLevel;
            // The display name is built once from the bundle template with the level's presentable
            // name filled in.
            myName = PhpBundle.message("inspection.language.level.quick.fix.switch.language.level.name.0", myLanguageLevel.getPresentableName());
        }

        @NotNull
        @Override
        public String getName() {
            return myName;
        }

        @NotNull
        @Override
        public String getFamilyName() {
            // The family name equals the name, so the PHP530 and PHP540 fixes report different
            // families.
            return getName();
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // Only the project-wide level is changed; the descriptor and the flagged element are
            // not touched.
            PhpProjectConfigurationFacade.getInstance(project).setLanguageLevel(myLanguageLevel);
        }

        /**
         * PHP530 maps to the 5.3 fix, and every other input maps to the 5.4 fix.
         */
        public static LocalQuickFix getInstance(@NotNull PhpLanguageLevel languageLevel) {
            switch (languageLevel) {
                case PHP530:
                    return SET_PHP53;
                default:
                    return SET_PHP54;
            }
        }
    }
}
