/*
 * Flags PHP functions and methods whose PHPDoc block has tags but no @return tag, when the
 * resolved return type is known and not "void". The visitor passes only elements with such a doc
 * block to checkReturnTag, which registers a problem on the doc comment together with the single
 * shared quick fix. That fix finds the function that follows the comment and parses a throwaway
 * doc comment holding "@return <type>". It takes a return tag and a leading asterisk from that
 * parse and places them after the last @param tag, or before the end of the comment.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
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

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMissingReturnTagInspection extends PhpInspection {

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  private static final String MESSAGE = PhpBundle.message("inspection.doc.missing.return.tag.problem");
  private static final AddReturnTagQuickFix ADD_RETURN_TAG_QUICK_FIX = new AddReturnTagQuickFix();
  /**
   * One fix instance serves every reported problem; it keeps no state and reads everything from
   * the descriptor it is given.
   */
  private static final LocalQuickFix FIXES[] = new LocalQuickFix[]{ADD_RETURN_TAG_QUICK_FIX};

  public static final String ADD_RETURN_TAG_FIX_NAME = "Add @return tag";

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_PHPDOC;
  }

  private static final String DISPLAY_NAME = PhpBundle.message("inspection.doc.missing.return.tag");

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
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

  private static boolean hasReturnTag(PhpDocComment docComment) {
    PhpDocReturnTag returnTag = docComment.getReturnTag();
    return returnTag != null;
  }

  private static void checkReturnTag(Function function, ProblemsHolder holder) {
    String functionName = function.getName();
    // The name test ignores case and applies only to Method, so a plain function named __construct
    // is still checked.
    if (function instanceof Method && ("__construct".equalsIgnoreCase(functionName) || "__destruct".equalsIgnoreCase(functionName))) {
      return;
    }
    // An empty resolved string means the type is unknown, so nothing is reported. For example
    // "int|null" is reported when the tag is missing, while exactly "void" is not.
    PhpType functionType = function.getType().global(function.getProject());
    String retTypeStr = functionType.toStringResolved();
    //PhpDoc missing return tag will be checked only if the function's return type is known and not "void"
    if (!retTypeStr.isEmpty() && !"void".equals(retTypeStr)) {
      PhpDocComment docComment = function.getDocComment();
      //we do not suggest add missing PhpDoc here
      //hence docComment == null
      if (docComment == null) {
        return;
      }
      if (docComment.hasInheritDocTag()) {
        return;
      }
      if (!hasReturnTag(docComment)) {
        holder.registerProblem(docComment, MESSAGE, FIXES);
      }
    }
  }

  private static class AddReturnTagQuickFix implements LocalQuickFix {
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
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      if (!(element instanceof PhpDocComment)) {
        return;
      }
      PhpDocComment docComment = (PhpDocComment) element;
      // The fix relies on the function being a later sibling of its doc comment, which is how the
      // comment was reported.
      final Function function = PhpPsiUtil.findNextSiblingOfClass(docComment, Function.class);
      assert function != null;

      String template = "/**\n* @return " + PhpDocSignatureInspection.getReturnType(function).toStringResolved() + "\n*/";
      PsiElement retTag = PhpPsiElementFactory.createFromText(project, PhpDocReturnTag.class, template);
      assert retTag != null;
      final PsiElement star = PhpPsiElementFactory.createFromText(project, PhpDocTokenTypes.DOC_LEADING_ASTERISK, template);
      // The element before the asterisk in the parsed template is the line break that starts its
      // line; it may be null.
      final PsiElement lineFeed = star.getPrevSibling();

      PsiElement insertAfter = findReturnTagPlace(docComment);
      if (insertAfter == null) return;

      PsiElement insertedLF = null;
      // if the insertion point is whitespace without a line break - insert new line
      if (insertAfter instanceof PsiWhiteSpace && !insertAfter.textContains('\n') && lineFeed != null) {
        insertedLF = docComment.addAfter(lineFeed, insertAfter);
      }

      retTag = docComment.addAfter(retTag, insertedLF == null ? insertAfter : insertedLF);
      // The asterisk is added before the tag, so the new line reads "* @return T" like the other
      // lines of the block.
      docComment.addBefore(star, retTag);
    }

    @Nullable
    private static PsiElement findReturnTagPlace(PhpDocComment docComment) {
      // find place after the last param tag and before the next tag, or before the end of the phpdoc
      final java.util.List<PhpDocParamTag> params = docComment.getParamTags();
      PsiElement paramPlace = null;
      if (params.size() > 0) {
        paramPlace = params.get(params.size() - 1);
        do {
          paramPlace = paramPlace.getNextSibling();
          if (paramPlace == null) {
            break;
          }
          if (paramPlace instanceof PhpDocTag) {
            paramPlace = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(paramPlace, true);
            assert paramPlace != null;
            break;
          }
        } while (paramPlace.getNode().getElementType() != PhpDocTokenTypes.DOC_COMMENT_END);
      }

      if (paramPlace == null) {
        paramPlace = PhpPsiUtil.getChildOfType(docComment, PhpDocTokenTypes.DOC_COMMENT_END);
      }
      if (paramPlace != null && (paramPlace.getNode().getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK || paramPlace.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END)) {
        // step back before the leading asterisk or the comment end
        paramPlace = paramPlace.getPrevSibling();
      }
      return paramPlace;
    }
  }
}
