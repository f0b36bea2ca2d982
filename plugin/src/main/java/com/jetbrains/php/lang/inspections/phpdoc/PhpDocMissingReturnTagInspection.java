/*
 * Reports documented functions and methods whose PHPDoc comment lacks a @return tag although a
 * non-void return type is inferred, and offers a fix that inserts one. The visitor passes only
 * functions whose doc comment has PHPDoc tags to checkReturnTag. checkReturnTag skips
 * constructors, destructors, empty or void types and inheritDoc comments. The fix builds a @return
 * tag from a text template and places it before the first tag that PhpDocCommentGenerator orders
 * after @return. It then adds a leading asterisk and reformats the comment.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMissingReturnTagInspection extends PhpInspection {

    /**
     * Serves as both the fix name and its family name.
     */
    public static final String ADD_RETURN_TAG_FIX_NAME = "Add @return tag";
    /**
     * Problem text is read from the bundle once, when the class loads.
     */
    private static final String MESSAGE = PhpBundle.message("inspection.doc.missing.return.tag.problem");
    private static final AddReturnTagQuickFix ADD_RETURN_TAG_QUICK_FIX = new AddReturnTagQuickFix();
    private static final LocalQuickFix[] FIXES = {ADD_RETURN_TAG_QUICK_FIX};

    @NotNull
    public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
        final PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                // Functions without a doc comment holding PHPDoc tags are skipped; an undocumented
                // function is not reported as missing a tag.
                if (!PhpDocUtil.hasDocCommentWithPHPDocTags(function)) {
                    return;
                }
                checkReturnTag(function, holder);
            }

            @Override
            public void visitPhpMethod(Method method) {
                if (!PhpDocUtil.hasDocCommentWithPHPDocTags(method)) {
                    return;
                }
                checkReturnTag(method, holder);
            }
        };
        assert visitor != null;
        return visitor;
    }

    private static boolean hasReturnTag(PhpDocComment docComment) {
        PhpDocReturnTag returnTag = docComment.getReturnTag();
        return returnTag != null;
    }

    private static void checkReturnTag(Function function, ProblemsHolder holder) {
        String functionName = function.getName();
        // Constructors and destructors of methods are exempt, compared case-insensitively as PHP
        // names are; plain functions with those names are still checked.
        if (function instanceof Method && ("__construct".equalsIgnoreCase(functionName) || "__destruct".equalsIgnoreCase(functionName))) {
            return;
        }

        PhpType functionType = function.getType().global(function.getProject());
        String retTypeStr = functionType.toStringResolved();
        // An empty resolved string means nothing was inferred. Only the exact string void is
        // exempt, so a union type that includes void is still reported.
        if (retTypeStr.isEmpty() || "void".equals(retTypeStr)) {
            return;
        }

        PhpDocComment docComment = function.getDocComment();
        if (docComment == null) {
            return;
        }
        // A comment with inheritDoc is not asked to repeat the return tag.
        if (docComment.hasInheritDocTag()) {
            return;
        }


        if (!hasReturnTag(docComment)) {
            // The problem is anchored on the doc comment itself, which is the element applyFix
            // expects to receive.
            holder.registerProblem(docComment, MESSAGE, FIXES);
        }
    }

    private static class AddReturnTagQuickFix implements LocalQuickFix {
        @NotNull
        public String getName() {
            //noinspection ConstantConditions
            assert "Add @return tag" != null;
            return ADD_RETURN_TAG_FIX_NAME;
        }

        @NotNull
        public String getFamilyName() {
            //noinspection ConstantConditions
            assert "Add @return tag" != null;
            return ADD_RETURN_TAG_FIX_NAME;
        }

        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            PsiElement element = descriptor.getPsiElement();
            final PsiFile psiFile = element.getContainingFile();
            // Only problems anchored on a doc comment can be fixed; any other element is ignored.
            if (!(element instanceof PhpDocComment)) {
                return;
            }
            PhpDocComment docComment = (PhpDocComment) element;

            final PsiElement owner = docComment.getOwner();
            assert owner != null && owner instanceof Function;

            // The type presentation takes into account the scope found for use imports around the
            // owner. The tag is parsed out of a complete comment so that the factory yields real
            // PHPDoc elements.
            String template = "/**\n* @return " + PhpDocUtil.getTypePresentation(project, PhpDocSignatureInspection.getReturnType((Function) owner), PhpCodeInsightUtil.findScopeForUseOperator(owner)) + "\n*/";
            PsiElement retTag = PhpPsiElementFactory.createFromText(project, PhpDocReturnTag.class, template);
            assert retTag != null;
            PsiElement star = PhpPsiElementFactory.createFromText(project, PhpDocTokenTypes.DOC_LEADING_ASTERISK, template);
            PsiElement lineFeed = star.getPrevSibling();

            // Place return tag
            PsiElement insertAfter = findReturnTagPlace(docComment, owner);
            // Without an anchor there is no place to insert, so the fix leaves the comment
            // untouched.
            if (insertAfter == null) {
                return;
            }
            // The offset is taken before editing. Insertions go after the anchor, so the offset
            // still falls inside the comment and is used to find it again.
            int offset = insertAfter.getTextRange().getStartOffset();

            PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
            Document document = manager.getDocument(psiFile);
            PsiElement insertedLF = null;
            // An anchor that is whitespace without a newline, as in a one-line comment, first gets
            // a line feed so that the tag starts on its own line.
            if (insertAfter instanceof PsiWhiteSpace && !insertAfter.textContains('\n') && lineFeed != null) {
                insertedLF = docComment.addAfter(lineFeed, insertAfter);
            }
            // The tag follows the inserted line feed if there is one, otherwise the anchor, and
            // the returned copy is what the asterisk is placed before.
            retTag = docComment.addAfter(retTag, insertedLF != null ? insertedLF : insertAfter);
            docComment.addBefore(star, retTag);

            if (document != null) {
                // PSI edits leave the document blocked; postponed operations must be flushed
                // before reformatting by text offsets.
                manager.doPostponedOperationsAndUnblockDocument(document);
                // The comment is found again from the file at the saved offset, and only its range
                // is reformatted to align the new line.
                PhpDocComment updatedComment = PsiTreeUtil.getParentOfType(psiFile.findElementAt(offset), PhpDocComment.class);
                if (updatedComment != null) {
                    final TextRange reformatRange = updatedComment.getTextRange();
                    final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
                    codeStyleManager.reformatText(psiFile, reformatRange.getStartOffset(), reformatRange.getEndOffset());
                }
            }
        }

        @Nullable
        private static PsiElement findReturnTagPlace(@NotNull PhpDocComment docComment, @NotNull PsiElement function) {
            PsiElement anchor = null;
            Collection<PhpDocCommentGenerator.AnchorInfo> anchorInfoList = PhpDocCommentGenerator.getAnchorInfoList(function);
            boolean afterRetTag = false;
            for (PhpDocCommentGenerator.AnchorInfo anchorInfo : anchorInfoList) {
                if ("@return".equals(anchorInfo.tagName)) {
                    afterRetTag = true;
                    continue;
                }
                if (!afterRetTag) continue;

                anchor = findAnchorElement(docComment, anchorInfo.tagName);
                if (anchor != null) break;
            }
            if (anchor == null) {
                anchor = PhpPsiUtil.getChildOfType(docComment, PhpDocTokenTypes.DOC_COMMENT_END);
            }
            // An asterisk or comment end is replaced by its previous sibling, so the tag is
            // inserted ahead of that line's asterisk or the closing marker.
            if (PhpPsiUtil.isOfType(anchor, PhpDocTokenTypes.DOC_LEADING_ASTERISK, PhpDocTokenTypes.DOC_COMMENT_END)) {
                anchor = anchor.getPrevSibling();
            }
            return anchor;
        }
        /**
         * Finds the first occurrence of the tag text in the comment. If that occurrence is a tag
         * name, returns the element before that tag, after skipping one whitespace element.
         * Returns null when the text is absent or the match is not a tag name.
         */
        private static PsiElement findAnchorElement(@NotNull PsiElement docComment, @NotNull String anchorText) {
            PsiElement anchor = null;
            String originalText = docComment.getText();
            int anchorPos = originalText.indexOf(anchorText);
            // A match at position zero is treated the same as no match.
            if (anchorPos > 0) {
                // Looking one character past the start of the match lands inside the tag name
                // token.
                anchor = docComment.findElementAt(anchorPos + 1);
                if (PhpPsiUtil.isOfType(anchor, PhpDocTokenTypes.DOC_TAG_NAME)) {
                    anchor = anchor.getParent();
                    if (anchor != null) {
                        anchor = anchor.getPrevSibling();
                    }
                    if (anchor != null && anchor instanceof PsiWhiteSpace) {
                        anchor = anchor.getPrevSibling();
                    }
                } else {
                    // Text that merely contains the tag string outside a tag name gives no anchor.
                    anchor = null;
                }
            }

            return anchor;
        }

    }
}
