package com.jetbrains.php.lang;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.generation.CommenterDataHolder;
import com.intellij.codeInsight.generation.SelfManagingCommenter;
import com.intellij.codeInsight.generation.SelfManagingCommenterUtil;
import com.intellij.lang.CodeDocumentationAwareCommenterEx;
import com.intellij.lang.Commenter;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageCommenters;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.AttachmentFactory;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides comment facility for Php files.
 *
 * The commented range is split into sub-ranges at Php opening and closing tags, and each
 * sub-range is commented with the commenter of its own language. Php code that contains
 * "?>" is commented with a block comment instead of a line comment.
 */
public final class PhpCommenter implements CodeDocumentationAwareCommenterEx, SelfManagingCommenter<PhpCommenter.MyCommenterData> {
  private static final Logger LOG = Logger.getInstance(PhpCommenter.class);

  public static final String LINE_COMMENT_PREFIX = "//";

  public static final String LINE_COMMENT_HASH_PREFIX = "#";

  public static final String BLOCK_COMMENT_PREFIX = "/*";
  public static final String BLOCK_COMMENT_SUFFIX = "*/";

  public String getLineCommentPrefix() {
    return LINE_COMMENT_PREFIX;
  }

  @NotNull
  @Override
  public List<String> getLineCommentPrefixes() {
    // Both prefixes are recognised, but getLineCommentPrefix returns only "//", so newly inserted
    // PHP line comments use "//".
    return Arrays.asList(LINE_COMMENT_PREFIX, LINE_COMMENT_HASH_PREFIX);
  }

  @NotNull
  public String getBlockCommentPrefix() {
    return BLOCK_COMMENT_PREFIX;
  }

  @NotNull
  public String getBlockCommentSuffix() {
    return BLOCK_COMMENT_SUFFIX;
  }

  public String getCommentedBlockCommentPrefix() {
    return null;
  }

  public String getCommentedBlockCommentSuffix() {
    return null;
  }

  /**
   * Per-action state shared by all commenting calls. myBlockRangeStart is set only by
   * createBlockCommentingState and stays 0 for line state; myAddSpace comes from the PHP code
   * style setting; myHasSelection is false when the state was built for an empty range.
   */
  static class MyCommenterData extends CommenterDataHolder {
    /**
     * Index i holds the segments filed while the highlighter scan was on line myLineIndexOffset +
     * i, in document order. A segment is added when the tag that ends it is reached, so it sits
     * under the line of that tag, not under the line where it begins; lines with no tag have empty
     * lists.
     */
    final List<RangeInfo>[] myLists;
    final int myLineIndexOffset;
    int myBlockRangeStart;
    boolean myAddSpace;
    private final boolean myHasSelection;

    MyCommenterData(final List<RangeInfo>[] lists, final int lineIndexOffset, final boolean addSpace, final boolean hasSelection) {
      myLists = lists;
      myLineIndexOffset = lineIndexOffset;
      myAddSpace = addSpace;
      myHasSelection = hasSelection;
    }

    private RangeInfo findFragmentDescriptorPair(final Document document, final int offset) {
      return findFragmentDescriptorPair(document.getLineNumber(offset), offset);
    }

    @Nullable
    private RangeInfo findFragmentDescriptorPair(final int line, final int lineStart) {
      final Pair<RangeInfo, Integer> infoIntegerPair = findFragmentDescriptorAndLineIndex(line, lineStart);
      return Pair.getFirst(infoIntegerPair);
    }

    /**
     * Returns the segment whose marker contains lineStart, paired with the index of the list where
     * it was found, or null when the line lies outside the state or no candidate matches. The
     * search tries the line's own list, then the last segment of the closest earlier non-empty
     * list, then the next non-empty list after the line, then the first segment of the non-empty
     * list after that. Example: lists [[A],[],[B,C]] with the offset inside C and line index 1:
     * own list empty, A does not contain it, the forward step reaches index 2 and returns (C, 2).
     */
    @Nullable
    private Pair<RangeInfo, Integer> findFragmentDescriptorAndLineIndex(int line, int lineStart) {
      int lineIndex = line - myLineIndexOffset;
      if (lineIndex < 0 || lineIndex >= myLists.length) {
        return null;
      }

      // foo(); /* Sample 2 */ bar() <br> <?php <!-- Sample 1 --> <?php } ?>
      // template data (Sample 2) located not on line where it's begin
      int originalLineIndex = lineIndex;
      RangeInfo rangePair = findInLine(lineStart, lineIndex);
      if (rangePair == null) {
        if (lineIndex > 0) {
          lineIndex--;

          while (lineIndex >= 0 && myLists[lineIndex].isEmpty()) {
            lineIndex--;
          }
        }

        if (lineIndex >= 0 && !myLists[lineIndex].isEmpty()) {
          final RangeInfo pair = myLists[lineIndex].get(myLists[lineIndex].size() - 1);

          if (containsInRange(lineStart, pair)) {
            rangePair = pair;
          }
        }
      }

      if (rangePair == null) {
        // Segments are filed under the line where they end, so one that covers this line but ends
        // later is found by looking forward.
        lineIndex = skipEmptiesForward(originalLineIndex);
        if (lineIndex < myLists.length) {
          rangePair = findInLine(lineStart, lineIndex);
          if (rangePair == null) {
            lineIndex = skipEmptiesForward(lineIndex);
            if (lineIndex < myLists.length) {
              if (!myLists[lineIndex].isEmpty()) {
                final RangeInfo pair = myLists[lineIndex].get(0);
                if (containsInRange(lineStart, pair)) {
                  rangePair = pair;
                }
              }
            }
          }
        }
      }

      final Pair<RangeInfo, Integer> result =
        rangePair != null ? Pair.create(rangePair, lineIndex) : null;
      return result;
    }

