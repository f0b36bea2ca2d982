/*
 * Decides whether an inspection is silenced at a PHP element and supplies the matching suppress
 * action. isSuppressedFor climbs from the element to the nearest suppressible element and gathers
 * the doc comments directly above it through getPsiComments. It then scans each comment with
 * SUPPRESS_IN_LINE_COMMENT_PATTERN for the tool id. The suppress fix reuses the same two helpers,
 * one to choose where a new comment goes and one to read existing comments.
 */
package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuppressionUtil {
  @NonNls
  public static final Pattern SUPPRESS_IN_LINE_COMMENT_PATTERN = Pattern.compile(".*\\* @\\s*noinspection\\s+([a-zA-Z_0-9.-]+(\\s*,\\s*[a-zA-Z_0-9.-]+)*)\\s*\\w*\\W.*", Pattern.DOTALL);

  private PhpSuppressionUtil() {
  }

  public static SuppressIntentionAction[] getSuppressActions(@Nullable final PsiElement element, @NotNull String actionShortName) {
    return new SuppressIntentionAction[] {
      new PhpSuppressForStatementCommentFix(actionShortName)
    };
  }

  /**
   * Null elements and expression code fragments both count as suppressed, so nothing is reported
   * for them. The tree walk runs inside a read action because it reads PSI.
   */
  static public boolean isSuppressedFor(@Nullable PsiElement element, @NotNull final String toolId) {
    if(element == null) {
      return true;
    }
    if (element.getContainingFile() instanceof PhpExpressionCodeFragment) {
      return true;
    }

    return ApplicationManager.getApplication().runReadAction(new Computable<Boolean>() {
      @Override
      public Boolean compute() {
        if (getSuppressedInStatement(element, toolId) != null) {
          return true;
        }
        return false;
      }
    });
  }

  @Nullable
  private static PsiComment getSuppressedInStatement(final PsiElement place, final String toolId) {
    PsiElement statement = findEnclosingSuppressibleElement(place);
    PsiComment suppressionHolderElement = getSuppressionComment(toolId, statement);
    if (suppressionHolderElement != null) {
      return suppressionHolderElement;
    }
    return null;
  }

  @NotNull
  public static List<PsiComment> getPsiComments(@NotNull PsiElement element) {
    // Collects the unbroken run of doc comments directly before the element, nearest first. For a
    // PsiComment, the previous PHP element is used in place of the previous sibling. Any other
    // element type yields an empty list.
    if(element instanceof Statement || element instanceof PhpNamedElement || element instanceof PhpDocComment || element instanceof PsiComment) {
      PhpPsiElement sibling =  element instanceof PsiComment ? PhpPsiElementImpl.findPrevPhpPsiElement(element) : ((PhpPsiElement)element).getPrevPsiSibling();
      List<PsiComment> comments = new ArrayList<PsiComment>();

      while(sibling instanceof PhpDocComment) {
        comments.add((PsiComment) sibling);
        sibling = sibling.getPrevPsiSibling();
      }

      // When nothing precedes a statement or parameter that sits first inside a group statement or
      // parameter list, the single doc comment before that enclosing group or list is used.
      if (comments.size() == 0 && (element instanceof Statement || element instanceof Parameter)) {
        final PsiElement parent = element.getParent();
        if (parent instanceof GroupStatement || parent instanceof ParameterList) {
          sibling = ((PhpPsiElement)parent).getPrevPsiSibling();
          if (sibling instanceof PhpDocComment) {
            comments.add((PsiComment)sibling);
          }
        }
      }

      return comments;
    }

    return Collections.emptyList();
  }

  @Nullable
  private static PsiComment getSuppressionComment(String toolId, @Nullable PsiElement element) {
    if(element != null) {
      List<PsiComment> comments = getPsiComments(element);

      for(PsiComment comment : comments) {
        String text = comment.getText();

        if(text.contains("noinspection")) {
          Matcher matcher = SUPPRESS_IN_LINE_COMMENT_PATTERN.matcher(text);
          while (matcher.find()) {
            if (SuppressionUtil.isInspectionToolIdMentioned(matcher.group(1), toolId)) {
              return comment;
            }
          }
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
    // The search includes the element itself. If the nearest statement is a group statement, no
    // outer statement is tried; the search falls through to the nearest named element, then a doc
    // comment, then any comment.
    PsiElement result = PsiTreeUtil.getParentOfType(element, Statement.class, false);

    if (result instanceof GroupStatement) {
      result = null;
    }

    if (result == null) {
      result = PsiTreeUtil.getParentOfType(element, PhpNamedElement.class, false);
    }

    if(result == null) {
      result = PsiTreeUtil.getParentOfType(element, PhpDocComment.class, false);
    }

    if(result == null) {
      result = PsiTreeUtil.getParentOfType(element, PsiComment.class, false);
    }

    return result;
  }
}
