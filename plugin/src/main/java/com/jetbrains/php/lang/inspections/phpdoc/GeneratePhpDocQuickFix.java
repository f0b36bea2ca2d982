/*
 * A quick fix that builds a PhpDoc comment for the element a problem is reported on and inserts it
 * above the enclosing declaration or statement. applyFix maps the reported token to two elements:
 * the one to document and the one the comment goes before. PhpDocCommentGenerator builds the
 * comment, and after insertion the caret is moved onto a marker within the inserted range in the
 * selected editor. The two shared instances differ only in the onTheFly flag passed to the
 * generator.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

// Invokes PhpDoc comment construction

public class GeneratePhpDocQuickFix implements LocalQuickFix {
    public static final GeneratePhpDocQuickFix INSTANCE = new GeneratePhpDocQuickFix(false);
    public static final GeneratePhpDocQuickFix ON_THE_FLY = new GeneratePhpDocQuickFix(true);
    public static final String NAME = "Generate PHPDoc Comment";
    /**
     * Forwarded unchanged to constructDocComment; the constructor is private, so INSTANCE (false)
     * and ON_THE_FLY (true) are the only instances.
     */
    private final boolean myOnTheFly;

    private GeneratePhpDocQuickFix(boolean onTheFly) {
        myOnTheFly = onTheFly;
    }

    @NotNull
    public String getFamilyName() {
        return NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement element = descriptor.getPsiElement();
        PsiElement afterElement = null;
        PsiElement commented = null;
        // The token type chooses how the documented element and the insertion point are found.
        final IElementType elementType = element.getNode().getElementType();

        // For a name token the parent is the declaration. A field or constant name is lifted one
        // more level, so the comment is placed before the whole enclosing declaration, and that
        // outer element is also what gets documented.
        if (elementType == PhpTokenTypes.IDENTIFIER) {
            afterElement = element.getParent();
            if (afterElement instanceof Field || afterElement instanceof Constant) {
                afterElement = afterElement.getParent();
            }
            commented = afterElement;
        } else if (elementType == PhpTokenTypes.VARIABLE) {
            // For a variable token the nearest enclosing Field is documented and the comment goes
            // before its parent. Without such a field, afterElement stays null.
            commented = PhpPsiUtil.getParentByCondition(element, true, Field.INSTANCEOF);

            if (commented != null) {
                afterElement = commented.getParent();
            }
        } else if (elementType == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE || elementType == PhpTokenTypes.STRING_LITERAL) {
            // For a string literal the enclosing Constant is documented, and the comment goes
            // before the Statement that contains it.
            commented = PhpPsiUtil.getParentByCondition(element, true, Constant.INSTANCEOF);

            if (commented != null) {
                afterElement = PhpPsiUtil.getParentByCondition(commented, Statement.INSTANCEOF);
            }
        }
        // Any other token type, or a missing ancestor, leaves afterElement null, and the fix does
        // nothing.
        if (afterElement == null) return;

        // The generator may return null, in which case nothing is inserted.
        PhpDocComment docComment = PhpDocCommentGenerator.constructDocComment(project, commented, myOnTheFly);

        if (docComment != null) {
            TextRange range = PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(afterElement, docComment);
            // The caret is moved only when an editor is selected; otherwise the comment is
            // inserted and the caret is left as it is.
            final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

            if (editor != null) {
                PhpDocCommentGenerator.tryMoveCaretOnMarker(editor, range);
            }
        }
    }
}