    private int skipEmptiesForward(final int originalLineIndex) {
      int lineIndex = originalLineIndex + 1;
      while (lineIndex < myLists.length && myLists[lineIndex].isEmpty()) {
        lineIndex++;
      }
      return lineIndex;
    }

    private RangeInfo findInLine(final int lineStart, final int lineIndex) {
      RangeInfo rangePair = null;
      for (final RangeInfo pair : myLists[lineIndex]) {
        if (containsInRange(lineStart, pair)) {
          rangePair = pair;
          break;
        }
      }
      return rangePair;
    }

    /**
     * The range is half-open, so an offset equal to a marker's end belongs to the following
     * segment, not to this one.
     */
    private static boolean containsInRange(final int lineStart, final Pair<RangeMarker, Language> pair) {
      return lineStart >= pair.first.getStartOffset() && lineStart < pair.first.getEndOffset();
    }

    /**
     * Collects, in document order, every segment from the one holding startOffset to the one
     * holding the last character before endOffset. Empty when either end is not found. The walk
     * steps through the lists using the index returned by the lookup and relies on the end segment
     * lying at or after the start one.
     */
    private Collection<RangeInfo> buildRanges(final Document document, final int startOffset, final int endOffset) {
      final int line = document.getLineNumber(startOffset);
      final Pair<RangeInfo, Integer> startPosition = findFragmentDescriptorAndLineIndex(line, startOffset);
      if (startPosition == null) {
        return Collections.emptyList();
      }

      // endOffset - 1 is the last covered character, so a range ending exactly at the start of a
      // line does not pull that line in; the guard keeps the value from going to -1 when endOffset
      // is 0.
      final int endLine = document.getLineNumber(endOffset > 0 ? endOffset - 1 : 0);

      final Pair<RangeInfo, Integer> endPosition =
        startOffset < endOffset ? findFragmentDescriptorAndLineIndex(endLine, endOffset - 1) : startPosition;
      if (endPosition != null) {
        final LinkedHashSet<RangeInfo> rangeInfos = new LinkedHashSet<RangeInfo>();
        RangeInfo rangeInfo = startPosition.first;
        int atLine = startPosition.second;
        int atPosition = myLists[atLine].indexOf(rangeInfo);
        while (true) {
          rangeInfos.add(rangeInfo);
          if (rangeInfo == endPosition.first) break;
          atPosition++;
          if (atPosition == myLists[atLine].size()) {
            atPosition = 0;
            atLine++;
            while (myLists[atLine].isEmpty()) atLine++;
          }
          rangeInfo = myLists[atLine].get(atPosition);
        }

        return rangeInfos;
      }

      return Collections.emptyList();
    }

    /**
     * Feeds the segments of the range to the processor in order; returns false as soon as the
     * processor does, so later segments are left untouched.
     */
    public boolean processRangeInfos(final Document document,
                                     final int lineStartOffset,
                                     final int lineEndOffset,
                                     final Processor<RangeInfo> processor) {
      return ContainerUtil.process(buildRanges(document, lineStartOffset, lineEndOffset), processor);
    }
  }

  public MyCommenterData createLineCommentingState(final int startLine,
                                                   final int endLine,
                                                   @NotNull final Document document,
                                                   @NotNull final PsiFile file) {
    final int startOffset = document.getLineStartOffset(startLine);
    // The range runs one character past the end of endLine to include its line break, capped at
    // the text length; for example, a line ending at offset 40 in a 40-character document gives
    // 40.
    final int endOffset = Math.min(document.getLineEndOffset(endLine) + 1, document.getTextLength());
    return buildCommenterData(startLine, endLine, document, file, startOffset, endOffset);
  }

  @Nullable
  public IElementType getLineCommentTokenType() {
    // No token type is reported for line comments; only block and documentation comments have one.
    return null;
  }

  @Nullable
  public IElementType getBlockCommentTokenType() {
    return PhpTokenTypes.C_STYLE_COMMENT;
  }

  @Nullable
  public IElementType getDocumentationCommentTokenType() {
    return PhpDocStubElementTypes.DOC_COMMENT;
  }

  @Nullable
  public String getDocumentationCommentPrefix() {
    return "/**";
  }

  @Nullable
  public String getDocumentationCommentLinePrefix() {
    return "*";
  }

  @Nullable
  public String getDocumentationCommentSuffix() {
    return BLOCK_COMMENT_SUFFIX;
  }

  public boolean isDocumentationComment(final PsiComment element) {
    return element instanceof PhpDocComment;
  }

  /**
   * Looks at the element and its parents for a PhpDocComment; the search is stopped by a named
   * element or a statement, so text inside a declaration's body is not counted as doc comment
   * text.
   */
  public boolean isDocumentationCommentText(final PsiElement element) {
    if (element == null) return false;

    final PsiElement docComment =
      BasicPhpPsiUtil.getParentByCondition(element, false, PhpDocComment.INSTANCEOF, new Condition<PsiElement>() {
        public boolean value(PsiElement e) {
          return e instanceof PhpNamedElement || e instanceof Statement;
        }
      });
    return docComment != null;
  }

