package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.RedundantSuppressionDetector;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppressing inspections in PHP is done via {@code noinspection} PHPDoc tag in Form: {@code @noinspection ID1, ID2, ...}. ID is provided by a
 * concrete inspection.
 *
 * @see PhpSuppressionUtil
 */
public class PhpInspectionSuppressor implements InspectionSuppressor, RedundantSuppressionDetector {

    @Override
    public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
        return PhpSuppressionUtil.isSuppressedFor(element, toolId);
    }

    @Override
    public SuppressQuickFix @NotNull [] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
        return PhpSuppressionUtil.getSuppressActions(element, toolId);
    }

    @Nullable
    @Override
    public String getSuppressionIds(@NotNull PsiElement element) {
        // Elements that are not doc comments are passed on as null. The resulting ID stream is
        // joined with commas, so IDs A and B give "A,B", and an empty stream gives an empty
        // string.
        return PhpSuppressionUtil.getSuppressionsIds(ObjectUtils.tryCast(element, PhpDocComment.class)).collect(Collectors.joining(","));
    }

    @Nullable
    @Override
    public LocalQuickFix createRemoveRedundantSuppressionFix(@NotNull String toolId) {
        // Each call makes a fresh fix that keeps toolId. The fix uses it for its display name and
        // to find which tag to remove.
        return new RemoveRedundantSuppressionQuickFix(toolId);
    }

    @Override
    public boolean isSuppressionFor(@NotNull PsiElement elementWithSuppression, @NotNull PsiElement place, @NotNull String toolId) {
        PhpDocComment phpDocComment = ObjectUtils.tryCast(elementWithSuppression, PhpDocComment.class);
        // The element must be a doc comment whose own tags name toolId, and it must also be one of
        // the suppression doc comments in scope of place.
        return phpDocComment != null && PhpSuppressionUtil.isSuppressedInComment(toolId, phpDocComment) &&
               PhpSuppressionUtil.getAllSuppressionDocComments(place).contains(elementWithSuppression);
    }

    private static final class RemoveRedundantSuppressionQuickFix implements LocalQuickFix {
        /**
         * ID of the inspection whose suppression is reported as redundant.
         */
        private final String myToolId;

        private RemoveRedundantSuppressionQuickFix(String toolId) {
            myToolId = toolId;
        }

        @Override
        public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
            return PhpBundle.message("remove.redundant.suppression.quick.fix.family.name", myToolId);
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // The fix works on the doc comment that encloses the reported element. If there is
            // none, the file is left unchanged.
            PhpDocComment docComment = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, PhpDocComment.class);
            if (docComment == null) return;

            if (PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
                docComment.delete();
            } else {
                PhpDocTag noinspectionTag = ContainerUtil.find(docComment.getTagElementsByName("@noinspection"),
                                                 tag -> SuppressionUtil.isInspectionToolIdMentioned(tag.getTagValue(), myToolId));
                assert noinspectionTag != null;
                // Finds the nearest non-whitespace sibling before the tag, to tell whether the tag
                // starts a doc line after a leading asterisk.
                PsiElement leadingAsteriskToken = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(noinspectionTag, true);
                // Deleting from the element before the leading asterisk through the tag removes
                // the whole doc line, so no bare " * " line is left. With no asterisk, only the
                // tag goes.
                if (PhpPsiUtil.isOfType(leadingAsteriskToken, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
                    PsiElement prevSibling = leadingAsteriskToken.getPrevSibling();
                    docComment.deleteChildRange(prevSibling, noinspectionTag);
                } else {
                    noinspectionTag.delete();
                }
            }
        }
    }
}
