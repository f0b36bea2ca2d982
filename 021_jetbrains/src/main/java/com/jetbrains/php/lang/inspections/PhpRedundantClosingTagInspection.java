/*
 * Reports a PHP closing tag as redundant under one condition: the tag is a direct child of the
 * file's first top-level group statement, and the HTML tree of the same file ends in an XML prolog
 * element. Only the PhpFile visit does work; the PHP tree supplies the tag, and the file's view
 * provider supplies the HTML tree for the second check. Every null or empty lookup along the way
 * ends the check silently.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpRedundantClosingTagInspection extends PhpInspection {

    public static final String DISPLAY_NAME = PhpBundle.message("inspection.redundant.closing.tag.display.name");
    public static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.redundant.closing.tag.problem");

    @NotNull
    @Override
    public String[] getGroupPath() {
        return GROUP_PATH_CODE_STYLE;
    }

    @Nls
    @NotNull
    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @NotNull
    @Override
    public HighlightDisplayLevel getDefaultLevel() {
        // Reported as a weak warning by default, since this inspection is in the code-style group.
        return HighlightDisplayLevel.WEAK_WARNING;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpFile(PhpFile phpFile) {
                // getChildrenOfType returns null when there are no matches, hence the null check
                // before the length check; only the first group statement is examined.
                GroupStatement[] statements = PsiTreeUtil.getChildrenOfType(phpFile, GroupStatement.class);
                if (statements != null && statements.length > 0) {
                    GroupStatement statement = statements[0];
                    // Only a closing tag that is a direct child of that group statement is
                    // considered.
                    PsiElement phpClosingTag = PhpPsiUtil.getChildOfType(statement, PhpTokenTypes.PHP_CLOSING_TAG);
                    if (phpClosingTag != null) {
                        // The HTML tree comes from the same file's view provider and may be null,
                        // in which case nothing is reported.
                        PsiFile htmlFile = phpFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
                        if (htmlFile != null) {
                            PsiElement[] children = htmlFile.getChildren();
                            if (children.length > 0) {
                                // The HTML file's first child is treated as the document whose
                                // last child is tested.
                                PsiElement htmlDocument = children[0];
                                PsiElement lastChild = htmlDocument.getLastChild();
                                // The problem is placed on the PHP closing tag itself, not on the
                                // HTML element that was tested.
                                if (lastChild != null && PhpPsiUtil.isOfType(lastChild, XmlElementType.XML_PROLOG)) {
                                    holder.registerProblem(phpClosingTag, PROBLEM_DESCRIPTION);
                                }
                            }
                        }
                    }
                }
            }
        };
    }
}
