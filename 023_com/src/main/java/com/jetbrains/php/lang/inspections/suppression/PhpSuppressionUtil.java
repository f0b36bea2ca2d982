package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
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
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuppressionUtil {
  private PhpSuppressionUtil() {

  }

  /**
   * Compared case-sensitively, including the leading @, against the first tag of each doc comment.
   */
  private static final String SUPPRESS_INSPECTIONS_TAG_NAME = "@noinspection";

  public static SuppressQuickFix[] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    return new SuppressQuickFix[] { new PhpSuppressForStatementCommentFix(toolId) };
  }

  public static boolean isSuppressedFor(@Nullable PsiElement element,
                                        @NotNull final String toolId) {
    // A missing element is reported as suppressed, so nothing is reported for it.
    if (element == null) {
      return true;
    }
    final PsiFile file = element.getContainingFile();
    // Expression code fragments, and elements that PhpParameterBasedTypeProvider treats as meta,
    // count as suppressed without looking at any comments.
    if (file instanceof PhpExpressionCodeFragment || PhpParameterBasedTypeProvider.isMeta(element)) {
      return true;
    }

    return ReadAction.compute(() -> {
      PsiComment inComment = getSuppressedInStatement(element, toolId);
      if (inComment != null) return true;

      return false;
    });
  }

  @Nullable
  private static PsiComment getSuppressedInStatement(PsiElement place, @NotNull String toolId) {
    // Only comments tied to the single nearest suppressible ancestor count; outer statements are
    // not searched, apart from the block fallback in getPhpDocComments.
    final PsiElement statement = findEnclosingSuppressibleElement(place);

    PsiComment suppressionHolderElement = getSuppressionComment(toolId, statement);
    if (suppressionHolderElement != null) return suppressionHolderElement;

    return null;
  }

  /**
   * @return list of PsiElements which may contain '{@code @noinspection}' annotation with tools id to suppress, like
   * '{@code @noinspection PhpTooManyFieldsInspection}'
   * For now it can be:
   * list of {@code PhpDocComments} before any {@code PhpStatement} or {@code PhpNamedElement}
   */
  @NotNull
  public static List<PhpDocComment> getPhpDocComments(@NotNull PsiElement element) {
    // Comments are found by position among previous siblings; any other element kind gets an empty
    // list.
    if (element instanceof Statement || element instanceof PhpNamedElement || (element instanceof PhpDocComment) || (element instanceof PsiComment)) {
      PhpPsiElement prev = element instanceof PsiComment ? PhpPsiElementImpl.findPrevPhpPsiElement(element) : ((PhpPsiElement)element).getPrevPsiSibling();
      List<PhpDocComment> comments = new SmartList<>();

      // When a case follows another case, a doc comment lying in the previous case right before
      // its last child (whitespace skipped) is counted for this case.
      if (element instanceof PhpCase && prev instanceof PhpCase) {
        PsiElement child = prev.getLastChild();
        ASTNode nonWhitespaceSibling = FormatterUtil.getPreviousNonWhitespaceSibling(child.getNode());
        PsiElement sibling = null;
        if (nonWhitespaceSibling != null) {
          sibling = nonWhitespaceSibling.getPsi();
        }
        if (sibling instanceof PhpDocComment) {
          comments.add((PhpDocComment)sibling);
        }
      }

      // Consecutive doc comments directly above the element are added nearest first; the walk
      // stops at the first sibling that is not a doc comment.
      while (prev instanceof PhpDocComment) {
        comments.add((PhpDocComment)prev);
        prev = prev.getPrevPsiSibling();
      }

      // Fallback when nothing was found: a statement inside a block, or a parameter in a parameter
      // list, uses the one doc comment directly above that block or list.
      if (comments.size() == 0 && (element instanceof Statement || element instanceof Parameter)) {
        final PsiElement parent = element.getParent();
        if (parent instanceof GroupStatement || parent instanceof ParameterList) {
          prev = ((PhpPsiElement)parent).getPrevPsiSibling();
          if (prev instanceof  PhpDocComment) {
            comments.add((PhpDocComment)prev);
          }
        }
      }

      return comments;
    }

    return Collections.emptyList();
  }

  @Nullable
  private static PsiComment getSuppressionComment(@NotNull String toolId,
                                                @Nullable PsiElement element) {
    if (element != null) {
      final List<PhpDocComment> comments = getPhpDocComments(element);
      for (PhpDocComment comment : comments) {
        final PsiElement[] children = comment.getChildren();
        if (children.length > 0 && children[0] instanceof PhpDocTag) {
          if (((PhpDocTag)children[0]).getNameCS().equals(SUPPRESS_INSPECTIONS_TAG_NAME) &&
              SuppressionUtil.isInspectionToolIdMentioned(((PhpDocTag)children[0]).getTagValue(), toolId)) {
            return comment;
          }
        }
      }
    }

    return null;
  }

  @Nullable
  public static PsiElement findEnclosingSuppressibleElement(@Nullable final PsiElement element) {
    // Blocks, PhpDoc parts and variables never become the anchor, and GroupStatement is passed as
    // the stop condition; null means nothing qualified.
    final PsiElement r = PhpPsiUtil.getParentByCondition(element, false, e ->
      (e instanceof Statement && !(e instanceof GroupStatement)) || e instanceof PhpDocComment ||
      (e instanceof PhpNamedElement && !(e instanceof PhpDocPsiElement) && !(e instanceof VariableImpl)) ||
      e instanceof PsiComment, GroupStatement.INSTANCEOF);

    return r;
  }
}
