/*
 * Flags each "<?" short opening tag among the direct children of a PHP file's leading group
 * statement and offers a quick fix that rewrites these tags to "<?php". The visitor reads the
 * file's first child and registers one problem per short tag found there, and every problem shares
 * one quick fix instance. The fix works on document text rather than the PSI tree. It finds the
 * group statement that encloses the problem element and gathers every short tag in it again. It
 * then replaces each tag through range markers and commits the document so the PSI tree matches
 * the new text.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpShortOpenTagInspection extends PhpInspection {

  /**
   * The fix holds no state, so one instance serves every registered problem.
   */
  private static final LocalQuickFix QUICK_FIX = new PhpReplaceShortTagWithPhpTagQuickFix();

  @NotNull
  private static Collection<PsiElement> collectShortOpenTags(@Nullable GroupStatement groupStatement) {
    if (groupStatement == null) {
      return Collections.emptyList();
    }
    List<PsiElement> result = ContainerUtil.newSmartList();
    // Only direct children of the group statement are scanned, so tags nested deeper are not
    // collected.
    for (PsiElement child = groupStatement.getFirstChild(); child != null; child = child.getNextSibling()) {
      // The whole token text must equal "<?", so "<?php" opening tags are not collected.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_OPENING_TAG) && child.textMatches("<?")) {
        result.add(child);
      }
    }
    return result;
  }

  /**
   * The direct children of the file's leading group statement that meet the condition, such as
   * its echo opening tags.
   */
  @NotNull
  public static Collection<PsiElement> collectOpenTagsByCondition(@NotNull PsiFile file, @NotNull Condition<? super PsiElement> condition) {
    // If the file's first child is not a GroupStatement, the result is empty; otherwise the
    // condition is tested once per direct child, in order.
    GroupStatement groupStatement = ObjectUtils.tryCast(file.getFirstChild(), GroupStatement.class);
    if (groupStatement == null) {
      return Collections.emptyList();
    }
    List<PsiElement> result = ContainerUtil.newSmartList();
    for (PsiElement child = groupStatement.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (condition.value(child)) {
        result.add(child);
      }
    }
    return result;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFile(PhpFile file) {
        // tryCast gives null when the first child is not a GroupStatement, and
        // collectShortOpenTags then returns an empty list, so no problem is registered.
        collectShortOpenTags(ObjectUtils.tryCast(file.getFirstChild(), GroupStatement.class))
          .forEach(tag -> holder.registerProblem(tag, "Short tag usage", QUICK_FIX));
      }
    };
  }

  private static class PhpReplaceShortTagWithPhpTagQuickFix implements LocalQuickFix {

    private static final String NAME = "Replace all occurrences with '<?php'";

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement startElement = descriptor.getStartElement();
      Document document = PsiDocumentManager.getInstance(project).getDocument(startElement.getContainingFile());
      // Without a document there is no text to edit, so the fix does nothing.
      if (document == null) {
        return;
      }
      // Markers are created before any edit because each replacement adds 3 characters. For
      // example, with tags at offsets 0 and 10, the second tag starts at 13 after the first edit,
      // and its marker moves with it while a saved offset would not.
      Collection<RangeMarker> openTagsMarkers = collectShortOpenTags(PsiTreeUtil.getParentOfType(startElement, GroupStatement.class)).stream()
        .map(openTag -> document.createRangeMarker(openTag.getTextRange()))
        .collect(Collectors.toList());
      if (openTagsMarkers.isEmpty()) {
        return;
      }
      for (RangeMarker marker : openTagsMarkers) {
        document.replaceString(marker.getStartOffset(), marker.getEndOffset(), "<?php");
      }
      // Committing makes the PSI tree reflect the replaced text before anything reads it again.
      PsiDocumentManager.getInstance(project).commitDocument(document);
    }
  }
}
