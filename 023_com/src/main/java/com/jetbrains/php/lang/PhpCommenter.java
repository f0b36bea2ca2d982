/*
 * Adds and removes line and block comments in PHP files where PHP code is mixed with template text
 * such as HTML. When a commenting action starts, buildCommenterData scans highlighter tokens over
 * the affected lines. It cuts the text at PHP opening and closing tags into segments, each kept as
 * a moving range marker with its language and the distance from its start to where text may be
 * inserted. These segments are grouped per line in MyCommenterData, which every later call
 * receives and searches by offset, commenting each segment with its own language's markers.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.generation.CommenterDataHolder;
import com.intellij.codeInsight.generation.SelfManagingCommenter;
import com.intellij.diagnostic.LogMessageEx;
import com.intellij.lang.Commenter;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageCommenters;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves both the fixed markers of Commenter and the SelfManagingCommenter protocol, in which one
 * create...State call builds a MyCommenterData that is then passed to each per-line or per-block
 * operation.
 */
public class PhpCommenter implements Commenter, SelfManagingCommenter<PhpCommenter.MyCommenterData> {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.lang.PhpCommenter");
  public static final String LINE_COMMENT_PREFIX = "//";
  public static final String BLOCK_COMMENT_PREFIX = "/*";
  public static final String BLOCK_COMMENT_SUFFIX = "*/";

  @Override
  public String getLineCommentPrefix() {
    return LINE_COMMENT_PREFIX;
  }

  @Override
  public String getBlockCommentPrefix() {
    return BLOCK_COMMENT_PREFIX;
  }

  @Override
  public String getBlockCommentSuffix() {
    return BLOCK_COMMENT_SUFFIX;
  }

  public String getCommentedBlockCommentPrefix() {
    return null;
  }

  public String getCommentedBlockCommentSuffix() {
    return null;
  }

  @Override
  public MyCommenterData createLineCommentingState(int startLine, int endLine, @NotNull Document document, @NotNull PsiFile file) {
    int lineStartOffset = document.getLineStartOffset(startLine);
    // The range runs one past the last line's end so it takes in that line's newline; Math.min
    // keeps it inside the document when the last line has no newline.
    int endOffset = Math.min(document.getLineEndOffset(endLine) + 1, document.getTextLength());

    return buildCommenterData(startLine, endLine, document, file, lineStartOffset, endOffset);
  }

  private static MyCommenterData buildCommenterData(int startLine,
                                                    int endLine,
                                                    Document document,
                                                    PsiFile file,
                                                    int lineStartOffset,
                                                    int endOffset) {
    Project project = file.getProject();

    // This PHP code style flag later chooses between "// " and "//" in getPhpLineCommentPrefix.
    boolean addSpace = CodeStyleSettingsManager.getSettings(project).getCommonSettings(PhpLanguage.INSTANCE).LINE_COMMENT_ADD_SPACE;

    // A separate highlighter over the whole document text supplies the token stream, so opening
    // and closing tags are seen as lexer tokens rather than through the PSI tree.
    EditorHighlighter editorHighlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project,
                                                                                                         file.getVirtualFile());

    editorHighlighter.setText(document.getCharsSequence());

    // The iterator starts at the token containing lineStartOffset, which may begin before it; this
    // is why token starts are clipped to lineStartOffset further down.
    HighlighterIterator iterator = editorHighlighter.createIterator(lineStartOffset);

    // One list of segments per line of the range, index 0 being startLine. A segment goes into the
    // list of the line on which the tag ending it was met, so a segment spanning several lines
    // sits under its last line and earlier lists may stay empty.
    List<RangeInfo>[] lists = new List[endLine - startLine + 1];

    FileViewProvider fileViewProvider = file.getViewProvider();
    Language phpLanguage = PhpLanguage.INSTANCE;
    // The PHP-language element at the range start decides whether scanning begins inside code; if
    // nothing is found there, such as at the end of the file, the character before is tried.
    PsiElement at = fileViewProvider.findElementAt(lineStartOffset, phpLanguage);

    if (at == null && lineStartOffset > 0) {
      at = fileViewProvider.findElementAt(lineStartOffset - 1, phpLanguage);
    }

    // Scanning starts inside code only for a PHP element whose parent is not of type
    // PhpElementTypes.HTML.
    boolean withinCode = at != null && !PhpPsiUtil.isOfType(at.getParent(), PhpElementTypes.HTML) && at.getLanguage() == PhpLanguage.INSTANCE;
    if (at != null) {
      IElementType type = at.getNode().getElementType();
      // Starting on the tag itself means the loop meets that tag as its first token and switches
      // into code there; starting with withinCode true would trip the tag check below.
      if (type == PhpTokenTypes.PHP_OPENING_TAG || type == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
        withinCode = false;
      }
    }

