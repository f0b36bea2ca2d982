package com.jetbrains.php.lang.inspections.suppression;

import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Condition;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSuppressionUtil {

  private static final String SUPPRESS_INSPECTIONS_TAG_NAME = "@noinspection";

  private PhpSuppressionUtil() {
  }

  /**
   * The element is ignored: every call yields a single statement-level suppression fix for the
   * tool.
   */
  public static SuppressQuickFix[] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    return new SuppressQuickFix[]{
      new PhpSuppressForStatementCommentFix(toolId)
    };
  }

  public static boolean isSuppressedFor(@Nullable PsiElement element, @NotNull String toolId) {
    // A null element is treated as suppressed, so nothing is reported for it.
    if (element == null) {
      return true;
    }
    // elements in expression code fragments and meta elements count as suppressed
    if (element.getContainingFile() instanceof PhpExpressionCodeFragment || PhpParameterBasedTypeProvider.isMeta(element)) {
      return true;
    }
    // The outward walk reads the PSI tree, so it runs under a read lock that the finally block
    // releases even if the search throws.
    AccessToken accessToken = ApplicationManager.getApplication().acquireReadActionLock();
    try {
      if (getSuppressedInStatement(element, toolId) != null) {
        return true;
      }
    }
    finally {
      accessToken.finish();
    }
    return false;
  }

  @Nullable
  private static PsiComment getSuppressedInStatement(PsiElement place, @NotNull String toolId) {
    // Each round restarts the search from the parent of the previous container, so the walk moves
    // outward and returns the innermost matching comment; it ends when no container is left.
    for (PsiElement statement = findEnclosingSuppressibleElement(place); statement != null;
         statement = findEnclosingSuppressibleElement(statement.getParent())) {
      PsiComment suppressionHolderElement = getSuppressionComment(toolId, statement);
      if (suppressionHolderElement != null) {
        return suppressionHolderElement;
      }
    }
    return null;
  }

  @NotNull
  public static List<PhpDocComment> getPhpDocComments(@NotNull PsiElement element) {
    // Only statements, named elements and comments can carry suppression doc comments; anything
    // else yields an empty list.
    if (!(element instanceof Statement) && !(element instanceof PhpNamedElement) && !(element instanceof PhpDocComment) &&
        !(element instanceof PsiComment)) {
      List<PhpDocComment> list = Collections.emptyList();
      if (list == null) {
        throw new IllegalStateException(
          String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/inspections/suppression/PhpSuppressionUtil",
                        "getPhpDocComments"));
      } else return list;
    }
    // A plain comment is handled by findPrevPhpPsiElement; the other accepted kinds are cast to
    // PhpPsiElement to use their previous PSI sibling.
    PhpPsiElement prev = element instanceof PsiComment
                      ? PhpPsiElementImpl.findPrevPhpPsiElement(element)
                      : ((PhpPsiElement)element).getPrevPsiSibling();
    List<PhpDocComment> comments = new SmartList<PhpDocComment>();

    // switch cases: the doc comment ends the previous case
    if (element instanceof PhpCase && prev instanceof PhpCase) {
      PsiElement child = prev.getLastChild();
      // The candidate is the last non-whitespace node before the previous case's final child; when
      // there is none, sibling stays null and nothing is added.
      ASTNode nonWhitespaceSibling = FormatterUtil.getPreviousNonWhitespaceSibling(child.getNode());
      PsiElement sibling = null;
      if (nonWhitespaceSibling != null) {
        sibling = nonWhitespaceSibling.getPsi();
      }
      if (sibling instanceof PhpDocComment) {
        comments.add((PhpDocComment)sibling);
      }
    }

    // general cases
    while (prev instanceof PhpDocComment) {
      // Consecutive doc comments directly before the element are all gathered, nearest first; the
      // loop stops at the first sibling that is not a doc comment.
      comments.add((PhpDocComment)prev);
      prev = prev.getPrevPsiSibling();
    }

    // nothing found: take the doc comment preceding the enclosing group statement or parameter list
    if (comments.size() == 0 && (element instanceof Statement || element instanceof Parameter)) {
      PsiElement parent = element.getParent();
      // Example: a statement inside braces with no comment of its own takes the doc comment
      // written before the braces' group statement, and a parameter likewise takes the one before
      // its parameter list.
      if (parent instanceof GroupStatement || parent instanceof ParameterList) {
        prev = ((PhpPsiElement)parent).getPrevPsiSibling();
        if (prev instanceof PhpDocComment) {
          comments.add((PhpDocComment)prev);
        }
      }
    }
    if (comments == null) {
      throw new IllegalStateException(
        String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/inspections/suppression/PhpSuppressionUtil",
                      "getPhpDocComments"));
    }
    return comments;
  }

  @Nullable
  private static PsiComment getSuppressionComment(@NotNull String toolId, @Nullable PsiElement element) {
    if (element != null) {
      final List<PhpDocComment> phpDocComments = getPhpDocComments(element);
      for (PhpDocComment comment : phpDocComments) {
        PsiElement[] children = comment.getChildren();
        if (children.length >= 5 &&
            (children[2] instanceof PhpDocTag && ((PhpDocTag)children[2]).getNameCS().equals(SUPPRESS_INSPECTIONS_TAG_NAME) &&
             SuppressionUtil.isInspectionToolIdMentioned(((PhpDocTag)children[2]).getTagValue(), toolId))) {
          return comment;
        }
      }
    }
    return null;
  }

  /**
   * The inspection ids that the @noinspection tags of the comment name; none for a null comment.
   */
  @NotNull
  public static Stream<String> getSuppressionsIds(@Nullable PhpDocComment comment) {
    if (comment == null) return Stream.empty();
    // Ids are split on runs of commas and whitespace. A value such as ' Foo, Bar' splits into an
    // empty first entry, Foo and Bar, and the filter drops the empty entry.
    return getSuppressionTags(comment).flatMap(tag -> Arrays.stream(tag.getTagValue().split("[,\\s]+"))).filter(id -> !id.isEmpty());
  }

  /**
   * Whether a @noinspection tag of the comment names the tool.
   */
  public static boolean isSuppressedInComment(@NotNull String toolId, @NotNull PhpDocComment comment) {
    return getSuppressionTags(comment).anyMatch(tag -> SuppressionUtil.isInspectionToolIdMentioned(tag.getTagValue(), toolId));
  }

  /**
   * The doc comments of every suppressible element enclosing the place, innermost first.
   */
  @NotNull
  public static List<PhpDocComment> getAllSuppressionDocComments(@NotNull PsiElement place) {
    List<PhpDocComment> comments = new ArrayList<>();
    for (PsiElement e = findEnclosingSuppressibleElement(place); e != null; e = findEnclosingSuppressibleElement(e.getParent())) {
      comments.addAll(getPhpDocComments(e));
    }
    return comments;
  }

  private static Stream<PhpDocTag> getSuppressionTags(@NotNull PhpDocComment comment) {
    // Tags are matched by getName against the full tag name, including the @ sign.
    return Arrays.stream(comment.getChildren()).filter(PhpDocTag.class::isInstance).map(PhpDocTag.class::cast)
      .filter(tag -> SUPPRESS_INSPECTIONS_TAG_NAME.equals(tag.getName()));
  }

  /**
   * Predicate used as the last fallback of findEnclosingSuppressibleElement to find an enclosing
   * comment.
   */
  static final Condition<PsiElement> PsiComment_INSTANCEOF = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement use) {
      return use instanceof PsiComment;
    }
  };

  @Nullable
  public static PsiElement findEnclosingSuppressibleElement(@Nullable PsiElement element) {
    // Candidates are tried in a fixed order: statement, doc comment, named element, comment. The
    // first kind found wins, and null means none encloses the element.
    if (element == null) {
      return null;
    }
    // find statement
    PsiElement r = PhpPsiUtil.getParentByCondition(element, false, Statement.INSTANCEOF);
    // When the nearest statement is a group statement, it is discarded without looking for an
    // outer statement. An element directly inside braces therefore falls through to an enclosing
    // doc comment, named element or comment.
    if (r instanceof GroupStatement) { // but not for group statement
      r = null;
    }
    // find phpdoc
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PhpDocComment.INSTANCEOF);
    }
    // find named element
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PhpNamedElement.INSTANCEOF);
    }
    if (r == null) {
      r = PhpPsiUtil.getParentByCondition(element, false, PsiComment_INSTANCEOF);
    }
    return r;
  }
}
