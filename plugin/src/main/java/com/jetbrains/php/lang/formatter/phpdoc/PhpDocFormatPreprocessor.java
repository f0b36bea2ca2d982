/*
 * Rewrites PHPDoc comments before formatting, adding or removing blank comment lines according to
 * the PHP code style settings. The visitor walks the element's tree and rebuilds each doc comment
 * that lies fully inside the requested range, keeping the new text only when it differs. The
 * collected replacements are then applied to the document in ascending offset order and committed.
 * The returned range is widened by the net change in length so the later formatting pass still
 * covers the edited text.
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
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class PhpDocFormatPreprocessor implements PreFormatProcessor {
  private static final Logger LOG = Logger.getInstance("#" + PhpDocFormatPreprocessor.class.getName());

  @NotNull
  public TextRange process(@NotNull ASTNode element, @NotNull TextRange range) {
    PsiElement psiElement = element.getPsi();
    // Elements with no PSI, or whose language is not PHP, get the range back unchanged, and
    // nothing is edited.
    return psiElement == null ? range :
           !psiElement.getLanguage().is(PhpLanguage.INSTANCE) ? range :
           new PhpDocFormatter(psiElement.getProject()).process(psiElement, range);
  }

  /**
   * A new formatter is created per call because the range and the collected changes are per-call
   * state.
   */
  private static class PhpDocFormatter extends PhpElementVisitor {
    private final CodeStyleSettings mySettings;
    private final PhpCodeStyleSettings myPhpSettings;
    private final Project myProject;

    /**
     * myOrigRange decides which comments are eligible, while myRange grows as the text changes
     * length.
     */
    private TextRange myOrigRange;
    private TextRange myRange;
    /**
     * Keyed by comment offset; the TreeMap's ascending order lets doReplacements shift each later
     * range by the growth of earlier ones.
     */
    private Map<Integer, MyChangeInfo> myCollectedChanges = new TreeMap<Integer, MyChangeInfo>();

    public PhpDocFormatter(Project project) {
      myProject = project;
      mySettings = CodeStyleSettingsManager.getSettings(project);
      myPhpSettings = mySettings.getCustomSettings(PhpCodeStyleSettings.class);
    }

    /**
     * Visiting only collects edits; the document is changed afterwards, in one batch.
     */
    public TextRange process(PsiElement element, TextRange range) {
      PsiFile file = element.getContainingFile();

      myOrigRange = range;
      myRange = new TextRange(myOrigRange.getStartOffset(), myOrigRange.getEndOffset());

      element.accept(this);

      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
      Document doc = documentManager.getDocument(file);
      if (doc != null) {
        int delta = doReplacements(doc);
        // Committing brings the PSI back in line with the edited document before the formatter
        // continues.
        documentManager.commitDocument(doc);
        myRange = myRange.grown(delta);
      }

      return myRange;
    }

    @Override
    public void visitElement(PsiElement element) {
      // Comments only partly inside the range are not rebuilt, and the visitor still descends into
      // their children.
      if (!(element instanceof PhpDocComment) || !myOrigRange.contains(element.getTextRange())) {
        element.acceptChildren(this);
      }
      else {
        int originalLength = element.getTextRange().getLength();
        processDocComment((PhpDocComment) element);
        int lengthDelta = element.getTextRange().getLength() - originalLength;
        myRange = myRange.grown(lengthDelta);
      }
    }

    /**
     * Rebuilds the comment text child by child, then records a change only if the result differs
     * from the original.
     */
    private void processDocComment(PhpDocComment docComment) {
      StringBuilder newCommentBuf = new StringBuilder();
      PsiElement child = docComment.getFirstChild();
      // beforeFirstTag and isInParamTags track where the walk is among block tags. blankLineExists
      // and isAtStart stop a second blank line, or one right after the opening token.
      boolean beforeFirstTag = true;
      boolean isInParamTags = false;
      boolean blankLineExists = false;
      boolean isAtStart = false;

      while (child != null) {
        final String childText = child.getText();
        if (PhpDocUtil.isSimpleTag(child)) {
          // Inline tags such as one written after a brace are copied as they are and never trigger
          // blank lines.
          if (!isInLineTag((PhpDocTag) child)) {
            boolean isBlankLineNeeded = false;
            if (myPhpSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS && beforeFirstTag) {
              isBlankLineNeeded = true;
            }
            // Entering a run of @param tags and leaving it both count as boundaries. So for
            // @param, @param, @return only the first @param and @return can get a blank line.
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

            // The inserted line break and asterisk form an empty comment line ahead of the tag.
            if (isBlankLineNeeded && !blankLineExists && !isAtStart) {
              newCommentBuf.append("\n*");
            }
            beforeFirstTag = false;
            blankLineExists = false;
          }

          isAtStart = false;
          newCommentBuf.append(childText);
        } else if (child.getNode().getElementType() == PhpDocTokenTypes.DOC_LEADING_ASTERISK) {
          PsiElement next = child.getNextSibling();
          // An asterisk followed by whitespace containing a newline is an empty comment line.
          if (next instanceof PsiWhiteSpace && next.getText().contains("\n")) {
            PsiElement afterWhitespace = next.getNextSibling();
            if (afterWhitespace instanceof PsiWhiteSpace) {
              afterWhitespace = afterWhitespace.getNextSibling();
            }
            // A second whitespace sibling is skipped so the comment end is found even when
            // whitespace is split across tokens.
            boolean isAtEnd = afterWhitespace != null && afterWhitespace.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_END;
            // An empty line is kept when the keep-blank-lines setting is on, or when the comment
            // has nothing but that line between its start and end.
            if (myPhpSettings.PHPDOC_KEEP_BLANK_LINES || (isAtStart && isAtEnd)) {
              newCommentBuf
                .append(childText)
                .append(next.getText());

              // Advancing to the whitespace means the loop's final step moves past both tokens.
              child = next;
              blankLineExists = true;
            } else {
              // Skips the whitespace as well, so the empty line is removed entirely.
              child = next;
            }
          } else {
            newCommentBuf.append(childText);
          }
        } else {
          if (child.getNode().getElementType() == PhpDocTokenTypes.DOC_COMMENT_START) {
            isAtStart = true;
          }
          else if (child.getNode().getElementType() == PhpDocTokenTypes.DOC_IDENTIFIER) {
            isAtStart = false;
            blankLineExists = false;
          }
          newCommentBuf.append(childText);
        }

        child = child.getNextSibling();
      }

      String newCommentText = newCommentBuf.toString();
      PhpDocComment newDocComment = PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, newCommentText);
      // The rebuilt text must parse back into a doc comment.
      assert (newDocComment != null) : "Invalid doc comment: " + newCommentText;
      if (!newDocComment.getText().equals(docComment.getText())) {
        myCollectedChanges.put(new Integer(docComment.getTextOffset()), new MyChangeInfo(docComment.getTextRange(), newCommentText));
      }
    }

    /**
     * Returns true when the tag follows a left brace, with at most one text token between.
     */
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
     * With changes at offset 10 (20 chars, now 25) and offset 50 (30 chars, now 28), the first
     * replaces 10..30 and the delta becomes 5. The second replaces 55..85 and the delta becomes 3,
     * which is returned.
     */
    private int doReplacements(Document doc) {
      int delta = 0;
      for (MyChangeInfo info : myCollectedChanges.values()) {
        int newDelta = delta + (info.getNewComment().length() - info.getOriginalRange().getLength());
        TextRange replaceRange = info.getOriginalRange().shiftRight(delta);
        doc.replaceString(replaceRange.getStartOffset(), replaceRange.getEndOffset(), info.getNewComment());
        delta = newDelta;
      }
      return delta;
    }

  }

  /**
   * Pairs the comment's range in the unedited document with the text that replaces it.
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
