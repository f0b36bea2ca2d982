/*
 * Reports the closing tag of a file's first group statement as redundant, and attaches a fix that
 * deletes it. Three conditions must hold: the closing tag follows the last opening tag, the
 * statement has no echo opening tag, and the first element of the file's HTML tree ends with an
 * XML prolog. visitPhpFile gathers the tags among the group statement's direct children, using
 * PhpPsiUtil and the private getChildren helper. It then consults the HTML view of the same file
 * before registering the problem.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRedundantClosingTagInspection extends PhpInspection{
    /**
     * Message text read from PhpBundle and shared by every report.
     */
    public static final String PROBLEM_DESCRIPTION = PhpBundle.message("inspection.redundant.closing.tag.problem");

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {

            @Override
            public void visitPhpFile(PhpFile phpFile) {
                List<GroupStatement> children = PhpPsiUtil.getChildren(phpFile, GroupStatement.INSTANCEOF);
                if (children.isEmpty()) {
                    return;
                }
                // Only the first group statement is examined; tags in later ones are never
                // reported.
                GroupStatement groupStatement = children.get(0);

                // If the statement has any echo opening tag the file is exempt, as the early
                // return below shows.
                PsiElement echoOpeningTag = PhpPsiUtil.getChildOfType(groupStatement, PhpTokenTypes.PHP_ECHO_OPENING_TAG);
                List<PsiElement> openingTags = PhpRedundantClosingTagInspection.getChildren(groupStatement, new Condition<PsiElement>() {
                    @Override
                    public boolean value(PsiElement element) {
                        return PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_ECHO_OPENING_TAG) || PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_OPENING_TAG);
                    }
                });
                PsiElement closingTag = PhpPsiUtil.getChildOfType(groupStatement, PhpTokenTypes.PHP_CLOSING_TAG);

                // openingTags is null, not empty, when nothing matched, because getChildren
                // allocates its list lazily.
                if (openingTags == null || closingTag == null) {
                    return;
                }
                if (echoOpeningTag != null) {
                    return;
                }
                // The HTML view comes from the same file's view provider; files without one are
                // skipped.
                PsiFile htmlFile = phpFile.getViewProvider().getPsi(HTMLLanguage.INSTANCE);
                if (htmlFile == null) {
                    return;
                }
                PsiElement[] psiElements = htmlFile.getChildren();
                if (psiElements.length <= 0) {
                    return;
                }
                PsiElement element = psiElements[0];
                PsiElement lastChild = element.getLastChild();
                // The report goes ahead only when the first HTML element's last child is an XML
                // prolog node.
                if (!PhpPsiUtil.isOfType(lastChild, XmlElementType.XML_PROLOG)) {
                    return;
                }

                // Comparing start offsets with the last opening tag means a closing tag that is
                // later reopened is not reported: an opening tag at 0, closing at 40 and opening
                // at 50 gives 40 > 50, false.
                if (closingTag.getTextRange().getStartOffset() > openingTags.get(openingTags.size() - 1).getTextRange().getStartOffset()) {
                    holder.registerProblem(closingTag, PROBLEM_DESCRIPTION, PhpRemoveClosingTagQuickFix.INSTANCE);
                }
            }
        };
    }

    @Nullable
    private static List<PsiElement> getChildren(@Nullable PsiElement element, @NotNull Condition<PsiElement> condition) {
        if (element == null) {
            return null;
        }

        List<PsiElement> children = null;
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (condition.value(child)) {
                if (children == null) {
                    // The list is allocated only on the first match, which is why callers must
                    // handle null.
                    children = new SmartList<PsiElement>();
                }

                children.add(child);
            }
        }
        return children;
    }

    /**
     * Deletes the reported closing tag.
     */
    public static final class PhpRemoveClosingTagQuickFix implements LocalQuickFix {
        /**
         * Stateless, so one instance is shared by every report.
         */
        public static final PhpRemoveClosingTagQuickFix INSTANCE = new PhpRemoveClosingTagQuickFix();

        @Override
        public @NotNull String getFamilyName() {
            return PhpBundle.message("inspection.redundant.closing.tag.fix.remove");
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            descriptor.getPsiElement().delete();
        }
    }
}
