/*
 * Wraps over-long lines of PHP doc comments after formatting, when the PHP code style enables
 * long-line wrapping. Both entry points create a PhpDocVisitor that walks the tree. It rewrites
 * each doc comment lying fully inside the formatted range directly in the document, and adds up
 * the resulting length change in myDelta. Comments are handled in tree order, so that total shifts
 * the offsets of later comments and, for text formatting, the end of the returned range. Non-PHP
 * files, disabled wrapping and files without a document are returned unchanged.
 */
package com.jetbrains.php.lang.psi.codeStyle;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocPostFormatProcessor implements PostFormatProcessor {

  @Override
  public PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings) {
    if (source.getContainingFile().getFileType() == PhpFileType.INSTANCE && shouldWrapLongComments(settings)) {
      return new PhpDocVisitor(settings, source).process();
    }

    return source;
  }

  @Override
  public TextRange processText(@NotNull PsiFile source, @NotNull TextRange rangeToReformat, @NotNull CodeStyleSettings settings) {
    if (source.getFileType() == PhpFileType.INSTANCE && shouldWrapLongComments(settings)) {
      return new PhpDocVisitor(settings, source).processText(rangeToReformat);
    }

    return rangeToReformat;
  }

  private static boolean shouldWrapLongComments(CodeStyleSettings settings) {
    return settings.getCustomSettings(PhpCodeStyleSettings.class).PHPDOC_WRAP_LONG_LINES;
  }

  private static class PhpDocVisitor extends PsiRecursiveElementVisitor {
    /**
     * Only spaces and tabs count as whitespace; lines are already split on newlines before they
     * get here.
     */
    private final char[] DOC_WHITESPACE = new char[] {' ', '\t'};
    private final CodeStyleSettings mySettings;
    private TextRange myOriginalRange;
    private final PsiElement mySource;
    private final Document myDocument;
    /**
     * Net change in characters from comments already rewritten in this pass, added to tree offsets
     * to locate text in the edited document.
     */
    int myDelta;
    boolean myAlignDocComments;

    PhpDocVisitor(CodeStyleSettings settings, PsiElement source) {
      mySettings = settings;
      mySource = source;
      myDocument = source.getContainingFile().getViewProvider().getDocument();
      myAlignDocComments = settings.getCustomSettings(PhpCodeStyleSettings.class).ALIGN_PHPDOC_COMMENTS;
    }

    PsiElement process() {
      if (myDocument == null) {
        return mySource;
      }
      myOriginalRange = mySource.getTextRange();
      mySource.accept(this);
      return mySource;
    }

    TextRange processText(@NotNull TextRange rangeToReformat) {
      if (myDocument == null) {
        return rangeToReformat;
      }
      myOriginalRange = rangeToReformat;
      mySource.accept(this);
      // The range end is moved by myDelta so it matches the edited document.
      return new TextRange(myOriginalRange.getStartOffset(), myOriginalRange.getEndOffset() + myDelta);
    }

    @Override
    public void visitElement(PsiElement element) {
      // A doc comment only partly inside the range is not rewritten; the walk descends into it
      // instead.
      if (element instanceof PhpDocComment && myOriginalRange.contains(element.getTextRange())) {
        processDocComment((PhpDocComment) element);
      } else {
        super.visitElement(element);
      }
    }

    private void processDocComment(PhpDocComment docComment) {
      String docText = docComment.getText();
      String[] lines = docText.split("\n");

      TextRange docRange = docComment.getTextRange();
      // Tree offsets are taken before this pass's edits, so myDelta shifts them. Example: a
      // comment whose only long line grows from 24 to 29 characters moves every later comment by
      // 5.
      int start = docRange.getStartOffset() + myDelta;
      int end = docRange.getEndOffset() + myDelta;

      StringBuilder docBuilder = new StringBuilder();
      boolean atStart = true;
      for (String line : lines) {
        if (atStart) {
          atStart = false;
         } else {
          docBuilder.append('\n');
        }
        splitLine(line, docBuilder);
      }
      int newLength = docBuilder.length();
      myDelta += newLength - docText.length();

      myDocument.replaceString(start, end, docBuilder);
    }

    private void splitLine(String line, StringBuilder docBuilder) {
      // Trace with margin 20 and "   * aaaa bbbb cccc dddd" (24 chars): the cut keeps 20 chars and
      // the last space is at 19. So "   * aaaa bbbb cccc" is emitted, and "   *" plus " dddd" is
      // split again, fitting at 9 chars.
      if (line.length() >= mySettings.RIGHT_MARGIN) {
        String cutLine = line.substring(0, mySettings.RIGHT_MARGIN);
        int wrapPos = cutLine.lastIndexOf(' ');
        if (wrapPos >= 0) {
          cutLine = cutLine.substring(0, wrapPos);
          // The remainder keeps the space at wrapPos, so the left part must not add that space
          // itself.
          String remainder = line.substring(wrapPos);
          String leftPart = getLeftPart(cutLine);
          // wrap only if the continuation line gets shorter, otherwise a single long word recurses forever
          if (leftPart != null && leftPart.length() < wrapPos) {
            docBuilder.append(cutLine).append('\n');
            String newLine = leftPart + remainder;
            splitLine(newLine, docBuilder);
            return;
          }
        }
      }
      docBuilder.append(line);
    }

    @Nullable
    private String getLeftPart(String line) {
      // Index of the first non-blank character; a line that is blank throughout yields an empty
      // left part.
      int commentStart = skipChars(line, 0, false, DOC_WHITESPACE);
      if (commentStart < 0) {
        return "";
      }
      StringBuilder builder = new StringBuilder();
      builder.append(line.substring(0, commentStart));
      // Only a leading '*' is copied; any other first character gives just the indentation.
      if (line.charAt(commentStart) == '*') {
        builder.append('*');
        commentStart++;
        int next = skipChars(line, commentStart, false, DOC_WHITESPACE);
        // Padding is added only when whitespace follows the '*'. It is the gap minus one, because
        // the remainder brings its own leading space.
        if (next > commentStart) {
          // Aligned form: skip the tag name, find the '$' of the parameter, then skip its name and
          // the blanks after it to reach the description column. If any step finds nothing, no
          // padding is added at all.
          if (line.charAt(next) == '@' && myAlignDocComments) {
            next = skipChars(line, next + 1, true, DOC_WHITESPACE);
            if (next >= 0) {
              int paramStart = line.indexOf('$', next);
              if (paramStart >= 0) {
                next = skipChars(line, paramStart + 1, true, DOC_WHITESPACE);
                if (next > 0) {
                  next = skipChars(line, next + 1, false, DOC_WHITESPACE);
                  if (next > commentStart) {
                    StringUtil.repeatSymbol(builder, ' ', next - commentStart - 1);
                  }
                }
              }
            }
          }
          else {
            // Non-tag lines, and tags when alignment is off, continue at the column where the text
            // after '*' starts.
            StringUtil.repeatSymbol(builder, ' ', next - commentStart - 1);
          }
        }
      }
      return builder.toString();
    }

    /**
     * With except false, returns the first index at or after from whose character is not in chars.
     * With except true, returns the first whose character is in chars. Returns -1 when the string
     * ends first, including when from is past the end.
     */
    private static int skipChars(String str, int from, boolean except, char... chars) {
      for (int i = from; i < str.length(); i++) {
        char ch = str.charAt(i);
        boolean stopHere = !except;
        for (char skipCh : chars) {
          if (skipCh == ch) {
            if (except) {
              return i;
            }
            stopHere = false;
            break;
          }
        }
        if (stopHere) {
          return i;
        }
      }
      return -1;
    }
  }
}
