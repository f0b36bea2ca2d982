/*
 * Rewrites PHPDoc comments in a formatting range before the main formatter runs, adding or
 * dropping blank comment lines as the PHP code style settings say. process acts only on PHP
 * elements and makes a new visitor each call. The visitor walks the tree, builds new text for each
 * doc comment wholly inside the range, and records it by offset. After the walk the texts are
 * written into the document in offset order, the document is committed, and the range is widened
 * by the net length change.
 */
package com.jetbrains.php.lang.formatter.phpdoc;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;
import java.util.TreeMap;

public class PhpDocFormatPreprocessor implements PreFormatProcessor {

  private static final Logger LOG = Logger.getInstance("#" + PhpDocFormatPreprocessor.class.getName());

  /**
   * Returns the range unchanged when the node has no PSI or is not PHP, so other languages pass
   * through.
   */
  public TextRange process(ASTNode element, TextRange range) {
    final PsiElement psiElement = element.getPsi();
    if (psiElement == null) {
      return range;
    }

    if (!psiElement.getLanguage().is(PhpLanguage.INSTANCE)) {
      return range;
    }

    PhpDocFormatter docFormatter = new PhpDocFormatter(psiElement.getProject());
    return docFormatter.process(psiElement, range);
  }

  private static class PhpDocFormatter extends PhpElementVisitor {
    private final CodeStyleSettings mySettings;
    private final PhpCodeStyleSettings myPhpSettings;
    private final Project myProject;

    /**
     * myOrigRange is the caller's range and decides which comments are rewritten; myRange is a
     * working copy that is widened and returned.
     */
    private TextRange myOrigRange;
    private TextRange myRange;

    /**
     * Pending replacements keyed by comment start offset; the TreeMap yields them in ascending
     * order, which doReplacements needs.
     */
    private Map<Integer, MyChangeInfo> myCollectedChanges = new TreeMap<Integer, MyChangeInfo>();

    public PhpDocFormatter(Project project) {
      myProject = project;
      mySettings = CodeStyleSettingsManager.getSettings(project);
      myPhpSettings = mySettings.getCustomSettings(PhpCodeStyleSettings.class);
    }

    public TextRange process(PsiElement element, TextRange range) {
      final PsiFile file = element.getContainingFile();

      myOrigRange = range;
      myRange = new TextRange(myOrigRange.getStartOffset(), myOrigRange.getEndOffset());

      // The walk must finish before any document edit, since the recorded ranges are offsets in
      // the unedited text.
      element.accept(this);    // collect phpdoc comments

      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);

      Document doc = documentManager.getDocument(file);
      if (doc != null) {
        int delta = doReplacements(doc);

        documentManager.commitDocument(doc);

        // grown adds the net change to the range end; e.g. range 0-100 with one comment lengthened
        // by 4 becomes 0-104.
        myRange = myRange.grown(delta);
      }

      return myRange;
    }

    public void visitElement(PsiElement element) {
      // A comment wholly inside the original range is processed and its children are not visited;
      // any other element recurses into its children.
      if (element instanceof PhpDocComment && myOrigRange.contains(element.getTextRange())) {
        int originalLength = element.getTextRange().getLength();

        processDocComment((PhpDocComment) element);

        final int delta = element.getTextRange().getLength() - originalLength;
        myRange = myRange.grown(delta);
      }
      else {
        element.acceptChildren(this);
      }
    }

