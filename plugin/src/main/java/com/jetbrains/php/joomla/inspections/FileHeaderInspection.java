package com.jetbrains.php.joomla.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.joomla.JoomlaBundle;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileHeaderInspection extends PhpInspection {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {
            // Read once when the visitor is built; both checks use this flag instead of asking the
            // service for each file.
            final boolean serviceEnabled = JoomlaDataService.getInstance(holder.getProject()).isEnabled();

            @Override
            public void visitPhpFile(PhpFile phpFile) {
                checkFileCopyright(phpFile, holder, JoomlaBundle.message("joomla.inspection.missing.copyright.tag"));
                checkFileLicense(phpFile, holder, JoomlaBundle.message("joomla.inspection.missing.license.tag"));
            }

            private void checkFileLicense(PhpFile file, ProblemsHolder holder, String message) {
                if (!serviceEnabled) {
                    return;
                }

                PhpDocComment docComment = getFileComment(file);
                // A null header yields false here, so registerProblem is never reached with a null
                // element.
                if (isHeaderWithoutLicenseTag(docComment)) {
                    holder.registerProblem(docComment, message);
                }
            }

            private void checkFileCopyright(PhpFile file, ProblemsHolder holder, String message) {
                if (!serviceEnabled) {
                    return;
                }

                PhpDocComment docComment = getFileComment(file);
                if (isHeaderWithoutCopyrightTag(docComment)) {
                    holder.registerProblem(docComment, message);
                }
            }
        };
    }

    // The doc comment that directly follows the opening PHP tag, if any.
    private @Nullable
    static PhpDocComment getFileComment(PhpFile file) {
        // Only a file whose first child is a group statement that starts with the opening tag is
        // considered; any other shape gives null.
        PsiElement firstChild = file.getFirstChild();
        if (!(firstChild instanceof GroupStatement)) {
            return null;
        }
        PsiElement firstFirstChild = firstChild.getFirstChild();
        // Whitespace after the opening tag is skipped, and the next element must itself be the doc
        // comment.
        if (PhpPsiUtil.isOfType(firstFirstChild, PhpTokenTypes.PHP_OPENING_TAG)) {
            PsiElement nextSiblingIgnoreWhitespace = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstFirstChild, true);
            if (nextSiblingIgnoreWhitespace instanceof PhpDocComment) {
                return (PhpDocComment) nextSiblingIgnoreWhitespace;
            }
        }
        return null;
    }


    private static boolean isHeaderWithoutCopyrightTag(@Nullable PhpDocComment docComment) {
        return ((docComment != null) && (docComment.getTagElementsByName("@copyright").length == 0));
    }

    private static boolean isHeaderWithoutLicenseTag(@Nullable PhpDocComment docComment) {
        return ((docComment != null) && (docComment.getTagElementsByName("@license").length == 0));
    }

}
