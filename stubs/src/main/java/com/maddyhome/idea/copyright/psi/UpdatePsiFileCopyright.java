// Stand-in for the copyright plugin's UpdatePsiFileCopyright: finds the comments at the top of a PSI file and
// records the edits that put the copyright notice there (kept as actions; nothing writes them here).
package com.maddyhome.idea.copyright.psi;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.maddyhome.idea.copyright.CopyrightProfile;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class UpdatePsiFileCopyright implements UpdateCopyright {
  private final Project myProject;
  private final VirtualFile myRoot;
  private final CopyrightProfile myOptions;
  private final List<CommentAction> myActions = new ArrayList<>();
  private PsiFile myFile;

  protected UpdatePsiFileCopyright(Project project, Module module, VirtualFile root, CopyrightProfile options) {
    myProject = project;
    myRoot = root;
    myOptions = options;
  }

  protected abstract void scanFile();

  protected abstract boolean accept();

  protected PsiFile getFile() {
    if (myFile == null) myFile = PsiManager.getInstance(myProject).findFile(myRoot);
    return myFile;
  }

  protected @Nullable PsiElement getNextSibling(@Nullable PsiElement element) {
    return element == null ? null : element.getNextSibling();
  }

  /** The comments among the siblings from first up to (not including) last. */
  protected void collectComments(@Nullable PsiElement first, @Nullable PsiElement last, List<PsiComment> comments) {
    for (PsiElement element = first; element != null && element != last; element = getNextSibling(element)) {
      if (element instanceof PsiComment) comments.add((PsiComment)element);
    }
  }

  /** Decides whether the comments already hold the notice; here a new comment is added after the last element. */
  protected void checkComments(@Nullable PsiElement last, boolean commentHere, List<PsiComment> comments) {
    if (commentHere && last != null) {
      addAction(new CommentAction(last.getTextRange().getStartOffset(), "", "\n"));
    }
  }

  protected void addAction(CommentAction action) {
    myActions.add(action);
  }

  protected List<CommentAction> getActions() {
    return myActions;
  }

  protected String getCommentText(String prefix, String suffix) {
    return prefix + "/*\n * " + myOptions.getNotice() + "\n */" + suffix;
  }

  @Override
  public void prepare() {
    if (getFile() != null && accept()) scanFile();
  }

  @Override
  public void complete() {
  }

  /** An edit: add a comment at a position (type 1) or delete a range (type 3). */
  public static class CommentAction {
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_DELETE = 3;

    private final int myType;
    private final int myStart;
    private final int myEnd;
    private final String myPrefix;
    private final String mySuffix;

    public CommentAction(int pos, String prefix, String suffix) {
      myType = ACTION_INSERT;
      myStart = pos;
      myEnd = pos;
      myPrefix = prefix;
      mySuffix = suffix;
    }

    public CommentAction(int type, int start, int end) {
      myType = type;
      myStart = start;
      myEnd = end;
      myPrefix = "";
      mySuffix = "";
    }

    public int getType() {
      return myType;
    }

    public int getStart() {
      return myStart;
    }

    public int getEnd() {
      return myEnd;
    }

    public String getPrefix() {
      return myPrefix;
    }

    public String getSuffix() {
      return mySuffix;
    }
  }
}
