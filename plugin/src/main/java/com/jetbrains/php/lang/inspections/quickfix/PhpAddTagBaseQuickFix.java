package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for fixes that add one missing tag to a function's doc comment, placed by the tag order of
 * the comment generator.
 */
public abstract class PhpAddTagBaseQuickFix<T extends PsiElement> implements LocalQuickFix {

  @NotNull
  public String getFamilyName() {
    return "Add " + getTagName() + " tag";
  }

  /**
   * Return tag name for this fix
   *
   * @return tag name
   */
  @NotNull
  protected abstract String getTagName();


  /**
   * Return tag element used to add into doc comment.
   *
   * @param project project instance
   * @param owner   the element whose doc comment gets the tag
   * @param element the problem's element
   * @return psi element representing doc comment tag.
   */
  @NotNull
  protected abstract PsiElement getTag(@NotNull final Project project, @NotNull T owner, @NotNull PsiElement element);

  /** The element that owns the doc comment the tag goes into, found from the problem's element. */
  @NotNull
  protected abstract T getOwner(@NotNull PsiElement element);

  /** The doc comment the tag goes into, found from the problem's element. */
  @NotNull
  protected abstract PhpDocComment getDocComment(@NotNull PsiElement element);


  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final PsiFile psiFile = element.getContainingFile();
    T owner = getOwner(element);
    PhpDocComment docComment = getDocComment(element);

    final PsiElement tag = getTag(project, owner, element);
    // Reuses the asterisk, and the line break before it, from the parsed tag so the inserted line
    // matches comment layout.
    PsiElement asterisk = PhpPsiUtil.findPrevSiblingOfAnyType(tag, PhpDocTokenTypes.DOC_LEADING_ASTERISK);
    assert asterisk != null;
    PsiElement eol = asterisk.getPrevSibling();

    final PsiElement anchorElement = findTagPlace(docComment, owner);

    if (anchorElement == null) return;

    // Offset taken before the edits; the text before the anchor does not change, so it still
    // points into the comment after the PSI edits.
    final int fixOffset = anchorElement.getTextRange().getStartOffset();


    final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    final Document document = psiDocumentManager.getDocument(psiFile);
    PsiElement tmp = null;

    // If the anchor is whitespace without a line break, a line break goes in first so the tag
    // starts on its own line.
    if (anchorElement instanceof PsiWhiteSpace && !anchorElement.textContains('\n') && eol != null) {
      tmp = docComment.addAfter(eol, anchorElement);
    }
    PsiElement currentElement = docComment.addAfter(tag, tmp != null ? tmp : anchorElement);
    if (eol != null) {
      docComment.addAfter(eol, currentElement);
    }
    // The asterisk goes in last, just before the tag, after the line break that precedes it.
    docComment.addBefore(asterisk, currentElement);

    // reformat doc comment
    if (document != null) {
      // Pending PSI changes must reach the document before the element at the saved offset is
      // looked up again and text is reformatted.
      psiDocumentManager.doPostponedOperationsAndUnblockDocument(document);

      PsiElement docTreeReloaded = psiFile.findElementAt(fixOffset);
      PhpDocComment phpDocCommentReloaded = PsiTreeUtil.getParentOfType(docTreeReloaded, PhpDocComment.class);

      if (phpDocCommentReloaded != null) {
        TextRange textRange = phpDocCommentReloaded.getTextRange();
        CodeStyleManager.getInstance(project).reformatText(psiFile, textRange.getStartOffset(), textRange.getEndOffset());
      }
    }
  }

  /**
   * Search for append place.
   *
   * @param docComment doc comment instance
   * @param function   function instance
   * @return place for the new tag
   */
  @Nullable
  private PsiElement findTagPlace(@NotNull PhpDocComment docComment, @NotNull PsiElement function) {
    PsiElement anchor = null;

    // Place the tag before the first existing tag that follows it in the generator's tag order
    boolean afterExactTag = false;
    Collection<PhpDocCommentGenerator.AnchorInfo> anchorInfoList = PhpDocCommentGenerator.getAnchorInfoList(function);
    for (PhpDocCommentGenerator.AnchorInfo anchorInfo : anchorInfoList) {
      if (getTagName().equals(anchorInfo.tagName)) {
        afterExactTag = true;
      }
      else if (afterExactTag) {
        anchor = findAnchorElement(docComment, anchorInfo.tagName);
        if (anchor != null) break;
      }
    }

    if (anchor == null) {
      // Falls back to the comment end, so the tag is appended last.
      anchor = PhpPsiUtil.getChildOfType(docComment, PhpDocTokenTypes.DOC_COMMENT_END);
    }

    if (PhpPsiUtil.isOfType(anchor, PhpDocTokenTypes.DOC_LEADING_ASTERISK, PhpDocTokenTypes.DOC_COMMENT_END)) {
      // Steps back from an asterisk or the comment end so the insertion goes after the preceding
      // text and before that token.
      anchor = anchor.getPrevSibling();
    }

    return anchor;
  }

  private static PsiElement findAnchorElement(@NotNull PsiElement docComment, @NotNull String anchorText) {

    PsiElement anchor = null;
    final String originalText = docComment.getText();
    // Finds the first textual match only; a match at position 0 is ignored, and a match outside a
    // tag name gives no anchor.
    int pos = originalText.indexOf(anchorText);

    if (pos > 0) {
      // pos + 1 lands inside the tag name token, past its first character.
      anchor = docComment.findElementAt(pos + 1);
      if (PhpPsiUtil.isOfType(anchor, PhpDocTokenTypes.DOC_TAG_NAME)) {
        anchor = anchor.getParent();
        if (anchor != null) {
          // Anchor is the element before the tag line (through the whitespace), so insertion after
          // it comes before that tag's asterisk.
          anchor = anchor.getPrevSibling();
        }
        if (anchor instanceof PsiWhiteSpace) {
          anchor = anchor.getPrevSibling();
        }
      }
      else {
        // don't like not tag element here, just reset anchor
        anchor = null;
      }
    }

    return anchor;
  }
}