    // segmentStart is where the current segment began, writableOffset its distance to the first
    // position where a comment may go, and currentLine the index into lists where finished
    // segments are stored.
    int segmentStart = lineStartOffset;
    int writableOffset = 0;
    int currentLine = 0;
    lists[currentLine] = new SmartList<>();
    // Tokens are read until one ends more than one character past endOffset.
    while (!iterator.atEnd() && iterator.getEnd() <= endOffset + 1) {
      IElementType tokenType = iterator.getTokenType();
      if (tokenType == PhpTokenTypes.PHP_OPENING_TAG || tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
        // An opening tag while already in code means the initial state and the lexer disagree; the
        // scanned text is logged and assertions, when enabled, stop here.
        if (withinCode) {
          dumpErrorInfo(document, lineStartOffset, endOffset, lineStartOffset + ":");
          assert false;
        }
        withinCode = true;
        // The text before the tag is closed as a template segment whose language is detected at
        // its start; Math.min makes it empty instead of reversed when the tag token began before
        // segmentStart, as the first token can.
        int segmentEnd = iterator.getStart();
        addRangeInfo(Math.min(segmentStart, segmentEnd), segmentEnd, writableOffset, detectTemplateLanguageAt(fileViewProvider, segmentStart), currentLine, lineStartOffset, document, lists);
        // The PHP segment starts at the tag itself, so writableOffset below is measured from the
        // tag start.
        segmentStart = segmentEnd;
        // writableOffset is the distance from the segment start to where PHP code may be written,
        // i.e. just past the opening tag. For "<?=" (length 3) it becomes 2, so the comment lands
        // right after "<?"; for "<?php" (5 chars, the lexer token may include trailing whitespace) it
        // becomes the token end, or one past it when the token has no trailing whitespace.
        writableOffset = iterator.getEnd() - iterator.getStart();
        if (tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
          writableOffset--;
        } else if (tokenType == PhpTokenTypes.PHP_OPENING_TAG) {
          // A bare "<?" short tag keeps its length; longer tags such as "<?php" without trailing
          // whitespace get one more position so the comment does not glue onto the tag keyword.
          if (writableOffset > "<?".length() &&
              !Character.isWhitespace(document.getCharsSequence().charAt(iterator.getEnd() - 1))) writableOffset++;
        }
      } else if (tokenType == PhpTokenTypes.PHP_CLOSING_TAG) {
        // Same consistency check as for opening tags: a closing tag must be met inside code.
        if (!withinCode) {
          dumpErrorInfo(document, lineStartOffset, endOffset, lineStartOffset + ":");
          assert false;
        }
        withinCode = false;
        // The PHP segment ends after "?>", so the tag belongs to it; getWritableEndOffset and
        // getEndOffsetWithoutPhpClosingTag strip it again when commenting.
        int segmentEnd = iterator.getEnd();
        addRangeInfo(segmentStart, segmentEnd, writableOffset, phpLanguage, currentLine, lineStartOffset, document, lists);
        segmentStart = segmentEnd;
        // A template segment has no tag in front, so text may be written from its very start.
        writableOffset = 0;
      }

      // Every token's text, not only whitespace, is searched for newlines to advance currentLine;
      // clipping the start to lineStartOffset skips newlines of a first token that began before
      // the range.
      int wsStart = Math.max(iterator.getStart(), lineStartOffset);
      int wsEnd = iterator.getEnd();

      CharSequence docCharSequence = document.getCharsSequence();

      // For an out-of-bounds range the newline count of this token is skipped, but scanning
      // continues.
      if (checkValidRange(docCharSequence, iterator, wsStart, wsEnd)) {
        CharSequence wsText = docCharSequence.subSequence(wsStart, wsEnd);
        int newLines = StringUtil.countChars(wsText, '\n');
        for (int i = 0; i < newLines && lists.length != currentLine + 1; i++) {
          currentLine++;
          lists[currentLine] = new SmartList<>();
        }
      }
      iterator.advance();
    }

    // add last element
    int lastMarkerOffset = endOffset + ((segmentStart == endOffset) ? 1 : 0);
    // If that end would pass the document length, no final segment is added.
    if (lastMarkerOffset <= document.getTextLength()) {
      // When scanning stopped inside code the tail is PHP; otherwise it is template text whose
      // language is detected at its start.
      addRangeInfo(segmentStart, lastMarkerOffset, writableOffset, withinCode ? phpLanguage : detectTemplateLanguageAt(fileViewProvider, segmentStart), currentLine, lineStartOffset, document, lists);
      // Lines after the last one reached get empty lists, which the lookups in MyCommenterData
      // skip over.
      for (int i = currentLine + 1; i < lists.length; i++) {
        lists[i] = new SmartList<>();
      }
    }

