/*
 * Decides where PHP live templates may expand. The public isInContext(file, offset) checks that
 * the language at the offset is PHP, picks the PSI element there and passes it to the abstract
 * isInContext(element), which each nested type implements. The nested types form a hierarchy
 * through their base context class. The plain PHP type sits under EverywhereContextType and
 * accepts every element. The string literal, comment, expression, statement and class member types
 * sit under the plain PHP type and narrow the test with the private ancestor checks. Each nested
 * type inherits the same highlighter factory.
 */
package com.jetbrains.php.liveTemplates;

import com.intellij.codeInsight.template.EverywhereContextType;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.highlighter.PhpFileSyntaxHighlighter;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTemplateContextType extends TemplateContextType {
    protected PhpTemplateContextType(@NotNull @NonNls String id, @NotNull String presentableName, @Nullable Class<? extends TemplateContextType> baseContextType) {
        super(id, presentableName, baseContextType);
    }

    /**
     * Returns false before any element is looked up when the offset lies in a part of the file
     * that is in another language. A null element, such as at an offset past the last token, also
     * gives false.
     */
    public boolean isInContext(@NotNull PsiFile file, int offset) {
        if (PsiUtilCore.getLanguageAtOffset(file, offset).isKindOf(PhpLanguage.INSTANCE)) {
            PsiElement element = file.findElementAt(offset);
            // The caret often sits just after a word, where the element at the offset is
            // whitespace; stepping back one character tests the token before it, so with `foo |`
            // the element tested is `foo`. The offset > 0 guard keeps offset - 1 from going
            // negative.
            if (element instanceof PsiWhiteSpace && offset > 0) //on whitespace, use the preceding element
                element = file.findElementAt(offset - 1);
            return element != null && isInContext(element);
        }
        return false;
    }

    /**
     * Each context type implements this; it receives a non-null element already known to be in
     * PHP.
     */
    protected abstract boolean isInContext(@NotNull PsiElement element);

    @NotNull
    public SyntaxHighlighter createHighlighter() {
        // Each call builds a new highlighter over a code-fragment lexer.
        return new PhpFileSyntaxHighlighter(new PhpCodeFragmentLexer(true));
    }

    /**
     * True when an ancestor search from the element finds a StringLiteralExpression, so a caret
     * inside `'abc'` counts as in the literal.
     */
    private static boolean isStringLiteral(@NotNull PsiElement element) {
        return PhpPsiUtil.getParentByCondition(element, StringLiteralExpression.INSTANCEOF) != null;
    }

    /**
     * Runs the same kind of ancestor search for a PSI comment; unlike the other checks it passes
     * false as the flag argument.
     */
    private static boolean isComment(@NotNull PsiElement element) {
        return PhpPsiUtil.getParentByCondition(element, false, PhpPsiUtil.PSI_COMMENT_INSTANCEOF) != null;
    }

    /**
     * Works in two steps: first a Parameter above the element, with Statement given as the second
     * condition, then a Function above that Parameter. The result rests on the second lookup.
     */
    private static boolean isFunctionParameter(@NotNull PsiElement element) {
        Parameter parameter = PhpPsiUtil.getParentByCondition(element, true, Parameter.INSTANCEOF, Statement.INSTANCEOF);

        return PhpPsiUtil.getParentByCondition(parameter, true, Function.INSTANCEOF, Statement.INSTANCEOF) != null;
    }

    /**
     * Runs an ancestor search for a field reference such as `$obj->field`, again passing Statement
     * as the second condition.
     */
    private static boolean isFieldReference(@NotNull PsiElement element) {
        return PhpPsiUtil.getParentByCondition(element, true, FieldReference.INSTANCEOF, Statement.INSTANCEOF) != null;
    }

    /**
     * Runs an ancestor search for any PhpExpression; the expression context rules out the more
     * specific cases before relying on this.
     */
    private static boolean isExpression(@NotNull PsiElement element) {
        return PhpPsiUtil.getParentByCondition(element, true, PhpExpression.INSTANCEOF, Statement.INSTANCEOF) != null;
    }

    /**
     * Finds the enclosing Statement, with GroupStatement passed as the second condition, then
     * requires the element to start exactly where that statement starts.
     */
    private static boolean isStatement(@NotNull PsiElement element) {
        final Statement statement = PhpPsiUtil.getParentByCondition(element, true, Statement.INSTANCEOF, GroupStatement.INSTANCEOF);

        // Equal start offsets mean the token opens the statement. For `echo $x;` starting at 10,
        // the `echo` token at 10 passes while `$x` at 15 fails, so statement templates expand only
        // at a statement's beginning.
        return statement != null && statement.getTextRange().getStartOffset() == element.getTextRange().getStartOffset();
    }

    public static class PhpCodeTemplateContextType extends PhpTemplateContextType {
        protected PhpCodeTemplateContextType() {
            // This is the root PHP context, based on EverywhereContextType and accepting any
            // element, so it matches wherever the language check in isInContext(file, offset)
            // passes.
            super("PHP", "PHP", EverywhereContextType.class);
        }

        @Override
        protected boolean isInContext(@NotNull final PsiElement element) {
            return true;
        }
    }

    public static class PhpStringLiteralTemplateContextType extends PhpTemplateContextType {
        protected PhpStringLiteralTemplateContextType() {
            // Based on the plain PHP type, as are the narrower types below.
            super("PHP String Literal", "String literal", PhpCodeTemplateContextType.class);
        }

        @Override
        protected boolean isInContext(@NotNull final PsiElement element) {
            return isStringLiteral(element);
        }
    }

    public static class PhpCommentTemplateContextType extends PhpTemplateContextType {
        protected PhpCommentTemplateContextType() {
            super("PHP Comment", "Comment", PhpCodeTemplateContextType.class);
        }

        @Override
        protected boolean isInContext(@NotNull final PsiElement element) {
            return isComment(element);
        }
    }

    public static class PhpExpressionTemplateContextType extends PhpTemplateContextType {
        protected PhpExpressionTemplateContextType() {
            super("PHP Expression", "Expression", PhpCodeTemplateContextType.class);
        }

        @Override
        protected boolean isInContext(@NotNull final PsiElement element) {
            // The order of the checks does not change the result. Together they keep expression
            // templates out of function parameters, field references, string literals and comments
            // before isExpression is asked.
            return !isFunctionParameter(element) &&
                    !isFieldReference(element) &&
                    !isStringLiteral(element) &&
                    !isComment(element) &&
                    isExpression(element);
        }
    }

    public static class PhpStatementTemplateContextType extends PhpTemplateContextType {
        protected PhpStatementTemplateContextType() {
            super("PHP Statement", "Statement", PhpCodeTemplateContextType.class);
        }

        @Override
        protected boolean isInContext(@NotNull final PsiElement element) {
            // Rejects strings and comments, then requires the token to open a statement.
            return !isStringLiteral(element) && !isComment(element) && isStatement(element);
        }
    }

    public static class PhpClassMemberTemplateContextType extends PhpTemplateContextType {
        protected PhpClassMemberTemplateContextType() {
            super("PHP Class Member", "Class member", PhpCodeTemplateContextType.class);
        }

        @Override
        protected boolean isInContext(final @NotNull PsiElement element) {
            // Only the direct parent is checked, so an element deeper inside a member, whose
            // parent is not the PhpClass, fails.
            return element.getParent() instanceof PhpClass;
        }
    }
}
