/*
 * Reports PHP functions and methods whose tagged PHPDoc comment has no @return tag although their
 * resolved return type is neither empty nor "void", and offers a quick fix that inserts the tag.
 * The visitor passes each declaration that has a tagged doc comment to checkReturnTag, which skips
 * constructors, destructors and comments carrying an inheritDoc tag before it registers the
 * problem on the comment. The fix parses a template comment to get a ready-made @return tag and
 * leading asterisk, and picks an insertion point from the tag order given by
 * PhpDocCommentGenerator. It then adds the new PSI, synchronizes the document and reformats the
 * comment's text range.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocMissingReturnTagInspection extends PhpInspection {

  public static final String ADD_RETURN_TAG_FIX_NAME = "Add @return tag";
  private static final String MESSAGE = PhpBundle.message("inspection.doc.missing.return.tag.problem");

  /**
   * One stateless fix instance is shared by every reported problem.
   */
  private static final AddReturnTagQuickFix ADD_RETURN_TAG_QUICK_FIX = new AddReturnTagQuickFix();

  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{
    ADD_RETURN_TAG_QUICK_FIX
  };

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Declarations with no doc comment, or with a comment that has no tags, are never
        // reported.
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
    return docComment.getReturnTag() != null;
  }

    /**
     * Only Method instances get the constructor and destructor exemption, matched
     * case-insensitively. The type is globalized before it is printed, and an empty string or
     * exactly "void" means nothing is returned, so a type printing as "int" is checked and "void"
     * is not.
     */
    private static void checkReturnTag(Function function, ProblemsHolder holder) {
    final String functionName = function.getName();
    if (function instanceof Method
        && ("__construct".equalsIgnoreCase(functionName) || "__destruct".equalsIgnoreCase(functionName))) {
      return;
    }
    final PhpType functionType = function.getType().global(function.getProject());
    final String retTypeStr = functionType.toStringResolved();
    if (!retTypeStr.isEmpty() && !"void".equals(retTypeStr)) {
      final PhpDocComment docComment = function.getDocComment();
      if (docComment == null) {
        return;
      }

      // A comment that inherits its documentation is not required to repeat @return.
      if (docComment.hasInheritDocTag()) {
        return;
      }
      if (!hasReturnTag(docComment)) {
        holder.registerProblem(docComment, MESSAGE, FIXES);
      }
    }
  }

  private static class AddReturnTagQuickFix implements LocalQuickFix {
    @Override
    @NotNull
    public String getName() {
      return ADD_RETURN_TAG_FIX_NAME;
    }

    @NotNull
    public String getFamilyName() {
      return ADD_RETURN_TAG_FIX_NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      PsiFile psiFile = element.getContainingFile();
      // The problem is registered on the doc comment itself, so any other element means there is
      // nothing to fix.
      if (!(element instanceof PhpDocComment)) {
        return;
      }

      PhpDocComment docComment = (PhpDocComment)element;
      PsiElement owner = docComment.getOwner();
      assert owner != null && owner instanceof Function;

      // The template is a whole doc comment whose only tag is @return, with the type written as it
      // should appear in the owner's use-operator scope.
      String templateText = "/**\n" +
          "* @return " + PhpDocUtil.getTypePresentation(project, PhpDocSignatureInspection.getReturnType((Function)owner),
                                                         PhpCodeInsightUtil.findScopeForUseOperator(owner)) +
          "\n" +
          "*/";
      PsiElement paramTagToAdd = PhpPsiElementFactory.createFromText(project, PhpDocReturnTag.class, templateText);
      assert paramTagToAdd != null;
      // The leading asterisk comes from the same template, and the node before it is the line feed
      // that starts its line, reused below when a line break is needed.
      final PsiElement leadingAsterisk = PhpPsiElementFactory
        .createFromText(project, PhpDocTokenTypes.DOC_LEADING_ASTERISK, templateText);
      final PsiElement leadingLF = leadingAsterisk.getPrevSibling();
      PsiElement placeToInsert = findReturnTagPlace(docComment, owner);
      if (placeToInsert == null) {
        return;
      }
      // The offset is taken before any PSI change so the comment can be found again after the
      // document is synchronized.
      int placeToInsertOffsetInDocument = placeToInsert.getTextRange().getStartOffset();

      PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
      Document document = docManager.getDocument(psiFile);
      PsiElement leadingLeafInserted = null;
      // A whitespace anchor with no newline would put the tag on the current line, so a line feed
      // is inserted first and the tag follows it.
      if (placeToInsert instanceof PsiWhiteSpace && !placeToInsert.textContains('\n') && leadingLF != null) {
        // need to insert additional line feed before inserting our element
        leadingLeafInserted = docComment.addAfter(leadingLF, placeToInsert);
      }
      // now add element itself
      paramTagToAdd = docComment.addAfter(paramTagToAdd, leadingLeafInserted == null ? placeToInsert : leadingLeafInserted);
      // and the leading *
      docComment.addBefore(leadingAsterisk, paramTagToAdd);
      if (document != null) {
        // Postponed PSI operations are applied so the document text matches the tree, then the
        // comment is looked up again at the saved offset and only its range is reformatted.
        docManager.doPostponedOperationsAndUnblockDocument(document);
        docComment =
          (PhpDocComment)PsiTreeUtil.getParentOfType(psiFile.findElementAt(placeToInsertOffsetInDocument), PhpDocComment.class);
        if (docComment != null) {
          TextRange docCommentRange = docComment.getTextRange();
          CodeStyleManager.getInstance(project).reformatText(psiFile, docCommentRange.getStartOffset(), docCommentRange.getEndOffset());
        }
      }
    }

    @Nullable
    private static PsiElement findReturnTagPlace(@NotNull PhpDocComment docComment, @NotNull final PsiElement function) {
      PsiElement placeToInsertAfter = null;
      Collection<PhpDocCommentGenerator.AnchorInfo> anchorInfoList = PhpDocCommentGenerator.getAnchorInfoList(function);
      boolean afterReturnTag = false;
      for (PhpDocCommentGenerator.AnchorInfo anchorInfo : anchorInfoList) {
        if ("@return".equals(anchorInfo.tagName)) {
          afterReturnTag = true;
          continue;
        }
        if (!afterReturnTag) {
          continue;
        }
        placeToInsertAfter = findAnchorElement(docComment, anchorInfo.tagName);
        if (placeToInsertAfter != null) {
          break;
        }
      }
      if (placeToInsertAfter == null) {
        // no tag that follows @return is present, so fall back to the end of the comment
        placeToInsertAfter = PhpPsiUtil.getChildOfType(docComment, PhpDocTokenTypes.DOC_COMMENT_END);
      }
      if (placeToInsertAfter != null &&
          (placeToInsertAfter.getNode().getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK ||
           placeToInsertAfter.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END)) {
        // trying to insert before *
        placeToInsertAfter = placeToInsertAfter.getPrevSibling();
      }
      return placeToInsertAfter;
    }

    /**
     * Finds the element to insert after so that new text lands just before the first textual
     * occurrence of anchorText. A position of 0 is rejected, and pos + 1 looks inside the matched
     * text. The match counts only if that token is a tag name: the code steps up to the tag, takes
     * the sibling before it and skips one whitespace node. A match in description text yields
     * null, and later occurrences are never examined.
     */
    private static PsiElement findAnchorElement(@NotNull PsiElement docComment, @NotNull String anchorText) {
      PsiElement anchorElement = null;
      String text = docComment.getText();
      int pos = text.indexOf(anchorText);
      if (pos > 0) {
        anchorElement = docComment.findElementAt(pos + 1);
        if (anchorElement != null) {
          if (anchorElement.getNode().getElementType() == PhpDocTokenTypes.DOC_TAG_NAME) {
            anchorElement = anchorElement.getParent();
            if (anchorElement != null) {
              anchorElement = anchorElement.getPrevSibling();
            }
            if (anchorElement != null && anchorElement instanceof PsiWhiteSpace) {
              anchorElement = anchorElement.getPrevSibling();
            }
            // return and insert immediately before anchor
          }
          else {
            anchorElement = null;
          }
        }
      }
      return anchorElement;
    }
  }

}