  /**
   * Scans highlighter tokens from lineStartOffset, tracking whether the scan is inside PHP code.
   * An opening tag closes the current template segment and starts a PHP one; a closing tag closes
   * the PHP segment including the tag and starts a template one. Line breaks inside tokens advance
   * the list index. After the loop, the open segment is closed at endOffset. Each segment keeps
   * the distance from its start to where comment text may be written.
   */
  private static MyCommenterData buildCommenterData(final int startLine,
                                                    final int endLine,
                                                    final Document document,
                                                    final PsiFile file,
                                                    final int lineStartOffset,
                                                    final int endOffset) {
    final Project project = file.getProject();
    final boolean addSpace = CodeStyle.getLanguageSettings(file, PhpLanguage.INSTANCE).LINE_COMMENT_ADD_SPACE;
    // A highlighter fed with the document's current text, so tokens match unsaved edits rather
    // than the file on disk.
    final EditorHighlighter editorHighlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, file.getVirtualFile());
    editorHighlighter.setText(document.getCharsSequence());

    final HighlighterIterator iterator = editorHighlighter.createIterator(lineStartOffset);

    //noinspection unchecked
    final List<RangeInfo>[] lists = new List[endLine - startLine + 1];

    final FileViewProvider fileViewProvider = file.getViewProvider();
    final Language phpLanguage = PhpLanguage.INSTANCE;

    // Finds the PHP-language element at the start; at the very end of the text there may be none,
    // so the previous character is tried.
    PsiElement at = fileViewProvider.findElementAt(lineStartOffset, phpLanguage);
    if (at == null && lineStartOffset > 0) {
      at = fileViewProvider.findElementAt(lineStartOffset - 1, phpLanguage);
    }

    // The scan starts inside code only when the element is PHP and not part of an HTML node.
    boolean withinCode = at != null &&
                         !BasicPhpPsiUtil.isOfType(at.getParent(), PhpElementTypes.HTML) &&
                         at.getLanguage() == PhpLanguage.INSTANCE;
    if (at != null) {
      final IElementType type = at.getNode().getElementType();
      // When the range starts at an opening tag the scan is still outside code; the iterator meets
      // that tag and switches into code itself.
      if (type == PhpTokenTypes.PHP_OPENING_TAG || type == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
        withinCode = false;
      }
    }

    // segmentStart begins the segment being built, writableOffset is how far into it comments may
    // be placed, and currentLine indexes lists.
    int segmentStart = lineStartOffset;
    int writableOffset = 0;
    int currentLine = 0;
    lists[currentLine] = new SmartList<RangeInfo>();

    // Tokens that end more than one character past endOffset stop the scan.
    while (!iterator.atEnd() && iterator.getEnd() <= endOffset + 1) {
      final IElementType tokenType = iterator.getTokenType();
      // An opening tag while already in code means the starting state was misjudged; it is logged,
      // and with assertions off the scan carries on treating the tag as a new code start.
      if (tokenType == PhpTokenTypes.PHP_OPENING_TAG || tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) {
        if (withinCode) {
          // sanity check
          dumpErrorInfo(document, lineStartOffset, endOffset, lineStartOffset + ":");
          assert false;
        }
        withinCode = true;
        int segmentEnd = iterator.getStart();
        // The first token may begin before lineStartOffset, putting the tag start before
        // segmentStart; taking the minimum then yields an empty marker at the tag instead of a
        // reversed range.
        addRangeInfo(Math.min(segmentStart, segmentEnd), segmentEnd, writableOffset,
                     detectTemplateLanguageAt(fileViewProvider, segmentStart), currentLine, lineStartOffset, document, lists);
        segmentStart = segmentEnd;
        // Writable text starts after the tag. For "<?=" (3 characters) the offset drops to 2, so
        // comments go between "<?" and "="; for a five-character "<?php" it becomes 6, one past
        // the tag; a bare "<?" stays 2.
        writableOffset = iterator.getEnd() - iterator.getStart();
        if (tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG) writableOffset--;
        else if (writableOffset > "<?".length()) writableOffset++;
      } else if (tokenType == PhpTokenTypes.PHP_CLOSING_TAG) {
        if (!withinCode) {
          // sanity check
          dumpErrorInfo(document, lineStartOffset, endOffset, lineStartOffset + ":");
          assert false;
        }
        withinCode = false;
        // The PHP segment ends after the closing tag, so the tag belongs to PHP, and the next
        // template segment is writable from its first character.
        int segmentEnd = iterator.getEnd();
        addRangeInfo(segmentStart, segmentEnd, writableOffset, phpLanguage, currentLine, lineStartOffset, document, lists);
        segmentStart = segmentEnd;
        writableOffset = 0;
      }

      // analyze line breaks
      int wsStart = Math.max(iterator.getStart(), lineStartOffset);
      int wsEnd = iterator.getEnd();
      final CharSequence docCharSequence = document.getCharsSequence();
      if (checkValidRange(docCharSequence, iterator, wsStart, wsEnd)) {
        final CharSequence wsText = docCharSequence.subSequence(wsStart, wsEnd);
        int newLines = StringUtil.countChars(wsText, '\n');

        // The index is capped at the last list, so extra line breaks past endLine add no lists.
        for (int i = 0; i < newLines && lists.length != currentLine + 1; i++) {
          currentLine++;
          lists[currentLine] = new SmartList<RangeInfo>();
        }
      }

      iterator.advance();
    }

    // When the last segment would be empty it is stretched by one character; it is added only if
    // that end still lies within the text.
    int lastMarkerOffset = endOffset + (segmentStart == endOffset ? 1 : 0);
    if (lastMarkerOffset <= document.getTextLength()) {
      addRangeInfo(segmentStart, lastMarkerOffset, writableOffset,
                   withinCode ? phpLanguage : detectTemplateLanguageAt(fileViewProvider, segmentStart),
                   currentLine, lineStartOffset, document, lists);
      // Lines after the last one that received a segment get empty lists, so lookups can test them
      // with isEmpty.
      for (int i = currentLine + 1; i < lists.length; i++) {
        lists[i] = new SmartList<RangeInfo>();
      }
    }

