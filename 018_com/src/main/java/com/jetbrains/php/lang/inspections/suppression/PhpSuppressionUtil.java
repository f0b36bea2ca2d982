package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuppressionUtil {
  private static final String SUPPRESS_INSPECTIONS_TAG_NAME = "@noinspection";

  private PhpSuppressionUtil() {
  }

  /**
   * Always offers exactly one action, a statement-level suppression comment for the given
   * inspection; the element argument is not consulted.
   */
  public static SuppressIntentionAction[] getSuppressActions(@Nullable PsiElement element, @NotNull String actionShortName) {
    return new SuppressIntentionAction[]{new PhpSuppressForStatementCommentFix(actionShortName)};
  }

  /**
   * A null element, or one inside a PhpExpressionCodeFragment, counts as suppressed without any
   * lookup. Otherwise the search runs under a read lock, which the finally block releases even if
   * the tree walk throws.
   */
  public static boolean isSuppressedFor(@Nullable PsiElement element, @NotNull String toolId) {
    if (element == null) {
      return true;
    }
    if (element.getContainingFile() instanceof PhpExpressionCodeFragment) {
      return true;
    }
    AccessToken accessToken = ApplicationManager.getApplication().acquireReadActionLock();
    try {
      return getSuppressedInStatement(element, toolId) != null;
    }
    finally {
      accessToken.finish();
    }
  }

  @Nullable
  private static PsiComment getSuppressedInStatement(PsiElement place, String toolId) {
    final PsiElement statement = findEnclosingSuppressibleElement(place);
    final PsiComment suppressionHolderElement = getSuppressionComment(toolId, statement);
    if (suppressionHolderElement != null) {
      return suppressionHolderElement;
    }
    return null;
  }

  @NotNull
  public static List<PhpDocComment> getPhpDocComments(@NotNull PsiElement element) {
    // Only statements, named elements, doc comments and plain comments can carry doc comments;
    // every other element gets an empty list.
    if (element instanceof Statement || element instanceof PhpNamedElement ||
        element instanceof PhpDocComment || element instanceof PsiComment) {
      // A plain PsiComment is not cast to PhpPsiElement, so its predecessor comes from the static
      // helper; the other kinds use getPrevPsiSibling.
      PhpPsiElement prev = element instanceof PsiComment ? PhpPsiElementImpl.findPrevPhpPsiElement(element)
                                                         : ((PhpPsiElement)element).getPrevPsiSibling();
      final List<PhpDocComment> comments = new SmartList<PhpDocComment>();
      // Collects each consecutive doc comment directly before the element, nearest first, and
      // stops at the first sibling that is not one.
      while (prev instanceof PhpDocComment) {
        comments.add((PhpDocComment)prev);
        prev = prev.getPrevPsiSibling();
      }

      // fall back to the doc comment in front of the enclosing group or parameter list
      if (comments.size() == 0 && (element instanceof Statement || element instanceof Parameter)) {
        final PsiElement parent = element.getParent();
        if (parent instanceof GroupStatement || parent instanceof ParameterList) {
          final PsiElement prk = ((PhpPsiElement)parent).getPrevPsiSibling();
          if (prk instanceof PhpDocComment) {
            comments.add((PhpDocComment)prk);
          }
        }
      }
      return comments;
    }

    return Collections.emptyList();
  }

  @Nullable
  private static PsiComment getSuppressionComment(String toolId, @Nullable final PsiElement element) {
    if (element != null) {
      for (PhpDocComment comment : getPhpDocComments(element)) {
        PsiElement[] children = comment.getChildren();
        if (children.length >= 5 &&
            children[2] instanceof PhpDocTag &&
            ((PhpDocTag) children[2]).getNameCS().equals(SUPPRESS_INSPECTIONS_TAG_NAME) &&
            SuppressionUtil.isInspectionToolIdMentioned(((PhpDocTag) children[2]).getTagValue(), toolId)) {
          return comment;
        }

      }
    }
    return null;
  }

  /**
   * Used as the last fallback in findEnclosingSuppressibleElement, to reach an enclosing comment.
   */
  static final Condition<PsiElement> PsiComment_INSTANCEOF = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement use) {
      return use instanceof PsiComment;
    }
  };

  @Nullable
  public static PsiElement findEnclosingSuppressibleElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    // Tries the kinds of ancestor in order of preference: the nearest Statement, then a named
    // element, then a doc comment, then any comment. If the nearest Statement is a GroupStatement,
    // no outer Statement is searched; the lookup moves straight on to named elements.
    PsiElement r = PhpPsiUtil.getParentByCondition(element, false, Statement.INSTANCEOF);
    if (r instanceof GroupStatement) {
      r = null;
    }
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PhpNamedElement.INSTANCEOF);
    }
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PhpDocComment.INSTANCEOF);
    }
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PsiComment_INSTANCEOF);
    }
    return r;
  }
}