    return new MyCommenterData(lists, startLine, addSpace);
  }

  /**
   * Returns true when start to end lies within the text; otherwise it logs the token's type,
   * bounds and text with the full document attached and returns false.
   */
  private static boolean checkValidRange(@NotNull CharSequence charSequence, @NotNull HighlighterIterator iterator, int start, int end) {
    if (start <= end && end <= charSequence.length()) return true;

    LogMessageEx.error(LOG, "Invalid PHP commenter range: doc length = " + charSequence.length() + ", start = " + start + ", end = " + end
              + ", iterator.tokenType = " + iterator.getTokenType() + ", iterator.start = " + iterator.getStart() +
              ", iterator.end = " + iterator.getEnd() + ", iterator.text = " + charSequence.subSequence(iterator.getStart(), iterator.getEnd()),
              charSequence.toString());
    return false;
  }

  /**
   * Returns the language of template text at offset: the language of the element found there,
   * after stepping over one whitespace element, such as a language embedded in the template. When
   * nothing is found or the element is an outer-language element, the template data language is
   * used. A provider without template data logs an error and yields its base language.
   */
  private static Language detectTemplateLanguageAt(@NotNull FileViewProvider viewProvider, int offset) {
    if (!(viewProvider instanceof TemplateLanguageFileViewProvider)) {
      LOG.error("TemplateLanguageFileViewProvider expected, got " + viewProvider.getClass().getSimpleName() + " with base language " + viewProvider.getBaseLanguage());
      return viewProvider.getBaseLanguage();
    }

    Language rootLanguage = ((TemplateLanguageFileViewProvider) viewProvider).getTemplateDataLanguage();
    PsiElement currElement = viewProvider.findElementAt(offset, rootLanguage);
    if (currElement instanceof PsiWhiteSpace) {
      currElement = currElement.getNextSibling();
    }

    return currElement == null || currElement instanceof OuterLanguageElement ? rootLanguage : currElement.getLanguage();
  }

  /**
   * Logs the given prefix followed by the text from lineStartOffset to endOffset.
   */
  private static void dumpErrorInfo(Document document, int lineStartOffset, int endOffset, final String s) {
    LOG.error(s + document.getCharsSequence().subSequence(lineStartOffset, endOffset));
  }

  private static void addRangeInfo(int segmentStart,
                                   int segmentEnd,
                                   int writableOffset,
                                   Language templateLanguage,
                                   int currentLine,
                                   int lineStartOffset,
                                   Document document,
                                   List<RangeInfo>[] lists) {
    // specialCase is a one-character segment starting at the range start on an empty line, i.e.
    // just that line's newline. Example: an empty line at offset 10 gives a segment from 10 to 11
    // and a line end of 10.
    boolean specialCase = segmentStart == lineStartOffset &&
                          segmentStart + 1 == segmentEnd &&
                          document.getLineEndOffset(document.getLineNumber(segmentStart)) == segmentStart;

    // At the document end such a segment collapses to an empty marker at its start.
    RangeMarker rangeMarker = document.createRangeMarker(segmentStart,
                                                         specialCase && segmentEnd >= document.getTextLength() ? segmentEnd - 1 : segmentEnd,
                                                         false);
    // A segment starting at the range start, or the special case, is made greedy to the left so a
    // comment prefix inserted exactly at its start stays inside the marker instead of falling
    // before it.
    if (segmentStart == lineStartOffset || specialCase) {
      rangeMarker.setGreedyToLeft(true);
    }
    // RangeInfo also makes the marker greedy to the right.
    lists[currentLine].add(new RangeInfo(rangeMarker, templateLanguage, writableOffset));
  }

  @Override
  public MyCommenterData createBlockCommentingState(int selectionStart, int selectionEnd, @NotNull Document document, @NotNull PsiFile file) {
    // endLine uses selectionEnd - 1 so a selection ending at the start of a line does not take
    // that line in; an empty selection uses its own line.
    int startLine = document.getLineNumber(selectionStart);
    int endLine = document.getLineNumber(selectionStart == selectionEnd ? selectionStart : selectionEnd - 1);

    // Unlike line commenting, segments are built from the selection offsets themselves rather than
    // from line starts.
    MyCommenterData data = buildCommenterData(startLine, endLine, document, file, selectionStart, selectionEnd);
    // Kept so that, when the selection end is adjusted later, an empty selection can be told apart
    // from a non-empty one.
    data.myBlockRangeStart = selectionStart;
    return data;
  }

  @Override
  public void commentLine(final int line, int offset, @NotNull final Document document, @NotNull final MyCommenterData data) {
    // Walks the segments overlapping offset to the line end and comments each piece that falls on
    // this line, so a line like "<p><?php echo 1; ?></p>" gets its template pieces and its PHP
    // piece commented separately, each with its own language's markers.
    final int originalLineEndOffset = document.getLineEndOffset(line);
    data.processRangeInfos(document, offset, originalLineEndOffset, new Processor<RangeInfo>() {
      // lineEndOffset is re-read after each segment because insertions move the line end.
      private int lineEndOffset = originalLineEndOffset;
      private RangeInfo prev;

      @Override
      public boolean process(RangeInfo r) {
        // Marker ends already include text inserted for earlier segments, since markers move with
        // edits.
        int rEndOffset = r.getFirst().getEndOffset();
        int nearestEnd = Math.min(lineEndOffset, rEndOffset);
        // A piece starts where the previous segment now ends, which after its insertions lies past
        // its original end; the first piece starts at offset.
        lineCommentForPair(prev != null ? prev.getFirst().getEndOffset() : offset,
                           nearestEnd,
                           r,
                           document,
                           PhpLanguage.INSTANCE, data.myAddSpace);

        prev = r;
        // A segment running beyond this line stops the walk; its remaining lines are handled when
        // commentLine is called for them.
        if (nearestEnd != rEndOffset) return false;

        lineEndOffset = document.getLineEndOffset(line);
        return true;
      }
    });
  }

  /**
   * For PHP, the start moves past the opening tag when it sits at the segment start, and nothing
   * is done if no writable text remains. A trailing "?>" is left outside; if "?>" still occurs in
   * the rest, the piece is wrapped in block markers, since a PHP line comment ends at "?>". Other
   * languages get their line prefix, or their block markers when they have none. Each pair is
   * inserted suffix first so the start offset keeps pointing at the same text.
   */
  private static void lineCommentForPair(int startOffset,
                                         int endOffset,
                                         RangeInfo rangePair,
                                         Document document,
                                         Language phpLanguage, boolean addSpace) {
    if (rangePair.getSecond() == phpLanguage) {
      startOffset = rangePair.correctToWritableOffset(startOffset);
      if (startOffset > endOffset) return;

      CharSequence text = document.getCharsSequence();
      endOffset = getEndOffsetWithoutPhpClosingTag(text, endOffset);
      if (containsPhpClosingTagSymbols(text, startOffset, endOffset)) {
        document.insertString(endOffset, BLOCK_COMMENT_SUFFIX);
        document.insertString(startOffset, BLOCK_COMMENT_PREFIX);
      }
      else {
        String commentPrefix = getPhpLineCommentPrefix(document, startOffset, addSpace);
        document.insertString(startOffset, commentPrefix);
      }

      return;
    }

    Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.getSecond());
    if (commenter.getLineCommentPrefix() != null) {
      document.insertString(startOffset, commenter.getLineCommentPrefix());
    }
    else if (commenter.getBlockCommentPrefix() != null && commenter.getBlockCommentSuffix() != null) {
      document.insertString(endOffset, commenter.getBlockCommentSuffix());
      document.insertString(startOffset, commenter.getBlockCommentPrefix());
    }
  }

  /**
   * "// " only when spacing is on and the offset is the first non-blank position of a line that
   * has more text after it.
   */
  private static String getPhpLineCommentPrefix(@NotNull Document document, int offset, boolean addSpace) {
    return addSpace && isOnNewLineBeforeNonSpace(document, offset) ? "// " : "//";
  }

  /**
   * Scans back over spaces, tabs and carriage returns and requires a newline there, so the
   * document's first line never qualifies; then scans forward and requires a character other than
   * a newline before the end of the text. Example: "\n  echo" with offset at "e" gives true, while
   * a line holding only blanks gives false.
   */
  private static boolean isOnNewLineBeforeNonSpace(@NotNull Document document, int offset) {
    CharSequence documentCharsSequence = document.getCharsSequence();
    int nonSpaceIndex = CharArrayUtil.shiftBackward(documentCharsSequence, offset - 1, " \t\r");
    if (nonSpaceIndex >= 0 && documentCharsSequence.charAt(nonSpaceIndex) == '\n') {
      nonSpaceIndex = CharArrayUtil.shiftForward(documentCharsSequence, offset, " \t\r");
      if (nonSpaceIndex >= 0 && nonSpaceIndex < documentCharsSequence.length()) {
        return documentCharsSequence.charAt(nonSpaceIndex) != '\n';
      }
    }
    return false;
  }

  @Override
  public void uncommentLine(int line, int offset, @NotNull final Document document, @NotNull final MyCommenterData data) {
    // An offset lying on another line is replaced by this line's start.
    if (document.getLineNumber(offset) != line) offset = document.getLineStartOffset(line);
    final int offsetFinal = offset;
    data.processRangeInfos(document, offsetFinal, document.getLineEndOffset(line), rangeInfo -> {
      // Each segment is uncommented from its writable start, or from offset when that lies further
      // right.
      int commentStart = Math.max(rangeInfo.getWritableOffset(), offsetFinal);
      Language language = rangeInfo.getSecond();
      Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(language);
      int markerEndOffset = rangeInfo.getFirst().getEndOffset();
      int rangeEnd = Math.min(document.getLineEndOffset(line), markerEndOffset);
      String commentPrefix = commenter.getLineCommentPrefix();
      // For PHP the expected prefix is computed as in commentLine, so a "// " written with spacing
      // on is recognized at the same place.
      if (commenter instanceof PhpCommenter) {
        commentPrefix = getPhpLineCommentPrefix(document, commentStart, data.myAddSpace);
      }
      CharSequence text = document.getCharsSequence();
      // Block removal applies to languages with no line prefix and to PHP pieces that
      // lineCommentForPair wrapped because they contain "?>".
      if (commentPrefix == null || blockCommentedBecauseOfPhpClosingTag(rangeInfo, document, commentStart, line)) {
        int newRangeEnd = commentPrefix == null ? rangeEnd : getEndOffsetWithoutPhpClosingTag(text, rangeEnd);
        // The suffix goes first so commentStart still points at the prefix.
        deleteBlockCommentSuffix(commenter, newRangeEnd, document);
        deleteBlockCommentPrefix(commenter, commentStart, document);
      } else {
        // If the full prefix is absent its trimmed form is tried, so "//" is removed even where
        // "// " was expected.
        if (CharArrayUtil.regionMatches(text, commentStart, commentPrefix)) {
          document.deleteString(commentStart, commentStart + commentPrefix.length());
        } else if (CharArrayUtil.regionMatches(text, commentStart, commentPrefix.trim())) {
          document.deleteString(commentStart, commentStart + commentPrefix.trim().length());
        }
      }
      // The walk continues only while segments end within this line.
      return rangeEnd == markerEndOffset;
    });
  }

  /**
   * The suffix is removed only if it matches the text exactly just before rangeEnd; otherwise
   * nothing changes.
   */
  private static void deleteBlockCommentSuffix(Commenter commenter, int rangeEnd, Document document) {
    String blockCommentSuffix = commenter.getBlockCommentSuffix();
    if (blockCommentSuffix != null &&
        CharArrayUtil.regionMatches(document.getCharsSequence(), rangeEnd - blockCommentSuffix.length(), blockCommentSuffix)) {
      document.deleteString(rangeEnd - blockCommentSuffix.length(), rangeEnd);
    }
  }

  /**
   * The prefix is removed only if it matches the text exactly at commentStart.
   */
  private static void deleteBlockCommentPrefix(Commenter commenter, int commentStart, Document document) {
    String blockCommentPrefix = commenter.getBlockCommentPrefix();
    if (blockCommentPrefix != null &&
        CharArrayUtil.regionMatches(document.getCharsSequence(), commentStart, blockCommentPrefix)) {
      document.deleteString(commentStart, commentStart + blockCommentPrefix.length());
    }
  }

  /**
   * Only the segment containing offset is checked: its line prefix, or block prefix for languages
   * without one, at the writable position, or the PHP block form written for lines that contain
   * "?>".
   */
  @Override
  public boolean isLineCommented(int line, int offset, @NotNull Document document, @NotNull MyCommenterData data) {
    RangeInfo rangePair = data.findFragmentDescriptorPair(line, offset);
    if (rangePair != null) {
      String commentPrefix = getCommentPrefix(rangePair);
      if (commentPrefix != null) {
        offset = rangePair.correctToWritableOffset(offset);
        if (CharArrayUtil.regionMatches(document.getCharsSequence(), offset, commentPrefix)) {
          return true;
        }
        if (blockCommentedBecauseOfPhpClosingTag(rangePair, document, offset, line)) return true;
      }
    }
    return false;
  }

  @Nullable
  private static String getCommentPrefix(@NotNull RangeInfo rangePair) {
    Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.getSecond());
    if (commenter != null) {
      String commentPrefix = commenter.getLineCommentPrefix();
      if (commentPrefix == null) {
        commentPrefix = commenter.getBlockCommentPrefix();
      }
      return commentPrefix;
    }
    return null;
  }

  private static boolean blockCommentedBecauseOfPhpClosingTag(@NotNull RangeInfo rangeInfo, @NotNull Document document, int startOffset, int line) {
    if (rangeInfo.getSecond() == PhpLanguage.INSTANCE) {
      CharSequence text = document.getCharsSequence();
      int endOffset = getEndOffsetWithoutPhpClosingTag(text, document.getLineEndOffset(line));
      if (CharArrayUtil.regionMatches(text, startOffset, BLOCK_COMMENT_PREFIX)
          && CharArrayUtil.regionMatches(text, endOffset - BLOCK_COMMENT_SUFFIX.length(), BLOCK_COMMENT_SUFFIX)) {
        if (containsPhpClosingTagSymbols(text, startOffset, endOffset)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Example: a line ending in "echo 1; ?>" at offset 50 gives 48; any other ending returns
   * endOffset unchanged.
   */
  private static int getEndOffsetWithoutPhpClosingTag(@NotNull CharSequence text, int endOffset) {
    if (CharArrayUtil.regionMatches(text, endOffset - "?>".length(), "?>")) {
      return endOffset - "?>".length();
    }
    return endOffset;
  }

  /**
   * True when "?>" is found between the two offsets.
   */
  private static boolean containsPhpClosingTagSymbols(@NotNull CharSequence text, int startOffset, int endOffset) {
    return CharArrayUtil.indexOf(text, "?>", startOffset, endOffset) != -1;
  }

  @Override
  public String getCommentPrefix(int line, @NotNull Document document, @NotNull MyCommenterData data) {
    RangeInfo rangePair = data.findFragmentDescriptorPair(line, document.getLineStartOffset(line));
    return rangePair != null ? getCommentPrefix(rangePair) : null;
  }

  /**
   * PHP segments go to processPhpBlock one by one in document order, stopping at the first false.
   * Template segments are only collected; the span from the first to the last is handed once to
   * processTemplateData after the walk, and only if every PHP call returned true. Because PHP
   * edits happen first and template offsets are read from markers afterwards, the template span
   * reflects those edits.
   */
  private static boolean blockProcess(int selectionStart, int selectionEnd, @NotNull final Document document, @NotNull MyCommenterData data, final BlockRangeProcessor blockRangeProcessor) {
    final Ref<RangeInfo> firstTemplateRange = new Ref<>();
    final Ref<RangeInfo> lastTemplateRange = new Ref<>();
    boolean processed = data.processRangeInfos(document, selectionStart, selectionEnd, r -> {
      if (r.getSecond() != PhpLanguage.INSTANCE) {
        if (firstTemplateRange.get() == null) {
          firstTemplateRange.set(r);
        }
        lastTemplateRange.set(r);
        return true;
      } else {
        return blockRangeProcessor.processPhpBlock(r, document.getCharsSequence());
      }
    });
    if (processed && firstTemplateRange.get() != null) {
      processed = blockRangeProcessor.processTemplateData(firstTemplateRange.get(), lastTemplateRange.get(), document.getCharsSequence());
    }
    return processed;
  }


  @Override
  public TextRange getBlockCommentRange(int selectionStart, int selectionEnd, @NotNull Document document, @NotNull MyCommenterData data) {
    boolean allRangesAreCommented = blockProcess(selectionStart, fixSelectionEnd(selectionEnd, data), document, data, new BlockRangeProcessor() {
      @Override
      public boolean processPhpBlock(RangeInfo r, CharSequence seq) {
        int writableOffset = r.getWritableOffset();
        // PHP segments whose writable text starts after the selection end, or that have no
        // writable text, do not affect the result.
        if (writableOffset > selectionEnd) return true;
        int writableEndOffset = r.getWritableEndOffset(seq, true);
        if (writableEndOffset < writableOffset) return true;
        return blockCommented(writableOffset, writableEndOffset, BLOCK_COMMENT_PREFIX, BLOCK_COMMENT_SUFFIX, seq);
      }

      private boolean blockCommented(int offset, int endOffset, String prefix, String suffix, CharSequence seq) {
        return prefix != null && suffix != null && CharArrayUtil.regionMatches(seq, offset, prefix) &&
               CharArrayUtil.regionMatches(seq, endOffset - suffix.length(), suffix);
      }

      @Override
      public boolean processTemplateData(RangeInfo s, RangeInfo e, CharSequence seq) {
        // The markers of the first template segment's language are used for the whole span, which
        // may cover several segments.
        String blockCommentSuffix = getBlockCommentSuffix(s);
        String blockCommentPrefix = getBlockCommentPrefix(s);
        return blockCommented(s.getWritableOffset(), e.getWritableEndOffset(seq, false), blockCommentPrefix, blockCommentSuffix, seq);
      }
    });
    return allRangesAreCommented
           ? new TextRange(selectionStart, selectionEnd)
           : null;
  }

  public String getBlockCommentPrefix(int selectionStart, @NotNull final Document document, @NotNull MyCommenterData data) {
    RangeInfo rangePair = data.findFragmentDescriptorPair(document, selectionStart);
    return getBlockCommentPrefix(rangePair);
  }

  @Nullable
  private static String getBlockCommentPrefix(@Nullable RangeInfo rangePair) {
    String blockCommentPrefix = null;
    if (rangePair != null) {
      Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.getSecond());
      if (commenter != null) {
        blockCommentPrefix = commenter.getBlockCommentPrefix();
      }
    }
    return blockCommentPrefix;
  }

  public String getBlockCommentSuffix(int selectionEnd, @NotNull final Document document, @NotNull MyCommenterData data) {
    RangeInfo rangePair = data.findFragmentDescriptorPair(document, fixSelectionEnd(selectionEnd, data));
    return getBlockCommentSuffix(rangePair);
  }

  /**
   * For a non-empty selection the exclusive end becomes the offset of its last character, so
   * lookups find the segment holding that character; example: a selection from 10 to 20 looks up
   * 19. The comparison uses the start recorded by createBlockCommentingState.
   */
  private static int fixSelectionEnd(int selectionEnd, MyCommenterData data) {
    return data.myBlockRangeStart != selectionEnd ? selectionEnd - 1 : selectionEnd;
  }

  @Nullable
  private static String getBlockCommentSuffix(@Nullable RangeInfo rangePair) {
    String blockCommentSuffix = null;
    if (rangePair != null) {
      Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.getSecond());
      if (commenter != null) {
        blockCommentSuffix = commenter.getBlockCommentSuffix();
      }
    }
    return blockCommentSuffix;
  }

  @Override
  public void uncommentBlockComment(int startOffset, int endOffset, final Document document, final MyCommenterData data) {
    blockProcess(startOffset, fixSelectionEnd(endOffset, data), document, data, new BlockRangeProcessor() {

      private void uncomment(RangeInfo r, int writableStart, int writableEnd, Document document) {
        Language language = r.getSecond();
        Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(language);
        deleteBlockCommentSuffix(commenter, writableEnd, document);

        deleteBlockCommentPrefix(commenter, writableStart, document);
      }

      @Override
      public boolean processPhpBlock(RangeInfo r, CharSequence seq) {
        uncomment(r, r.getWritableOffset(), r.getWritableEndOffset(seq, true), document);
        return true;
      }

      @Override
      public boolean processTemplateData(RangeInfo s, RangeInfo e, CharSequence seq) {
        uncomment(s, s.getWritableOffset(), e.getWritableEndOffset(seq, false), document);
        return true;
      }
    });
  }

  @NotNull
  @Override
  public TextRange insertBlockComment(int startOffset, int endOffset, final Document document, MyCommenterData data) {
    // Greedy on both sides so markers inserted at the selection edges fall inside the returned
    // range.
    final RangeMarker rangeMarker = document.createRangeMarker(startOffset, endOffset);
    rangeMarker.setGreedyToRight(true);
    rangeMarker.setGreedyToLeft(true);
    blockProcess(startOffset, fixSelectionEnd(endOffset, data), document, data, new BlockRangeProcessor() {
      @Override
      public boolean processPhpBlock(RangeInfo r, CharSequence seq) {
        int writableOffset = r.getWritableOffset();
        int writableEndOffset = Math.max(writableOffset, r.getWritableEndOffset(seq, true));
        // PHP segments whose writable start lies at or past the current selection end are skipped;
        // Math.max above keeps the suffix from landing before the prefix when the writable text is
        // empty, and the suffix is inserted first.
        if (writableOffset >= rangeMarker.getEndOffset()) return true;
        document.insertString(writableEndOffset, BLOCK_COMMENT_SUFFIX);
        document.insertString(writableOffset, BLOCK_COMMENT_PREFIX);
        return true;
      }


      @Override
      public boolean processTemplateData(RangeInfo s, RangeInfo e, CharSequence seq) {
        String commentPrefix = getBlockCommentPrefix(s);
        String commentSuffix = getBlockCommentSuffix(s);

        if (commentPrefix != null && commentSuffix != null) {
          // The span is wrapped in the first template segment's markers, starting at that
          // segment's very start rather than its writable offset; nothing is inserted if the
          // language lacks either marker.
          document.insertString(e.getWritableEndOffset(seq, false), commentSuffix);
          document.insertString(s.getFirst().getStartOffset(), commentPrefix);
        }
        return true;
      }
    });

    return TextRange.create(rangeMarker);
  }

  /**
   * Callbacks of blockProcess; returning false stops the walk and makes blockProcess return false.
   */
  interface BlockRangeProcessor {
    boolean processPhpBlock(RangeInfo range, CharSequence chars);
    boolean processTemplateData(RangeInfo start, RangeInfo end, CharSequence chars);
  }

  /**
   * One segment: a moving range marker over its text, its language, and myActualCodeOffset, the
   * distance from the segment start to where a comment may go (past an opening tag, or 0).
   */
  static class RangeInfo extends Pair<RangeMarker, Language> {
    private final int myActualCodeOffset;

    public RangeInfo(RangeMarker first, Language second, int actualCodeOffset) {
      super(first, second);

      // Greedy to the right so text inserted at the segment end, such as a block suffix, stays in
      // this segment.
      first.setGreedyToRight(true);
      myActualCodeOffset = actualCodeOffset;
    }

    /**
     * Example: a segment starting at 100 with "<?=" has myActualCodeOffset 2, giving 102.
     */
    public int getWritableOffset() {
      return getFirst().getStartOffset() + myActualCodeOffset;
    }

    /**
     * Only an offset equal to the segment start is shifted; an offset inside the segment is
     * returned unchanged.
     */
    public int correctToWritableOffset(int startOffset) {
      if (startOffset == getFirst().getStartOffset()) {
        startOffset += myActualCodeOffset;
      }
      return startOffset;
    }

    /**
     * For code the end excludes a trailing "?>", or else one trailing newline; template text keeps
     * its full end. Example: a PHP segment ending with "?>" at 150 gives 148.
     */
    public int getWritableEndOffset(CharSequence chars, boolean incode) {
      int offset = getFirst().getEndOffset();
      if (incode) {
        if (CharArrayUtil.regionMatches(chars, offset - "?>".length(), "?>")) {
          offset -= "?>".length();
        } else if (offset > 0 && chars.charAt(offset-1) == '\n') {
          offset--;
        }
      }
      return offset;
    }
  }

  /**
   * Per-line segment lists built by buildCommenterData, where myLists[i] holds line
   * myLineIndexOffset + i. myBlockRangeStart is set only for block commenting, and myAddSpace
   * carries the code style flag.
   */
  static class MyCommenterData extends CommenterDataHolder {
    final List<RangeInfo>[] myLists;
    final int myLineIndexOffset;
    int myBlockRangeStart;
    boolean myAddSpace;

    MyCommenterData(List<RangeInfo>[] lists, int lineIndexOffset, boolean addSpace) {
      myLists = lists;
      myLineIndexOffset = lineIndexOffset;
      myAddSpace = addSpace;
    }

    private RangeInfo findFragmentDescriptorPair(Document document, int offset) {
      return findFragmentDescriptorPair(document.getLineNumber(offset), offset);
    }

    @Nullable
    private RangeInfo findFragmentDescriptorPair(int line, final int lineStart) {
      Pair<RangeInfo, Integer> infoIntegerPair = findFragmentDescriptorAndLineIndex(line, lineStart);
      return infoIntegerPair != null ? infoIntegerPair.getFirst() : null;
    }

    @Nullable
    private Pair<RangeInfo, Integer> findFragmentDescriptorAndLineIndex(int line, final int lineStart) {
      int lineIndex = line - myLineIndexOffset;
      if (lineIndex < 0 || lineIndex >= myLists.length) {
        return null;
      }

      int originalLineIndex = lineIndex;

      RangeInfo rangePair = findInLine(lineStart, lineIndex);
      if (rangePair == null) {
        if (lineIndex > 0) {
          lineIndex--;
          while (lineIndex >= 0 && myLists[lineIndex].size() == 0) lineIndex--;
        }
        if (lineIndex >= 0 && myLists[lineIndex].size() > 0) {
          RangeInfo pair = myLists[lineIndex].get(myLists[lineIndex].size() - 1);
          if (containsInRange(lineStart, pair)) {
            rangePair = pair;
          }
        }
      }


      if (rangePair == null) {
        lineIndex = skipEmptiesForward(originalLineIndex);
        if (lineIndex < myLists.length) {
          rangePair = findInLine(lineStart, lineIndex);
          if (rangePair == null) {
            lineIndex = skipEmptiesForward(lineIndex);
            if (lineIndex < myLists.length && myLists[lineIndex].size() > 0) {
              RangeInfo pair = myLists[lineIndex].get(0);
              if (containsInRange(lineStart, pair)) {
                rangePair = pair;
              }
            }
          }
        }
      }

      return rangePair != null ? new Pair<>(rangePair, lineIndex) : null;
    }

    /**
     * Returns the first index after originalLineIndex whose list is non-empty, or myLists.length
     * when there is none.
     */
    private int skipEmptiesForward(int originalLineIndex) {
      int lineIndex;
      lineIndex = originalLineIndex + 1;
      while (lineIndex < myLists.length && myLists[lineIndex].size() == 0) lineIndex++;
      return lineIndex;
    }

    /**
     * The first segment in the list that contains lineStart, or null.
     */
    private RangeInfo findInLine(int lineStart, int lineIndex) {
      RangeInfo rangePair = null;
      for (RangeInfo pair : myLists[lineIndex]) {
        if (containsInRange(lineStart, pair)) {
          rangePair = pair;
          break;
        }
      }
      return rangePair;
    }

    /**
     * Half-open check, so a segment's end offset belongs to the segment after it.
     */
    private static boolean containsInRange(int lineStart, Pair<RangeMarker, Language> pair) {
      return lineStart >= pair.getFirst().getStartOffset() && lineStart < pair.getFirst().getEndOffset();
    }

    /**
     * Finds the segments holding startOffset and endOffset - 1 (the start's segment again for an
     * empty range) and collects every segment between them, moving to the next non-empty list when
     * one runs out. Returns an empty list when either end is not found.
     */
    private Collection<RangeInfo> buildRanges(Document document, int startOffset, int endOffset) {
      int line = document.getLineNumber(startOffset);
      Pair<RangeInfo, Integer> startPosition = findFragmentDescriptorAndLineIndex(line, startOffset);
      if (startPosition != null) {
        int endLine = document.getLineNumber(endOffset > 0 ? endOffset - 1 : 0);
        Pair<RangeInfo, Integer> endPosition =
          startOffset < endOffset ? findFragmentDescriptorAndLineIndex(endLine, endOffset - 1) : startPosition;
        if (endPosition != null) {
          // Insertion order is the walk order, so processors see segments left to right.
          LinkedHashSet<RangeInfo> rangeInfos = new LinkedHashSet<>();
          RangeInfo rangeInfo = startPosition.getFirst();
          int atLine = startPosition.getSecond();
          int atPosition = myLists[atLine].indexOf(rangeInfo);
          while (true) {
            rangeInfos.add(rangeInfo);
            if (rangeInfo == endPosition.getFirst()) break;
            atPosition++;
            if (atPosition == myLists[atLine].size()) {
              atPosition = 0;
              atLine++;
              while (myLists[atLine].size() == 0) atLine++;
            }
            rangeInfo = myLists[atLine].get(atPosition);
          }
          return rangeInfos;
        }
      }
      return Collections.emptyList();
    }

    /**
     * Feeds the segments overlapping the range to processor in order; returns false as soon as it
     * returns false, and true otherwise, including when there are none.
     */
    public boolean processRangeInfos(Document document, int lineStartOffset, int lineEndOffset, Processor<RangeInfo> processor) {
      return ContainerUtil.process(buildRanges(document, lineStartOffset, lineEndOffset), processor);
    }
  }
}
