package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuppressionUtil {

  /**
   * Compared case-sensitively via `getNameCS` against the tag found at child index 2 of a doc
   * comment.
   */
  private static final String SUPPRESS_INSPECTIONS_TAG_NAME = "@noinspection";

  private PhpSuppressionUtil() {
  }

  public static SuppressQuickFix[] getSuppressActions(@Nullable final PsiElement element, @NotNull final String toolId) {
    // The element is ignored; the same single fix is returned for any place.
    return new SuppressQuickFix[]{new PhpSuppressForStatementCommentFix(toolId)};
  }

  public static boolean isSuppressedFor(@Nullable final PsiElement element, @NotNull final String toolId) {
    if (element == null) {
      // A null element counts as suppressed, so nothing is reported for it.
      return true;
    }
    if (element.getContainingFile() instanceof PhpExpressionCodeFragment) {
      // Code fragments are always treated as suppressed.
      return true;
    }
    if (PhpParameterBasedTypeProvider.isMeta(element)) {
      // Meta elements are always treated as suppressed.
      return true;
    }

    // The PSI walk below reads the tree, so it runs under a read lock; `finish` in the `finally`
    // releases it even if the lookup throws.
    final AccessToken accessToken = ApplicationManager.getApplication().acquireReadActionLock();
    try {
      return getSuppressedInStatement(element, toolId) != null;
    }
    finally {
      accessToken.finish();
    }
  }

  @Nullable
  private static PsiComment getSuppressedInStatement(@Nullable final PsiElement place, @NotNull final String toolId) {
    // A null place yields a null element, for which `getSuppressionComment` returns null, so the
    // result is "not suppressed".
    PsiElement element = findEnclosingSuppressibleElement(place);
    PsiComment suppressionHolderElement = getSuppressionComment(toolId, element);

    if (suppressionHolderElement != null) {
      return suppressionHolderElement;
    }

    return null;
  }

  @NotNull
  public static List<PhpDocComment> getPhpDocComments(@NotNull PsiElement element) {
    // Only these four kinds are looked up; anything else gets an immutable empty list.
    if (!(element instanceof Statement) && !(element instanceof PhpNamedElement) && !(element instanceof PhpDocComment) &&
        !(element instanceof PsiComment)) {
      return Collections.emptyList();
    }

    // Comments are reached with `findPrevPhpPsiElement`; the other three kinds are cast to
    // `PhpPsiElement` and use their previous PSI sibling.
    PhpPsiElement prevSibling =
      element instanceof PsiComment ? PhpPsiElementImpl.findPrevPhpPsiElement(element) : ((PhpPsiElement)element).getPrevPsiSibling();
    final List<PhpDocComment> comments = new SmartList<>();
    // For a case directly after another case, a doc comment written before it sits inside the
    // previous case. So the code looks just before that case's last child, skipping whitespace.
    if (element instanceof PhpCase && prevSibling instanceof PhpCase) {
      PsiElement l = prevSibling.getLastChild();
      ASTNode nonWhitespaceSibling = FormatterUtil.getPreviousNonWhitespaceSibling(l.getNode());
      PsiElement sibling = nonWhitespaceSibling != null ? nonWhitespaceSibling.getPsi() : null;
      if (sibling instanceof PhpDocComment) {
        comments.add((PhpDocComment)sibling);
      }
    }
    // Gathers the run of consecutive doc comments going backwards, so the nearest comment comes
    // first.
    while (prevSibling instanceof PhpDocComment) {
      comments.add((PhpDocComment)prevSibling);
      prevSibling = prevSibling.getPrevPsiSibling();
    }

    // Fallback when nothing precedes the element itself: a statement inside `{ }` or a parameter
    // inside a list uses the doc comment before that block or list. For example, a statement
    // within a braced body is covered by a comment placed before the body.
    if (comments.size() == 0 && (element instanceof Statement || element instanceof Parameter)) {
      final PsiElement parent = element.getParent();
      if (parent instanceof GroupStatement || parent instanceof ParameterList) {
        prevSibling = ((PhpPsiElement)parent).getPrevPsiSibling();
        if (prevSibling instanceof PhpDocComment) {
          comments.add((PhpDocComment)prevSibling);
        }
      }
    }

    return comments;
  }

  @Nullable
  private static PsiComment getSuppressionComment(@NotNull String toolId, @Nullable PsiElement element) {
    if (element != null) {
      List<PhpDocComment> phpDocCommentList = getPhpDocComments(element);

      for (final PhpDocComment phpDocComment : phpDocCommentList) {
        PsiElement[] children = phpDocComment.getChildren();
        if (children.length >= 5 &&
            children[2] instanceof PhpDocTag &&
            ((PhpDocTag)children[2]).getNameCS().equals(SUPPRESS_INSPECTIONS_TAG_NAME) &&
            SuppressionUtil.isInspectionToolIdMentioned(((PhpDocTag)children[2]).getTagValue(), toolId)) {
          return phpDocComment;
        }
      }
    }
    return null;
  }

  @Nullable
  public static PsiElement findEnclosingSuppressibleElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    // Preference order: enclosing statement, then doc comment, then named element, then plain
    // comment.
    PsiElement r = PhpPsiUtil.getParentByCondition(element, false, Statement.INSTANCEOF);
    if (r instanceof GroupStatement) {
      // statements inside { } are not used directly; their suppression comment is found
      // via the group's previous sibling instead.
      r = null;
    }
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PhpDocComment.INSTANCEOF);
    }
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PhpNamedElement.INSTANCEOF);
    }
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PhpPsiUtil.PSI_COMMENT_INSTANCEOF);
    }

    return r;
  }

}
