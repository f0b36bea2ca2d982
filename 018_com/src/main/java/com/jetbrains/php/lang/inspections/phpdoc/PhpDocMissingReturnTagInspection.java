/*
 * Reports PHPDoc comments on functions and methods that have a non-void return type but no @return
 * tag, and offers a quick fix that inserts one. The visitor only checks functions whose doc
 * comment already has PHPDoc tags. checkReturnTag then skips constructors, destructors, empty or
 * void return types, and comments with an inherit-doc tag. The fix parses a throwaway comment to
 * obtain a @return tag and a leading asterisk, then splices them into the existing comment. They
 * go after the last @param tag, or before the comment end when no such place is found.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMissingReturnTagInspection extends PhpInspection {
  public static final String ADD_RETURN_TAG_FIX_NAME = "Add @return tag";
  /**
   * Resolved once when the class loads.
   */
  private static final String MESSAGE = PhpBundle.message("inspection.doc.missing.return.tag.problem");

  /**
   * A single stateless fix instance is shared by every reported problem.
   */
  private static final AddReturnTagQuickFix ADD_RETURN_TAG_QUICK_FIX = new AddReturnTagQuickFix();
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{
    ADD_RETURN_TAG_QUICK_FIX
  };

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Functions without a tagged doc comment are never reported.
        if (!PhpDocUtil.hasDocCommentWithPHPDocTags(function)) {
          return;
        }
        checkReturnTag(function, holder);
      }

      @Override
      public void visitPhpMethod(Method method) {
        if (!PhpDocUtil.hasDocCommentWithPHPDocTags(method)) {
          return;
        }
        checkReturnTag(method, holder);
      }
    };
  }

  private static boolean hasReturnTag(final PhpDocComment docComment) {
    return docComment.getReturnTag() != null;
  }

  private static void checkReturnTag(final Function function, final ProblemsHolder holder) {
    final String functionName = function.getName();
    // Only methods are exempted by these names, compared case-insensitively; a plain function
    // named __construct is still checked.
    if (function instanceof Method &&
        ("__construct".equalsIgnoreCase(functionName) || "__destruct".equalsIgnoreCase(functionName))) {
      return;
    }

    final PhpType functionType = function.getType().global(function.getProject());
    final String retTypeStr = functionType.toStringResolved();
    // An empty resolved type means no return type is known; only the exact string "void" counts as
    // void.
    if (retTypeStr.isEmpty() || "void".equals(retTypeStr)) {
      return;
    }

    final PhpDocComment docComment = function.getDocComment();
    if (docComment == null) {
      return;
    }

    // A comment with an inherit-doc tag takes its @return from elsewhere, so it is not reported.
    if (docComment.hasInheritDocTag()) {
      return;
    }

    if (!hasReturnTag(docComment)) {
      // The problem is registered on the doc comment itself, which is why applyFix expects a
      // PhpDocComment element.
      holder.registerProblem(docComment, MESSAGE, FIXES);
    }
  }

  private static class AddReturnTagQuickFix implements LocalQuickFix {

    private AddReturnTagQuickFix() {
    }

    @NotNull
    @Override
    public String getName() {
      return ADD_RETURN_TAG_FIX_NAME;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return ADD_RETURN_TAG_FIX_NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      if (!(element instanceof PhpDocComment)) {
        return;
      }
      final PhpDocComment docComment = (PhpDocComment)element;
      // The function is looked up as a following sibling of the comment.
      final Function function = PhpPsiUtil.findNextSiblingOfClass(docComment, Function.class);
      assert function != null;

      // The return type comes from PhpDocSignatureInspection.getReturnType, not from the type used
      // for detection above.
      final String template = "/**\n" +
                              "* @return " + PhpDocSignatureInspection.getReturnType(function).toStringResolved() + "\n" +
                              "*/";
      PsiElement retTag = PhpPsiElementFactory.createFromText(project, PhpDocReturnTag.class, template);
      assert retTag != null;

      // The leading asterisk is taken from the same parsed text, and the token before it serves as
      // the line feed to copy.
      final PsiElement star = PhpPsiElementFactory.createFromText(project, PhpDocTokenTypes.DOC_LEADING_ASTERISK, template);
      final PsiElement lineFeed = star.getPrevSibling();
      final PsiElement insertAfter = findReturnTagPlace(docComment);
      if (insertAfter == null) {
        return;
      }
      PsiElement insertedLF = null;
      // When the insertion point is whitespace without a newline, a line feed is added first so
      // the tag starts on its own line.
      if (insertAfter instanceof PsiWhiteSpace && !insertAfter.textContains('\n') && lineFeed != null) {
        insertedLF = docComment.addAfter(lineFeed, insertAfter);
      }
      retTag = docComment.addAfter(retTag, insertedLF == null ? insertAfter : insertedLF);
      // The asterisk goes in front of the inserted tag so the new line is shaped like the others.
      docComment.addBefore(star, retTag);
    }

    @Nullable
    private static PsiElement findReturnTagPlace(final PhpDocComment docComment) {
      final List<PhpDocParamTag> paramTags = docComment.getParamTags();
      PsiElement place = null;
      if (paramTags.size() > 0) {
        place = paramTags.get(paramTags.size() - 1);
        while ((place = place.getNextSibling()) != null) {
          if (place instanceof PhpDocTag) {
            place = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(place, true);
            assert place != null;
            break;
          }
          if (place.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END) {
            break;
          }
        }
      }
      // Covers comments with no @param tags and walks that ran past the last sibling.
      if (place == null) {
        place = PhpPsiUtil.getChildOfType(docComment, PhpDocTokenTypes.DOC_COMMENT_END);
      }

      if (place != null && (place.getNode().getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK ||
                            place.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END)) {
        place = place.getPrevSibling();
      }

      return place;
    }
  }
}
