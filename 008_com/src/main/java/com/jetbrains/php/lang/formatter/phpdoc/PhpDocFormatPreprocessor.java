/*
 * Rewrites PHPDoc comments in PHP code before formatting, adding or removing asterisk-only blank
 * lines according to the PHP code style settings. The outer process skips nodes with no PSI or not
 * in PHP, then a visitor walks the tree and rebuilds the text of each doc comment that lies inside
 * the requested range or encloses it. New texts are collected by offset and then written into the
 * document in ascending order, after which the document is committed. The returned range is
 * widened by the total length change so that formatting still covers the edited text.
 */
package com.jetbrains.php.lang.formatter.phpdoc;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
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
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class PhpDocFormatPreprocessor implements PreFormatProcessor {
  private static final Logger LOG = Logger.getInstance("#" + PhpDocFormatPreprocessor.class.getName());

  @NotNull
  public TextRange process(@NotNull ASTNode element, @NotNull TextRange range) {
    final PsiElement psiElement = element.getPsi();

    if (psiElement == null) return range;

    if (!psiElement.getLanguage().is(PhpLanguage.INSTANCE)) return range;

    PhpDocFormatter formatter = new PhpDocFormatter(psiElement.getProject());
    return formatter.process(psiElement, range);
  }

  /**
   * Records replacements during the walk instead of editing the PSI; the edits reach the document
   * only in doReplacements, after the walk ends.
   */
  private static class PhpDocFormatter extends PhpElementVisitor {
    private final CodeStyleSettings mySettings;
    private final PhpCodeStyleSettings myPhpSettings;
    private final Project myProject;
    /**
     * myOrigRange stays as requested and decides which comments are processed, while myRange is
     * the range handed back and grows as lengths change.
     */
    private TextRange myOrigRange;
    private TextRange myRange;
    /**
     * Keyed by comment offset so values iterate in ascending document order, which doReplacements
     * depends on; a second change at the same offset overwrites the first.
     */
    private Map<Integer, MyChangeInfo> myCollectedChanges = new TreeMap<Integer, MyChangeInfo>();

    public PhpDocFormatter(Project project) {
      myProject = project;
      mySettings = CodeStyleSettingsManager.getSettings(project);
      myPhpSettings = mySettings.getCustomSettings(PhpCodeStyleSettings.class);
    }

    public TextRange process(PsiElement element, TextRange range) {
      PsiFile file = element.getContainingFile();
      myOrigRange = range;
      myRange = new TextRange(myOrigRange.getStartOffset(), myOrigRange.getEndOffset());

      element.accept(this);

      PsiDocumentManager documentManager = PsiDocumentManager.getInstance(myProject);
      Document doc = documentManager.getDocument(file);
      if (doc != null) {
        int delta = doReplacements(doc);
        documentManager.commitDocument(doc);
        // grown adds delta to the end offset: a range of 0 to 100 whose comments gained 3
        // characters in total becomes 0 to 103.
        myRange = myRange.grown(delta);
      }

      return myRange;
    }

    @Override
    public void visitElement(PsiElement element) {
      // A matching doc comment is handled as a whole, and its children are not visited.
      if (element instanceof PhpDocComment &&
          (myOrigRange.contains(element.getTextRange()) || element.getTextRange().contains(myOrigRange))) {
        final int originalLength = element.getTextRange().getLength();
        processDocComment((PhpDocComment)element);
        int delta = element.getTextRange().getLength() - originalLength;
        myRange = myRange.grown(delta);
      }
      else {
        element.acceptChildren(this);
      }
    }

    /**
     * Copies the comment child by child into a buffer, dropping or inserting blank lines along the
     * way, then records the result only if it differs from the current text.
     */
    private void processDocComment(PhpDocComment docComment) {
      StringBuilder newCommentBuf = new StringBuilder();
      PsiElement child = docComment.getFirstChild();
      // beforeFirstTag and isInParamTags track the position among block tags, blankLineExists
      // means a blank line was just kept, and isAtStart means nothing but the opening and blank
      // lines has been seen.
      boolean beforeFirstTag = true;
      boolean isInParamTags = false;
      boolean blankLineExists = false;
      boolean isAtStart = false;

      while (child != null) {
        String childText = child.getText();
        if (PhpDocUtil.isSimpleTag(child)) {
          // Inline tags are copied as they are and trigger no blank-line rules.
          if (!isInLineTag((PhpDocTag)child)) {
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

            // No line is added right after the opening, so the tag in a one-line comment with a
            // single tag gets no blank line above it.
            if (isBlankLineNeeded && !blankLineExists && !isAtStart) {
              newCommentBuf.append("\n*");
            }

            beforeFirstTag = false;
            blankLineExists = false;
          }
          isAtStart = false;
          newCommentBuf.append(childText);
        }
        else if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
          PsiElement next = child.getNextSibling();
          // An asterisk followed by whitespace with a line break is an asterisk-only, blank line.
          if (next instanceof PsiWhiteSpace && next.getNode().textContains('\n')) {
            final PsiElement afterWhitespace = next.getNextSibling();
            // Looks past at most one whitespace element for the closing token.
            boolean isAtEnd = PhpPsiUtil.isOfType(
              afterWhitespace instanceof PsiWhiteSpace ? afterWhitespace.getNextSibling() : afterWhitespace,
              PhpDocTokenTypes.DOC_COMMENT_END
            );

            // A blank line is kept only when configured, or when the comment has no content at all
            if (myPhpSettings.PHPDOC_KEEP_BLANK_LINES || (isAtStart && isAtEnd)) {
              newCommentBuf.append(childText).append(next.getText());
              // Moving to the whitespace makes the loop's final step continue after it.
              child = next;
              blankLineExists= true;
            }
            else {
              // Skips the whitespace as well, so the empty line is removed entirely.
              child = next;
            }
          }
          else {
            newCommentBuf.append(childText);
          }
        }
        else if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IGNORED)) {
          prefixWithStar(newCommentBuf, child);
        }
        else {
          if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_COMMENT_START)) {
            isAtStart = true;
          }
          else if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER)) {
            isAtStart = false;
            blankLineExists = false;
          }

          // Whitespace with two or more line breaks collapses to a single break and space, e.g.
          // two breaks and a space become one break and a space.
          if (child instanceof PsiWhiteSpace && childText.contains("\n")) {
            int lineBreaks = StringUtil.getLineBreakCount(childText);
            if (lineBreaks > 1) {
              childText = "\n ";
            }
          }

          newCommentBuf.append(childText);
        }

        child = child.getNextSibling();
      }

      String newCommentText = newCommentBuf.toString();
      PhpDocComment newDocComment = (PhpDocComment)PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, newCommentText);
      // Parsing the built text back checks that the buffer still forms a doc comment.
      assert newDocComment != null : "Invalid doc comment: " + newCommentText;

      if (!newDocComment.getText().equals(docComment.getText())) {
        myCollectedChanges.put(new Integer(docComment.getTextOffset()), new MyChangeInfo(docComment.getTextRange(), newCommentText));
      }
    }

    /**
     * True for a tag right after an opening brace, optionally with one text token between them, as
     * in a tag written inside braces.
     */
    private static boolean isInLineTag(PhpDocTag tag) {
      PsiElement prev = tag.getPrevSibling();
      if (PhpPsiUtil.isOfType(prev, PhpDocTokenTypes.DOC_TEXT)) {
        prev = prev.getPrevSibling();
      }

      if (PhpPsiUtil.isOfType(prev, PhpDocTokenTypes.DOC_LBRACE)) {
        return true;
      }
      return false;
    }

    /**
     * Changes apply in ascending order, each shifted by the growth of the earlier ones. With
     * changes at 10 (20 to 25 characters) and 50 (30 to 28), the first replaces 10 to 30, the
     * second replaces the shifted 55 to 85, and 3 is returned.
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

    private static int lineFeedCount(@NotNull PsiElement element) {
      return StringUtil.countChars(element.getNode().getChars(), '\n');
    }

    /**
     * When the previous whitespace holds line feeds, a star and space start the text's line; with
     * blank lines kept, each extra line feed also adds an asterisk-only line, so three line feeds
     * give two such lines before it. Otherwise the text is appended with no prefix.
     */
    private void prefixWithStar(StringBuilder builder, PsiElement currElement) {
      PsiElement prev = currElement.getPrevSibling();
      if (prev instanceof PsiWhiteSpace) {
        int lineFeeds = lineFeedCount(prev);
        if (lineFeeds > 0) {
          if (myPhpSettings.PHPDOC_KEEP_BLANK_LINES) {
            for(int i = 0; i < lineFeeds - 1; i++) {
              builder.append("*\n");
            }
          }

          builder.append("* ");
        }
      }
      builder.append(currElement.getNode().getChars());
    }
  }

  /**
   * Pairs a comment's original document range with its replacement text until doReplacements
   * applies it.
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