    private void processDocComment(PhpDocComment docComment) {
      StringBuilder newCommentBuf = new StringBuilder();

      PsiElement child = docComment.getFirstChild();

      boolean beforeFirstTag = true;
      boolean isInParamTags = false;
      boolean blankLineExists = false;
      boolean isAtStart = false;

      while (child != null) {
        String childText = child.getText();

        if (child instanceof PhpDocTag) {

          if (!isInLineTag((PhpDocTag) child)) {
            boolean isBlankLineNeeded = false;

            if (myPhpSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS && beforeFirstTag) {
              isBlankLineNeeded = true;
            }

            if (childText.startsWith("@param")) {
              if (myPhpSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS && !isInParamTags) {
                isBlankLineNeeded = true;
              }

              isInParamTags = true;
            }
            else {
              if (myPhpSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS && isInParamTags) {
                isBlankLineNeeded = true;
              }

              isInParamTags = false;
            }

            if (isBlankLineNeeded && !blankLineExists && !isAtStart) {
              newCommentBuf.append("\n*");
            }

            beforeFirstTag = false;
            blankLineExists = false;
          }

          // Inline tags clear isAtStart but leave the first-tag and @param tracking alone.
          isAtStart = false;
          newCommentBuf.append(childText);
        }
        else if (child.getNode().getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
          PsiElement next = child.getNextSibling();
          if (next instanceof PsiWhiteSpace && next.getText().contains("\n")) {

            // An asterisk followed by newline whitespace is an empty line; when kept, both are
            // copied and the whitespace is consumed here, otherwise the asterisk is dropped and
            // the whitespace is copied on the next pass.
            if (myPhpSettings.PHPDOC_KEEP_BLANK_LINES) {
              newCommentBuf.append(childText).append(next.getText());
              child = next;
              blankLineExists = true;
            }
          }
          else {
            newCommentBuf.append(childText);
          }
        }
        else {
          if (child.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_START) {
            isAtStart = true;
          }
          else if (child.getNode().getElementType() == PhpDocTokenTypes.DOC_IDENTIFIER) {
            // Text ends a blank-line run, so a later tag may again need an inserted blank line.
            isAtStart = false;
            blankLineExists = false;
          }

          newCommentBuf.append(childText);
        }

        child = child.getNextSibling();
      }

      final String newCommentText = newCommentBuf.toString();

      // verify that the new comment is valid
      final PhpDocComment newDocComment = PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, newCommentText);
      assert newDocComment != null : "Invalid doc comment: "+newCommentText;

      // Only comments whose text changes are recorded, so untouched comments cause no document
      // edit.
      if (!newDocComment.getText().equals(docComment.getText())) {
        myCollectedChanges.put(new Integer(docComment.getTextOffset()), new MyChangeInfo(docComment.getTextRange(), newCommentText));
      }
    }

    private static boolean isInLineTag(PhpDocTag tag) {
      PsiElement prev = tag.getPrevSibling();
      if (prev != null && prev.getNode().getElementType() == PhpDocTokenTypes.DOC_TEXT) {
        prev = prev.getPrevSibling();
      }

      if (prev != null && prev.getNode().getElementType() == PhpDocTokenTypes.DOC_LBRACE) {
        return true;
      }

      return false;
    }

    /**
     * Shifts each original range right by the net change of earlier replacements; e.g. a comment
     * at 10-30 rewritten to 25 chars (+5) moves a comment at 50-60 to 55-65. Returns the total
     * change.
     */
    private int doReplacements(Document doc) {
      int delta = 0;

      for(MyChangeInfo info: myCollectedChanges.values()) {
        int newDelta = delta + (info.getNewComment().length() - info.getOriginalRange().getLength());

        TextRange replaceRange = info.getOriginalRange().shiftRight(delta);

        doc.replaceString(replaceRange.getStartOffset(), replaceRange.getEndOffset(), info.getNewComment());

        delta = newDelta;
      }

      return delta;
    }
  }

  /**
   * Pairs a comment's range in the unedited text with its replacement text.
   */
  private static class MyChangeInfo {
    private TextRange myOriginalRange;
    private String myNewComment;

    private MyChangeInfo(TextRange originalRange, String newComment) {
      myOriginalRange = originalRange;
      myNewComment = newComment;
    }

    public TextRange getOriginalRange() {
      return myOriginalRange;
    }

    public String getNewComment() {
      return myNewComment;
    }
  }
}
