// Stand-in for the IDE platform's PostprocessReformattingAspect: while a command runs, the elements that it inserts into a
// file's tree are marked (the tree stand-in tells of each), and when the outermost command ends, the code style manager
// reformats each of them with the white space on either side, as the IDE reformats generated code.
package com.intellij.psi.impl.source;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.SharedImplUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostprocessReformattingAspect {
  private static final PostprocessReformattingAspect INSTANCE = new PostprocessReformattingAspect();

  private final List<ASTNode> myInserted = new ArrayList<>();
  private int myCommandDepth;
  private boolean myFormatting;

  public static PostprocessReformattingAspect getInstance(Project project) {
    return INSTANCE;
  }

  /** The tree stand-in tells of each element it inserted; only a command's insertions are reformatted at its end. */
  public static void elementInserted(ASTNode node) {
    if (INSTANCE.myCommandDepth > 0 && !INSTANCE.myFormatting) INSTANCE.myInserted.add(node);
  }

  /** A command starts; the commands in it are part of it. */
  public void commandStarted() {
    myCommandDepth++;
  }

  /** A command ends; at the end of the outermost one, what it inserted is reformatted. */
  public void commandFinished() {
    if (--myCommandDepth == 0) doPostponedFormatting();
  }

  public void doPostponedFormatting() {
    doPostponedFormatting((FileViewProvider)null);
  }

  /** Reformats what was inserted into the files of the view provider (into every file where it is null). */
  public void doPostponedFormatting(FileViewProvider viewProvider) {
    Map<PsiFile, List<TextRange>> ranges = new LinkedHashMap<>();
    for (java.util.Iterator<ASTNode> it = myInserted.iterator(); it.hasNext(); ) {
      ASTNode node = it.next();
      PsiFile file = SharedImplUtil.getContainingFile(node);
      if (viewProvider != null && file != null && file.getViewProvider() != viewProvider) continue;
      it.remove();
      // A node removed again, or one put into a copy or a file made from text, is left as it is.
      if (file == null || file.getVirtualFile() == null || file.getNode() == null || !isUnder(node, file.getNode())) continue;
      ASTNode prev = node.getTreePrev(), next = node.getTreeNext();
      TextRange range = node.getTextRange();
      int start = prev != null && prev.getPsi() instanceof PsiWhiteSpace ? prev.getStartOffset() : range.getStartOffset();
      int end = next != null && next.getPsi() instanceof PsiWhiteSpace ? next.getTextRange().getEndOffset() : range.getEndOffset();
      ranges.computeIfAbsent(file, f -> new ArrayList<>()).add(new TextRange(start, end));
    }
    myFormatting = true;
    try {
      for (Map.Entry<PsiFile, List<TextRange>> entry : ranges.entrySet()) {
        CodeStyleManager.getInstance(entry.getKey().getProject()).reformatText(entry.getKey(), merged(entry.getValue()));
      }
    }
    finally {
      myFormatting = false;
    }
  }

  private static boolean isUnder(ASTNode node, ASTNode root) {
    for (ASTNode n = node; n != null; n = n.getTreeParent()) {
      if (n == root) return true;
    }
    return false;
  }

  /** The ranges with those that overlap or touch joined into one. */
  private static List<TextRange> merged(List<TextRange> ranges) {
    ranges.sort((a, b) -> a.getStartOffset() - b.getStartOffset());
    List<TextRange> result = new ArrayList<>();
    for (TextRange range : ranges) {
      TextRange last = result.isEmpty() ? null : result.get(result.size() - 1);
      if (last != null && range.getStartOffset() <= last.getEndOffset()) {
        result.set(result.size() - 1, new TextRange(last.getStartOffset(), Math.max(last.getEndOffset(), range.getEndOffset())));
      }
      else result.add(range);
    }
    return result;
  }
}
