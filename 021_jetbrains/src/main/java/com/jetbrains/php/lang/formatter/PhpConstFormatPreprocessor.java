/*
 * Before formatting runs, rewrites the constants true, false and null inside the given range to
 * upper case, each controlled by its own custom PHP setting. process checks that the node's PSI is
 * PHP, then a one-use visitor walks the whole subtree, edits the document text at each matching
 * constant reference, and commits the document so the PSI reflects the edits. Since each uppercase
 * form has the same length as the text it replaces, later offsets and the returned range stay
 * unchanged.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpConstFormatPreprocessor implements PreFormatProcessor{
    @Override
    public TextRange process(ASTNode element, TextRange range) {
        PsiElement psiElement = element.getPsi();
        // A node without PSI, or with PSI in a language other than PHP, is returned untouched.
        if (psiElement == null) {
            return range;
        }

        if (!psiElement.getLanguage().is(PhpLanguage.INSTANCE)) {
            return range;
        }
        return new PhpConstFormatter(psiElement).process(range);
    }


    /**
     * Holds the state for a single pass over one element; a new instance is created for each call
     * to process.
     */
    private static class PhpConstFormatter extends PhpElementVisitor {
        private Project myProject;
        private TextRange myRange;
        private Document myDocument;
        private PsiElement myElement;
        private PsiDocumentManager myDocumentManager;
        private PhpCodeStyleSettings myPhpCodeStyleSettings;


        private PhpConstFormatter(@NotNull PsiElement element) {
            myProject = element.getProject();
            myElement = element;
            PsiFile file = element.getContainingFile();
            myDocumentManager = PsiDocumentManager.getInstance(myProject);
            myDocument = myDocumentManager.getDocument(file);
            myPhpCodeStyleSettings = CodeStyleSettingsManager.getSettings(myProject).getCustomSettings(PhpCodeStyleSettings.class);
        }


        public TextRange process(TextRange range) {
            // Does no work when the file has no document or when both upper-case options are off;
            // in those cases the input range is returned as is.
            if (myDocument != null && (myPhpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST || myPhpCodeStyleSettings.UPPER_CASE_NULL_CONST)) {
                myRange = new TextRange(range.getStartOffset(), range.getEndOffset());

                myElement.accept(this);
                // The edits go to the document and not the PSI, so the commit is what brings the
                // tree back in line before formatting continues.
                myDocumentManager.commitDocument(myDocument);

                return myRange;
            }
            return range;
        }


        @Override
        public void visitPhpConstantReference(ConstantReference reference) {
            super.visitPhpConstantReference(reference);

            PsiElement child = reference.getFirstChild();
            if (child != null) {
                ASTNode node = child.getNode();
                // Only identifier tokens that lie wholly inside the range are changed; "True"
                // becomes "TRUE", which keeps the same four characters.
                if (node.getElementType() == PhpTokenTypes.IDENTIFIER && myRange.contains(child.getTextRange())) {
                    String constText = child.getText();
                    TextRange constRange = child.getTextRange();

                    if (("true".equalsIgnoreCase(constText) || "false".equalsIgnoreCase(constText)) && myPhpCodeStyleSettings.UPPER_CASE_BOOLEAN_CONST) {
                        myDocument.replaceString(constRange.getStartOffset(), constRange.getEndOffset(), constText.toUpperCase());
                    } else if ("null".equalsIgnoreCase(constText) && myPhpCodeStyleSettings.UPPER_CASE_NULL_CONST) {
                        myDocument.replaceString(constRange.getStartOffset(), constRange.getEndOffset(), constText.toUpperCase());
                    }
                }
            }
        }

        /**
         * Visiting every child here is what carries the walk below the element passed to accept.
         */
        @Override
        public void visitElement(PsiElement element) {
            element.acceptChildren(this);
        }
    }

}
