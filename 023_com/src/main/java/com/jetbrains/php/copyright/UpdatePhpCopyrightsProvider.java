package com.jetbrains.php.copyright;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.maddyhome.idea.copyright.CopyrightProfile;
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

  protected static class UpdatePhpFileCopyright extends UpdatePsiFileCopyright {
    protected UpdatePhpFileCopyright(final Project project, final Module module, final VirtualFile root, final CopyrightProfile options) {
      super(project, module, root, options);
    }

    /**
     * Only the run of comments and whitespace right after the opening-tag line is examined, and
     * the walk stops at the first sibling of any other kind.
     */
    protected void scanFile() {
      final PsiElement first = getFirst();
      PsiElement next = getNextSibling(first);
      if (first == null || next == null) {
        return;
      }
      PsiElement last = next;
      while (next instanceof PsiComment || next instanceof PsiWhiteSpace) {
        next = getNextSibling(next);
        if (next != null) {
          last = next;
        }
      }
      List<PsiComment> comments = ContainerUtil.newSmartList();
      collectComments(first, last, comments);
      // If the siblings ran out, last is the final sibling, and when it is a comment it is added
      // here so it is checked as well.
      if (last instanceof PsiComment) {
        comments.add(((PsiComment)last));
      }
      checkComments(last, true, comments);
    }

    @Override
    protected void addAction(CommentAction action) {
      // an insert right after the opening tag line replaces the blank gap instead of keeping it
      if (action.getType() == 1) {
        int beginIndex = getFirst().getTextRange().getEndOffset();
        int endIndex = action.getStart();
        if (StringUtil.isEmptyOrSpaces(getFile().getText().substring(beginIndex, endIndex))) {
          // A type 3 action covers the blank range, and the follow-up action at endIndex carries
          // "\n" and the original suffix.
          super.addAction(new CommentAction(3, beginIndex, endIndex));
          super.addAction(new CommentAction(endIndex, "\n", action.getSuffix()));
          return;
        }
      }
      super.addAction(action);
    }

    @Nullable
    private PsiElement getFirst() {
      PsiElement first = null;
      PsiElement child = getFile().getFirstChild();
      if (child != null) {
        first = child.getFirstChild();
        if (PhpPsiUtil.isOfType(first, PhpTokenTypes.PHP_OPENING_TAG)) {
          PsiElement next = getNextSibling(first);
          while (next != null && (!(next instanceof PsiWhiteSpace)
                                  || StringUtil.getLineBreakCount(next.getText()) == 0)) {
            first = next;
            next = getNextSibling(next);
          }
          if (next == null) {
            first = child;
          }
        }
        else {
          first = null;
        }
      }
      return first;
    }

    @Override
    protected String getCommentText(String prefix, String suffix) {
      String commentText = super.getCommentText(prefix, suffix);
      if (commentText.startsWith(prefix + "/*\n")) {
        return  prefix + "/**\n" + commentText.substring(prefix.length() + 3);
      }
      return commentText;
    }

    @Override
    protected boolean accept() {
      return getFile() instanceof PhpFile;
    }
  }
}