    return new MyCommenterData(lists, startLine, addSpace, lineStartOffset != endOffset);
  }

  /**
   * Returns whether start..end is a valid slice of the text; when not, it logs an error with the
   * whole document attached and returns false, so the caller skips counting line breaks for that
   * token instead of throwing.
   */
  private static boolean checkValidRange(@NotNull final CharSequence charSequence,
                                         @NotNull final HighlighterIterator iterator,
                                         final int start,
                                         final int end) {
    if (start <= end && end <= charSequence.length()) {
      return true;
    }
    LOG.error(
      "Invalid PHP commenter range: doc length = " + charSequence.length() + ", start = " + start + ", end = " + end +
      ", iterator.tokenType = " + iterator.getTokenType() +
      ", iterator.start = " + iterator.getStart() + ", iterator.end = " + iterator.getEnd() +
      ", iterator.text = " + charSequence.subSequence(iterator.getStart(), iterator.getEnd()),
      new Throwable(), new Attachment[]{AttachmentFactory.createContext(charSequence.toString())});
    return false;
  }

  /**
   * Outside a template view provider the base language is used. Otherwise the element of the
   * template data language at offset decides: whitespace defers to its next sibling, and none or
   * an outer-language element falls back to the template data language; any other element reports
   * its own language, such as a language embedded in the template.
   */
  private static Language detectTemplateLanguageAt(@NotNull final FileViewProvider viewProvider, final int offset) {
    if (!(viewProvider instanceof TemplateLanguageFileViewProvider)) return viewProvider.getBaseLanguage();

    final TemplateLanguageFileViewProvider templateFileViewProvider = (TemplateLanguageFileViewProvider)viewProvider;
    final Language rootLanguage = templateFileViewProvider.getTemplateDataLanguage();
    PsiElement currElement = viewProvider.findElementAt(offset, rootLanguage);

    if (currElement instanceof PsiWhiteSpace) {
      currElement = currElement.getNextSibling();
    }

    if (currElement == null || currElement instanceof OuterLanguageElement) return rootLanguage;
    return currElement.getLanguage();
  }

  private static void dumpErrorInfo(final Document document, final int lineStartOffset, final int endOffset, final String s) {
    LOG.error(s + document.getCharsSequence().subSequence(lineStartOffset, endOffset));
  }

  /**
   * specialCase is a one-character segment starting at the range start on an empty line, so its
   * only character is the line break. When such a segment reaches the end of the text, its marker
   * is shrunk to zero length.
   */
  private static void addRangeInfo(final int segmentStart, final int segmentEnd, final int writableOffset,
                                   final Language templateLanguage, final int currentLine, final int lineStartOffset,
                                   final Document document, final List<RangeInfo>[] lists) {
    final boolean specialCase = segmentStart == lineStartOffset &&
                                segmentStart + 1 == segmentEnd &&
                                document.getLineEndOffset(document.getLineNumber(segmentStart)) == segmentStart;
    RangeMarker rangeMarker = document.createRangeMarker(
      segmentStart, specialCase && segmentEnd >= document.getTextLength() ? (segmentEnd - 1) : segmentEnd,
      false);

    // A segment at the range start grows to the left, so a comment prefix inserted at that offset
    // stays inside it.
    if (segmentStart == lineStartOffset) // greedy to left for line commenter
      rangeMarker.setGreedyToLeft(true);

    lists[currentLine].add(new RangeInfo(rangeMarker, templateLanguage, writableOffset));
  }

  /**
   * When the selection covers a short echo statement's arguments, the start is moved back to its
   * "<?=" tag so the tag falls into the PHP segment. The lines come from the original selection,
   * while myBlockRangeStart records the moved start for fixSelectionEnd.
   */
  public MyCommenterData createBlockCommentingState(int selectionStart, int selectionEnd, @NotNull Document document, @NotNull final PsiFile file) {
    final int startLine = document.getLineNumber(selectionStart);
    // An exclusive end at the start of a line would otherwise add that line; an empty selection
    // uses its start line.
    final int endLine = document.getLineNumber(selectionStart != selectionEnd ? selectionEnd - 1 : selectionStart);
    PsiElement phpShortEchoTag = getPrevPhpShortEchoTag(file, selectionStart, selectionEnd);
    if (phpShortEchoTag != null) {
      selectionStart = phpShortEchoTag.getTextOffset();
    }
    MyCommenterData data = buildCommenterData(startLine, endLine, document, file, selectionStart, selectionEnd);
    data.myBlockRangeStart = selectionStart;
    return data;
  }

  /**
   * Comments the segments of one line in order. The first is commented from offset, each later one
   * from the end of the one before it. The walk stops after the segment that reaches past the
   * line's end, since the rest belongs to later lines.
   */
  public void commentLine(final int line, final int offset, @NotNull final Document document, @NotNull final MyCommenterData data) {
    final int originalLineEndOffset = document.getLineEndOffset(line);

    //(PHP)  {$a->foo(); print 'awef'; <br>
    //(HTML)  $b->bar($c); </table>
    data.processRangeInfos(document, offset, originalLineEndOffset, new Processor<RangeInfo>() {
      private RangeInfo prev;
      // Re-read after each segment because every insertion moves the line end.
      private int lineEndOffset = originalLineEndOffset;

      @Override
      public boolean process(final RangeInfo r) {
        final int rEndOffset = r.first.getEndOffset();
        // Clips the commented region to the current line.
        int nearestEnd = Math.min(lineEndOffset, rEndOffset);
        lineCommentForPair(prev != null ? prev.first.getEndOffset() : offset, nearestEnd, r, document, PhpLanguage.INSTANCE,
                           data.myAddSpace);
        prev = r;
        if (nearestEnd != rEndOffset) {
          return false;
        }
        lineEndOffset = document.getLineEndOffset(line);
        return true;
      }
    });
  }

  private static void lineCommentForPair(int startOffset,
                                         int endOffset,
                                         RangeInfo rangePair,
                                         Document document,
                                         Language phpLanguage,
                                         boolean addSpace) {
    if (rangePair.second == phpLanguage) {
      startOffset = rangePair.correctToWritableOffset(startOffset);

      if (startOffset <= endOffset) {
        CharSequence text = document.getCharsSequence();
        endOffset = getEndOffsetWithoutPhpClosingTag(text, endOffset);
        if (containsPhpClosingTagSymbols(text, startOffset, endOffset)) {
          // The suffix goes in first so that startOffset, which lies before it, stays valid for
          // the prefix.
          document.insertString(endOffset, BLOCK_COMMENT_SUFFIX);
          document.insertString(startOffset, BLOCK_COMMENT_PREFIX);
        } else {
          document.insertString(startOffset, getPhpLineCommentPrefix(document, startOffset, addSpace));
        }
      }
      // After "//" lands between "<?" and "=", "php " is inserted, turning "<?//= $a" into "<?php
      // //= $a".
      if (commentingPhpOpenShortEchoTag(document.getCharsSequence(), startOffset, LINE_COMMENT_PREFIX)) {
        insertPhpOpenTag(document, startOffset);
      }
    }
    else {
      Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
      if (commenter.getLineCommentPrefix() != null) {
        document.insertString(startOffset, commenter.getLineCommentPrefix());
      }
      else if (commenter.getBlockCommentPrefix() != null && commenter.getBlockCommentSuffix() != null) {
        document.insertString(endOffset, commenter.getBlockCommentSuffix());
        document.insertString(startOffset, commenter.getBlockCommentPrefix());
      }
    }
  }

  private static String getPhpLineCommentPrefix(@NotNull Document document, int offset, boolean addSpace) {
    // "// " with a space is used only when addSpace is set and the offset is the first non-blank
    // on its line with more text after it; otherwise "//".
    return addSpace && isOnNewLineBeforeNonSpace(document, offset) ? LINE_COMMENT_PREFIX + " " : LINE_COMMENT_PREFIX;
  }

  /**
   * Scans back over spaces, tabs and CR to require a line break before offset, then forward to
   * require a non-newline character after it. Example: "\n  foo" with offset at 'f' gives true.
   * When the backward scan finds no line break, as on the first line of the document, the result
   * is false.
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

  public void uncommentLine(final int line, int offset, @NotNull final Document document, @NotNull final MyCommenterData data) {
    // An offset on another line is replaced by the start of the requested line.
    if (document.getLineNumber(offset) != line) {
      offset = document.getLineStartOffset(line);
    }
    final int offsetFinal = offset;
    data.processRangeInfos(document, offsetFinal, document.getLineEndOffset(line), new Processor<RangeInfo>() {
      @Override
      public boolean process(RangeInfo rangeInfo) {
        // Deletion starts no earlier than the writable offset, so an opening tag at the segment
        // start is skipped.
        final int commentStart = Math.max(rangeInfo.getWritableOffset(), offsetFinal);
        final Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangeInfo.second);
        final int markerEndOffset = rangeInfo.first.getEndOffset();
        final int rangeEnd = Math.min(document.getLineEndOffset(line), markerEndOffset);
        String commentPrefix = commenter.getLineCommentPrefix();
        // PHP's prefix depends on the space setting and position, so it is recomputed here; the
        // trimmed match below also removes a plain "//" when "// " was expected.
        if (commenter instanceof PhpCommenter) {
          commentPrefix = getPhpLineCommentPrefix(document, commentStart, data.myAddSpace);
        }
        final CharSequence text = document.getCharsSequence();

        if (commentPrefix != null && !blockCommentedBecauseOfPhpClosingTag(rangeInfo, document, commentStart, line)) {
          if (CharArrayUtil.regionMatches(text, commentStart, commentPrefix)) {
            document.deleteString(commentStart, commentStart + commentPrefix.length());
          } else if (CharArrayUtil.regionMatches(text, commentStart, commentPrefix.trim())) {
            // there is situation example: <!--<?php comment will be inserted
            // for "<?php" word (PHP line comment), so document will be <!-- //<?php
            // this code will remove comment "//" without spaces with left them
            // example: <!-- //<?php -> <!-- <?php
            document.deleteString(commentStart, commentStart + commentPrefix.trim().length());
          }
        }
        else { // block comment
          // Deleting the suffix before the prefix keeps commentStart valid.
          int newRangeEnd = commentPrefix == null ? rangeEnd : getEndOffsetWithoutPhpClosingTag(text, rangeEnd);
          deleteBlockCommentSuffix(commenter, newRangeEnd, document);
          deleteBlockCommentPrefix(commenter, commentStart, document);
        }
        // Undoes the "<?php " insertion made when commenting a short echo tag.
        if (uncommentingPhpOpenShortEchoTag(text, commentStart, document)) {
          deletePhpOpenTag(text, commentStart, document);
        }
        // Continues to the next segment only when this one ends within the line.
        return rangeEnd == markerEndOffset;
      }
    });
  }

  /**
   * Removes the suffix only when it ends exactly at rangeEnd.
   */
  private static void deleteBlockCommentSuffix(Commenter commenter, int rangeEnd, Document document) {
    final String blockCommentSuffix = commenter.getBlockCommentSuffix();
    if (blockCommentSuffix != null && CharArrayUtil.regionMatches(document.getCharsSequence(), rangeEnd - blockCommentSuffix.length(), blockCommentSuffix)) {
      document.deleteString(rangeEnd - blockCommentSuffix.length(), rangeEnd);
    }
  }

  private static void deleteBlockCommentPrefix(Commenter commenter, int commentStart, Document document) {
    final String blockCommentPrefix = commenter.getBlockCommentPrefix();
    if (blockCommentPrefix != null && CharArrayUtil.regionMatches(document.getCharsSequence(), commentStart, blockCommentPrefix)) {
      document.deleteString(commentStart, commentStart + blockCommentPrefix.length());
    }
  }

  public boolean isLineCommented(final int line, int offset, @NotNull final Document document, @NotNull final MyCommenterData data) {
    final RangeInfo rangePair = data.findFragmentDescriptorPair(line, offset);
    if (rangePair != null) {
      final String commentPrefix = getCommentPrefix(rangePair);
      if (commentPrefix != null) {
        offset = rangePair.correctToWritableOffset(offset);
        if (CharArrayUtil.regionMatches(document.getCharsSequence(), offset, commentPrefix)) {
          return true;
        }
        if (blockCommentedBecauseOfPhpClosingTag(rangePair, document, offset, line)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean blockCommentedBecauseOfPhpClosingTag(@NotNull RangeInfo rangeInfo, @NotNull Document document, int startOffset, int line) {
    if (rangeInfo.second == PhpLanguage.INSTANCE) {
      CharSequence text = document.getCharsSequence();
      int endOffset = getEndOffsetWithoutPhpClosingTag(text, document.getLineEndOffset(line));
      if (CharArrayUtil.regionMatches(text, startOffset, BLOCK_COMMENT_PREFIX) && CharArrayUtil.regionMatches(text, endOffset - BLOCK_COMMENT_SUFFIX.length(),
                                                                                  BLOCK_COMMENT_SUFFIX) && containsPhpClosingTagSymbols(text, startOffset, endOffset)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Steps back over a trailing "?>", two characters, if present.
   */
  private static int getEndOffsetWithoutPhpClosingTag(@NotNull CharSequence text, int endOffset) {
    if (CharArrayUtil.regionMatches(text, endOffset - "?>".length(), "?>")) {
      endOffset -= "?>".length();
    }
    return endOffset;
  }

  /**
   * @param selectionStart selection start
   * @param selectionEnd   selection end
   * @return the PHP short echo opening tag before the echo statement whose arguments are covered by the selection
   */
  @Nullable
  private static PsiElement getPrevPhpShortEchoTag(PsiFile file, int selectionStart, int selectionEnd) {
    PsiElement element = file.findElementAt(selectionStart);
    if (element == null) {
      return null;
    }
    // The search for the enclosing echo stops at a scope holder.
    PhpEchoStatement echo = (PhpEchoStatement)BasicPhpPsiUtil.getParentByCondition(
      element, (Condition<PsiElement>)e -> e instanceof PhpEchoStatement, PhpScopeHolder.INSTANCE_OF);
    if (echo == null) {
      return null;
    }
    PhpPsiElement[] arguments = echo.getArguments();
    TextRange selection = new TextRange(selectionStart, selectionEnd);
    // Every echo argument must lie inside the selection.
    for (PhpPsiElement argument : arguments) {
      if (!selection.contains(argument.getTextRange())) {
        return null;
      }
    }
    // The echo's first child must also lie inside the selection before the "<?=" tag before the
    // echo, ignoring whitespace, is returned.
    TextRange echoArgumentRange = echo.getFirstChild().getTextRange();
    if (echoArgumentRange.getStartOffset() >= selectionStart && echoArgumentRange.getEndOffset() <= selectionEnd) {
      PsiElement echoShortTag = BasicPhpPsiUtil.getPrevSiblingIgnoreWhitespace(echo, true);
      if (BasicPhpPsiUtil.isOfType(echoShortTag, PhpTokenTypes.PHP_ECHO_OPENING_TAG)) {
        return echoShortTag;
      }
    }
    return null;
  }

  /**
   * Makes "<?" followed by a comment into "<?php " followed by the comment.
   */
  private static void insertPhpOpenTag(@NotNull Document document, int startOffset) {
    document.insertString(startOffset, "php ");
  }

  /**
   * True when "<?", the given prefix and "=" appear starting two characters before startOffset.
   */
  private static boolean commentingPhpOpenShortEchoTag(@NotNull CharSequence text, int startOffset, String commentPrefix) {
    return CharArrayUtil.regionMatches(text, startOffset - 2, "<?" + commentPrefix + "=");
  }

  /**
   * Deletes from just after the "<?" of the last "<?php" before startOffset up to startOffset.
   * Example: "<?php = $a" with startOffset at "=" becomes "<?= $a".
   */
  private static void deletePhpOpenTag(@NotNull CharSequence text, int startOffset, Document document) {
    document.deleteString(CharArrayUtil.lastIndexOf(text, "<?php", startOffset) + 2, startOffset);
  }

  /**
   * True when "=" sits at startOffset on the same line as the character before and the text before
   * it, trimmed, ends with "<?php".
   */
  private static boolean uncommentingPhpOpenShortEchoTag(@NotNull CharSequence text, int startOffset, Document document) {
    if (startOffset > 0 && document.getLineNumber(startOffset) != document.getLineNumber(startOffset - 1)) {
      return false;
    }
    return text.length() > startOffset && text.charAt(startOffset) == '=' &&
           text.subSequence(0, startOffset).toString().trim().endsWith("<?php");
  }

  private static boolean containsPhpClosingTagSymbols(@NotNull CharSequence text, int startOffset, int endOffset) {
    return CharArrayUtil.indexOf(text, "?>", startOffset, endOffset) != -1;
  }

  /**
   * The language's line prefix, or its block prefix when it has none; null when no commenter is
   * registered.
   */
  @Nullable
  private static String getCommentPrefix(@NotNull RangeInfo rangePair) {
    final Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
    if (commenter != null) {
      String commentPrefix = commenter.getLineCommentPrefix();
      return commentPrefix != null? commentPrefix : commenter.getBlockCommentPrefix();
    }
    return null;
  }

  public String getCommentPrefix(final int line, @NotNull final Document document, @NotNull final MyCommenterData data) {
    // Uses the segment at the start of the line.
    final RangeInfo rangePair = data.findFragmentDescriptorPair(line, document.getLineStartOffset(line));
    return rangePair != null ? getCommentPrefix(rangePair) : null;
  }

  /**
   * PHP segments are passed to processPhpBlock one by one; template segments are only recorded. If
   * all PHP calls returned true and any template segment was seen, processTemplateData is called
   * once with the first and last. Returns false when any processor call returned false.
   */
  private static boolean blockProcess(int selectionStart,
                                      int selectionEnd,
                                      @NotNull final Document document,
                                      @NotNull final MyCommenterData data,
                                      final BlockRangeProcessor blockRangeProcessor) {
    final Ref<RangeInfo> firstTemplateRange = new Ref<RangeInfo>();
    final Ref<RangeInfo> lastTemplateRange = new Ref<RangeInfo>();
    boolean b = data.processRangeInfos(document, selectionStart, selectionEnd, new Processor<RangeInfo>() {
      @Override
      public boolean process(final RangeInfo r) {
        if (r.second != PhpLanguage.INSTANCE) {
          if (firstTemplateRange.get() == null) {
            firstTemplateRange.set(r);
          }
          lastTemplateRange.set(r);
          return true;
        }
        return blockRangeProcessor.processPhpBlock(r, document.getCharsSequence());
      }
    });

    if (b && firstTemplateRange.get() != null) {
      b = blockRangeProcessor.processTemplateData(firstTemplateRange.get(), lastTemplateRange.get(), document.getCharsSequence());
    }
    return b;
  }

  public TextRange getBlockCommentRange(int selectionStart, int selectionEnd, @NotNull Document document, @NotNull MyCommenterData data) {
    final boolean allRangesAreCommented = blockProcess(selectionStart, fixSelectionEnd(selectionEnd, data), document, data,
      new BlockRangeProcessor() {
        @Override
        public boolean processPhpBlock(final RangeInfo r, final CharSequence seq) {
          final int writableOffset = r.getWritableOffset();
          // A PHP segment starting after the selection, or one with nothing writable, does not
          // count against the result.
          if (writableOffset > selectionEnd) return true;
          final int writableEndOffset = r.getWritableEndOffset(seq, true);
          if (writableEndOffset < writableOffset) return true;

          return blockCommented(writableOffset, writableEndOffset, BLOCK_COMMENT_PREFIX, BLOCK_COMMENT_SUFFIX, seq);
        }

        private boolean blockCommented(int offset, int endOffset, String prefix, String suffix, CharSequence seq) {
          return prefix != null && suffix != null && CharArrayUtil.regionMatches(seq, offset, prefix) &&
                 CharArrayUtil.regionMatches(seq, endOffset - suffix.length(), suffix);
        }

        public boolean processTemplateData(final RangeInfo s, final RangeInfo e, final CharSequence seq) {
          final String blockCommentSuffix = getBlockCommentSuffix(s);
          final String blockCommentPrefix = getBlockCommentPrefix(s);
          return blockCommented(s.getWritableOffset(), e.getWritableEndOffset(seq, false), blockCommentPrefix, blockCommentSuffix, seq);
        }
      });

    return allRangesAreCommented ? new TextRange(selectionStart, selectionEnd) : null;
  }

  /**
   * The prefix of the language at the selection start; the suffix below uses the language at the
   * adjusted selection end.
   */
  public String getBlockCommentPrefix(int selectionStart, @NotNull Document document, @NotNull MyCommenterData data) {
    RangeInfo rangePair = data.findFragmentDescriptorPair(document, selectionStart);
    return getBlockCommentPrefix(rangePair);
  }

  @Nullable
  private static String getBlockCommentPrefix(@Nullable RangeInfo rangePair) {
    if (rangePair != null) {
      Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
      if (commenter != null) {
        return commenter.getBlockCommentPrefix();
      }
    }
    return null;
  }

  public String getBlockCommentSuffix(int selectionEnd, @NotNull Document document, @NotNull MyCommenterData data) {
    RangeInfo rangePair = data.findFragmentDescriptorPair(document, fixSelectionEnd(selectionEnd, data));
    return getBlockCommentSuffix(rangePair);
  }

  /**
   * Turns the exclusive end into the last selected character, unless it equals the recorded block
   * start, which marks an empty selection. Example: selection 10 to 20 with myBlockRangeStart 10
   * gives 19.
   */
  private static int fixSelectionEnd(int selectionEnd, MyCommenterData data) {
    return data.myBlockRangeStart != selectionEnd ? selectionEnd - 1 : selectionEnd;
  }

  @Nullable
  private static String getBlockCommentSuffix(@Nullable RangeInfo rangePair) {
    if (rangePair != null) {
      Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
      if (commenter != null) {
        return commenter.getBlockCommentSuffix();
      }
    }
    return null;
  }

  public void uncommentBlockComment(int startOffset, int endOffset, Document document, MyCommenterData data) {
    if (!data.myHasSelection) {
      SelfManagingCommenterUtil.uncommentBlockComment(startOffset, endOffset, document, getBlockCommentPrefix(), getBlockCommentSuffix());

      return;
    }

    blockProcess(startOffset, fixSelectionEnd(endOffset, data), document, data, new BlockRangeProcessor() {
        // Suffix first, then prefix, so writableStart stays valid; then a "<?php" written for a
        // short echo tag is changed back.
        private void uncomment(RangeInfo r, int writableStart, int writableEnd, Document document) {
          Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(r.getSecond());
          deleteBlockCommentSuffix(commenter, writableEnd, document);
          deleteBlockCommentPrefix(commenter, writableStart, document);
          CharSequence text = document.getCharsSequence();
          if (uncommentingPhpOpenShortEchoTag(text, writableStart, document)) {
            deletePhpOpenTag(text, writableStart, document);
          }
        }

        public boolean processPhpBlock(final RangeInfo r, final CharSequence seq) {
          uncomment(r, r.getWritableOffset(), r.getWritableEndOffset(seq, true), document);
          return true;
        }

        public boolean processTemplateData(final RangeInfo s, final RangeInfo e, final CharSequence seq) {
          // Template text is uncommented as one span with the first segment's commenter.
          uncomment(s, s.getWritableOffset(), e.getWritableEndOffset(seq, false), document);
          return true;
        }
      });
  }

  @NotNull
  public TextRange insertBlockComment(int startOffset, int endOffset, Document document, MyCommenterData data) {
    // The marker grows on both sides, so the returned range includes the prefix and suffix
    // inserted at its edges.
    final RangeMarker rangeMarker = document.createRangeMarker(startOffset, endOffset);
    rangeMarker.setGreedyToRight(true);
    rangeMarker.setGreedyToLeft(true);
    blockProcess(startOffset, fixSelectionEnd(endOffset, data), document, data, new BlockRangeProcessor() {
        public boolean processPhpBlock(final RangeInfo r, final CharSequence seq) {
          int writableOffset = r.getWritableOffset();
          // The end before any "?>" or line break is kept no earlier than the start, so an empty
          // segment still gets a valid pair.
          int writableEndOffset = Math.max(writableOffset, r.getWritableEndOffset(seq, true));
          // Segments starting at or after the selection end are left alone.
          if (writableOffset >= rangeMarker.getEndOffset()) return true;
          document.insertString(writableEndOffset, BLOCK_COMMENT_SUFFIX);
          document.insertString(writableOffset, BLOCK_COMMENT_PREFIX);
          if (commentingPhpOpenShortEchoTag(document.getCharsSequence(), writableOffset, BLOCK_COMMENT_PREFIX)) {
            insertPhpOpenTag(document, writableOffset);
          }
          return true;
        }

        public boolean processTemplateData(final RangeInfo s, final RangeInfo e, final CharSequence seq) {
          String commentPrefix = getBlockCommentPrefix(s);
          String commentSuffix = getBlockCommentSuffix(s);

          if (commentPrefix != null && commentSuffix != null) {
            // One pair for all template text, from the first template segment's start to the last
            // one's end, using the first segment's commenter; the suffix goes in first.
            document.insertString(e.getWritableEndOffset(seq, false), commentSuffix);
            document.insertString(s.first.getStartOffset(), commentPrefix);
          }

          return true;
        }
      });
    final TextRange textRange = rangeMarker.getTextRange();
    assert textRange != null;
    return textRange;
  }

  /**
   * Callbacks for blockProcess; returning false stops the walk.
   */
  interface BlockRangeProcessor {
    boolean processPhpBlock(RangeInfo range, CharSequence chars);

    boolean processTemplateData(RangeInfo first, RangeInfo last, CharSequence chars);
  }

  /**
   * A segment marker plus its language, with the distance from the marker start to where comment
   * text may be written, such as just past an opening tag.
   */
  static class RangeInfo extends Pair<RangeMarker, Language> {
    private final int myActualCodeOffset;

    RangeInfo(final RangeMarker first, final Language second, final int actualCodeOffset) {
      super(first, second);
      // Growing to the right keeps text inserted at the segment end, such as a comment suffix,
      // inside the marker.
      first.setGreedyToRight(true);
      myActualCodeOffset = actualCodeOffset;
    }

    public int getWritableOffset() {
      return first.getStartOffset() + myActualCodeOffset;
    }

    /**
     * Only an offset equal to the segment start is moved past the tag; offsets inside the segment,
     * as on later lines, are returned unchanged.
     */
    public int correctToWritableOffset(int startOffset) {
      if (startOffset == first.getStartOffset()) {
        startOffset += myActualCodeOffset;
      }
      return startOffset;
    }

    /**
     * In code, the end drops a trailing "?>" or, failing that, a trailing line break. Example: a
     * segment "<?php echo 1; ?>" gives the offset just before "?>".
     */
    public int getWritableEndOffset(final CharSequence chars, boolean incode) {
      int offset = first.getEndOffset();

      if (incode) {
        // strip close php tag, if any
        if (CharArrayUtil.regionMatches(chars, offset - "?>".length(), "?>")) {
          offset -= "?>".length();
        }
        else if (offset > 0 && chars.charAt(offset - 1) == '\n') {
          offset--;
        }
      }
      return offset;
    }
  }
}
