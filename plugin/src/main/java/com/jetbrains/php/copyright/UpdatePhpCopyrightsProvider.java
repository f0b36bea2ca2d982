package com.jetbrains.php.copyright;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.maddyhome.idea.copyright.CopyrightProfile;
import com.maddyhome.idea.copyright.options.LanguageOptions;
import com.maddyhome.idea.copyright.psi.UpdateCopyright;
import com.maddyhome.idea.copyright.psi.UpdateCopyrightsProvider;
import com.maddyhome.idea.copyright.psi.UpdatePsiFileCopyright;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UpdatePhpCopyrightsProvider extends UpdateCopyrightsProvider {
    @Override
    public UpdateCopyright createInstance(Project project, Module module, VirtualFile file, FileType base, CopyrightProfile options) {
        return new UpdatePhpFileCopyright(project, module, file, options);
    }

    @Override
    public LanguageOptions getDefaultOptions() {
        final LanguageOptions result = new LanguageOptions();
        result.setLenBefore(1);
        return result;
    }

    protected static class UpdatePhpFileCopyright extends UpdatePsiFileCopyright {
        protected UpdatePhpFileCopyright(final Project project,
                                         final Module module,
                                         final VirtualFile root,
                                         final CopyrightProfile options) {
            super(project, module, root, options);
        }

        protected void scanFile() {
            final PsiElement first = getFirst();
            PsiElement next = getNextSibling(first);
            // Without an anchor, or with nothing after it, the method returns before
            // checkComments, so no existing header is examined.
            if (first == null || next == null) {
                return;
            }

            // last keeps the latest non-null sibling, so a run of comments and whitespace that
            // reaches the end leaves it on the final element rather than null. A run that ends on
            // a comment makes last that comment, and it is then added to the list explicitly.
            PsiElement last = next;
            while (next instanceof PsiComment || next instanceof PsiWhiteSpace) {
                next = getNextSibling(next);
                if (next != null) {
                    last = next;
                }
            }

            final List<PsiComment> comments = new SmartList<PsiComment>();
            collectComments(first, last, comments);
            if (last instanceof PsiComment) {
                comments.add((PsiComment)last);
            }
            checkComments(last, true, comments);
        }

        @Override
        protected void addAction(CommentAction action) {
            // 1 = insert action, 3 = delete action
            if (action.getType() == 1) {
                final int beginIndex = getFirst().getTextRange().getEndOffset();
                final int endIndex = action.getStart();

                // Example: the anchor ends at offset 5 and the insert is at 7, with two line
                // breaks between them. The gap 5..7 is queued for deletion, and a new insert at 7
                // with a line break and the original suffix replaces the original insert. Inserts
                // after non-blank text, or before the anchor's end, reach the base class
                // unchanged.
                if (endIndex - beginIndex >= 0 &&
                    StringUtil.isEmptyOrSpaces(getFile().getText().substring(beginIndex, endIndex))) {
                    // deleting empty whitespaces to make sure comment is placed right after <?php tag
                    super.addAction(new UpdatePsiFileCopyright.CommentAction(3,
                                                                             beginIndex,
                                                                             endIndex));
                    // advancing insertion point by EOL symbol
                    super.addAction(new UpdatePsiFileCopyright.CommentAction(endIndex, "\n", action.getSuffix()));
                    return;
                }
            }
            super.addAction(action);
        }

        @Nullable
        private PsiElement getFirst() {
            PsiElement res = null;
            final PsiElement child = getFile().getFirstChild();
            if (child != null) {
                res = child.getFirstChild();
                if (PhpPsiUtil.isOfType(res, PhpTokenTypes.PHP_OPENING_TAG)) {
                    PsiElement next = getNextSibling(res);
                    // Siblings are consumed until a whitespace element that holds a line break,
                    // which leaves res on the last element before it. If no such break follows,
                    // the file's first child is used instead, and a first token other than the
                    // opening tag yields null.
                    while (next != null && (!(next instanceof PsiWhiteSpace) || StringUtil.getLineBreakCount(next.getText()) == 0)) {
                        res = next;
                        next = getNextSibling(next);
                    }
                    if (next == null) res = child;
                }
                else {
                    res = null;
                }
            }
            return res;
        }

        @Override
        protected String getCommentText(String prefix, String suffix) {
            String commentText = super.getCommentText(prefix, suffix);
            if (commentText.startsWith(prefix + "/*\n")) {
                commentText =  prefix + "/*\n" + commentText.substring(prefix.length() + 3);
            }
            return commentText;
        }

        @Override
        protected boolean accept() {
            return getFile() instanceof PhpFile;
        }
    }
}
