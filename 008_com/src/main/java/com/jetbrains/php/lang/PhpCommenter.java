/*
 * Comments and uncomments PHP files that mix PHP code with template text such as HTML, choosing
 * the comment syntax for each piece by its language. createLineCommentingState or
 * createBlockCommentingState runs first. It lexes the affected text with an editor highlighter and
 * cuts it at PHP opening and closing tags into RangeInfo segments, each a range marker with a
 * language and an offset past the opening tag, and stores them per line in MyCommenterData. The
 * later calls find segments in that shared data through processRangeInfos or
 * findFragmentDescriptorPair and edit the document, while the markers follow the edits. Block
 * operations go through blockProcess, which handles PHP segments one at a time and treats all
 * template segments as one span.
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
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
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
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommenter implements Commenter, SelfManagingCommenter<PhpCommenter.MyCommenterData>
{
	/**
	 * Used by checkValidRange to report an invalid range together with the document text.
	 */
	private static final Logger LOG = Logger.getInstance("#" + PhpCommenter.class.getName());

	@Override
	public String getLineCommentPrefix()
	{
		return "//";
	}

	@Override
	public String getBlockCommentPrefix()
	{
		return "/*";
	}

	@Override
	public String getBlockCommentSuffix()
	{
		return "*/";
	}

	/**
	 * Returning null for both means no replacement text is offered for block comment markers
	 * already inside a selection.
	 */
	@Override
	public String getCommentedBlockCommentPrefix()
	{
		return null;
	}

	@Override
	public String getCommentedBlockCommentSuffix()
	{
		return null;
	}

	@Override
	public MyCommenterData createLineCommentingState(int startLine,
													 int endLine,
													 @NotNull Document document,
													 @NotNull PsiFile file)
	{
		// The range runs from the first line's start to one past the last line's end, so that
		// line's newline is included; it is clamped to the text length, so a last line ending at
		// the document end gets endOffset equal to the length.
		int lineStartOffset = document.getLineStartOffset(startLine);
		int endOffset = Math.min(document.getLineEndOffset(endLine) + 1, document.getTextLength());
		return buildCommenterData(startLine, endLine, document, file, lineStartOffset, endOffset);
	}

	/**
	 * Walks highlighter tokens from lineStartOffset while tracking whether it is inside PHP code.
	 * Each opening tag closes a template segment and each closing tag closes a PHP segment (the
	 * closing tag included), and the rest of the range becomes a final segment. Newlines inside
	 * tokens advance currentLine, so each segment is filed in the list of the line it ends on.
	 * lists has one entry per line from startLine to endLine.
	 */
	private static MyCommenterData buildCommenterData(int startLine, int endLine, Document document, PsiFile file, int lineStartOffset, int endOffset)
	{
		final EditorHighlighter editorHighlighter =
				EditorHighlighterFactory.getInstance().createEditorHighlighter(file.getProject(), file.getVirtualFile());
		editorHighlighter.setText(document.getCharsSequence());
		final HighlighterIterator iterator = editorHighlighter.createIterator(lineStartOffset);

		List<RangeInfo>[] lists = new List[endLine - startLine + 1];
		boolean withinCode = false;
		{
			// The cast throws ClassCastException unless the file has a template-language view
			// provider.
			TemplateLanguageFileViewProvider fileViewProvider = (TemplateLanguageFileViewProvider)file.getViewProvider();
			// file is switched to the PSI tree of the base language, so phpLanguage below is that
			// language.
			file = fileViewProvider.getPsi(fileViewProvider.getBaseLanguage());
			Language phpLanguage = file.getLanguage();

			PsiElement element = fileViewProvider.findElementAt(lineStartOffset, phpLanguage);

			// At the document end no element may exist at lineStartOffset, so the character before
			// it is tried.
			if(element == null && lineStartOffset > 0)
			{
				element = fileViewProvider.findElementAt(lineStartOffset - 1, phpLanguage);
			}

			// The scan starts inside code when an element exists and its parent is not an HTML
			// element. An element that is itself an opening tag counts as outside, because the
			// loop will meet that tag and switch into code.
			withinCode = element != null && !PhpPsiUtil.isOfType(element.getParent(), PhpElementTypes.HTML);
			if(element != null)
			{
				IElementType type = element.getNode().getElementType();
				if(type == PhpTokenTypes.PHP_OPENING_TAG || type == PhpTokenTypes.PHP_ECHO_OPENING_TAG)
				{
					withinCode = false;
				}
			}


			// segmentStart is where the pending segment begins, writableOffset is how far into it
			// code text starts, and currentLine indexes lists relative to startLine.
			int segmentStart = lineStartOffset;
			int writableOffset = 0;
			int currentLine = 0;
			lists[currentLine] = new SmartList<RangeInfo>();


			// Tokens ending up to one past endOffset are included, so a tag just at the range end
			// still closes its segment.
			while(!iterator.atEnd() && iterator.getEnd() <= endOffset + 1)
			{
				final IElementType tokenType = iterator.getTokenType();
				if(tokenType == PhpTokenTypes.PHP_OPENING_TAG || tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG)
				{
					// An opening tag while already in code breaks the expected nesting; the text
					// is logged and the assertion fires only when assertions are enabled, after
					// which scanning goes on.
					if(withinCode)
					{
						dumpErrorInfo(document, lineStartOffset, endOffset, lineStartOffset + ":");
						assert false;
					}
					withinCode = true;
					final int segmentEnd = iterator.getStart();

					// Math.min keeps the range from being inverted: if the tag token begins before
					// segmentStart, the segment becomes empty at the tag start.
					addRangeInfo(Math.min(segmentStart, segmentEnd), segmentEnd, writableOffset, detectTemplateLanguageAt(
							fileViewProvider, segmentStart), currentLine, lineStartOffset, document, lists);

					segmentStart = segmentEnd;
					// The new PHP segment starts at the tag, so its writable offset is the tag
					// length, adjusted by kind. A 3-character echo tag gives 2, a 5-character
					// opening tag gives 6, and a bare 2-character tag stays 2.
					writableOffset = iterator.getEnd() - iterator.getStart();
					if(tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG)
					{
						writableOffset--;
					}
					else if(tokenType == PhpTokenTypes.PHP_OPENING_TAG && writableOffset > "<?".length())
					{
						writableOffset++;
					}
				}
				else if(tokenType == PhpTokenTypes.PHP_CLOSING_TAG)
				{
					if(!withinCode)
					{
						dumpErrorInfo(document, lineStartOffset, endOffset, lineStartOffset + ":");
						assert false;
					}
					withinCode = false;
					// The PHP segment includes the closing tag, and the following template segment
					// starts right after it with writable offset 0.
					final int segmentEnd = iterator.getEnd();
					addRangeInfo(segmentStart, segmentEnd, writableOffset, phpLanguage, currentLine, lineStartOffset, document, lists);

					segmentStart = segmentEnd;
					writableOffset = 0;
				}

				// Newline counting is clipped to lineStartOffset, so a first token that starts
				// earlier does not count newlines from lines before the range.
				int wsStart = Math.max(iterator.getStart(), lineStartOffset);
				int wsEnd = iterator.getEnd();
				CharSequence docCharSequence = document.getCharsSequence();
				if(checkValidRange(docCharSequence, iterator, wsStart, wsEnd))
				{
					final CharSequence wsText = docCharSequence.subSequence(wsStart, wsEnd);
					int newLines = StringUtil.countChars(wsText, '\n');
					for(int i = 0; i < newLines; i++)
					{
						// The break keeps currentLine inside the array when tokens hold more
						// newlines than lines remain.
						if(lists.length == currentLine + 1)
						{
							break;
						}
						currentLine++;
						lists[currentLine] = new SmartList<RangeInfo>();
					}
				}
				iterator.advance();
			}

			// An empty trailing segment is widened by one character: with endOffset 50 and
			// segmentStart 50 the marker covers 50..51. The segment is added, and the remaining
			// lines get empty lists, only when that end fits in the document.
			final int lastMarkerOffset = endOffset + (segmentStart == endOffset ? 1 : 0);
			if(lastMarkerOffset <= document.getTextLength())
			{
				// A trailing segment still inside code is PHP; otherwise its language is detected
				// at its start.
				addRangeInfo(segmentStart, lastMarkerOffset, writableOffset, withinCode ? phpLanguage : detectTemplateLanguageAt(
						fileViewProvider, segmentStart), currentLine, lineStartOffset, document, lists);
				for(int i = currentLine + 1; i < lists.length; i++)
				{
					lists[i] = new SmartList<RangeInfo>();
				}
			}
		}
		return new MyCommenterData(lists, startLine);
	}

	/**
	 * Returns true when start..end is a valid span of the text. Otherwise it logs the iterator
	 * state with the document text and returns false, so that token's newlines are not counted.
	 */
	private static boolean checkValidRange(@NotNull CharSequence charSequence, @NotNull HighlighterIterator iterator, int start, int end)
	{
		if(start <= end && end <= charSequence.length())
		{
			return true;
		}
		String message = "Invalid PHP commenter range: doc length = " +
				charSequence.length() +
				", start = " +
				start +
				", end = " +
				end +
				", iterator.tokenType = " +
				iterator.getTokenType() +
				", iterator.start = " +
				iterator.getStart() +
				", iterator.end = " +
				iterator.getEnd() +
				", iterator.text = " +
				charSequence.subSequence(iterator.getStart(), iterator.getEnd());

		LogMessageEx.error(LOG, message, charSequence.toString());
		return false;
	}

	/**
	 * Looks up the element at offset in the template data tree, stepping over a leading whitespace
	 * to the next sibling. Returns the template data language when nothing is found or the element
	 * is an outer-language (PHP) element, and otherwise that element's own language, which can be
	 * a language nested in the template data.
	 */
	private static Language detectTemplateLanguageAt(@NotNull TemplateLanguageFileViewProvider viewProvider, int offset)
	{
		Language rootLanguage = viewProvider.getTemplateDataLanguage();
		PsiElement currElement = viewProvider.findElementAt(offset, rootLanguage);
		if(currElement instanceof PsiWhiteSpace)
		{
			currElement = currElement.getNextSibling();
		}
		return currElement == null || currElement instanceof OuterLanguageElement ? rootLanguage : currElement.getLanguage();
	}

	/**
	 * Logs s followed by the text of the whole range being processed.
	 */
	private static void dumpErrorInfo(Document document, int lineStartOffset, int endOffset, String s)
	{
		final Logger logger = Logger.getInstance(PhpCommenter.class.getName());
		logger.error(s + document.getCharsSequence().subSequence(lineStartOffset, endOffset));
	}

	private static void addRangeInfo(int segmentStart, int segmentEnd, int writableOffset, Language templateLanguage, int currentLine, int lineStartOffset, Document document, List<RangeInfo>[] lists)
	{
		// The special case is a one-character segment starting at lineStartOffset on a position
		// that is itself a line end, as with an empty line.
		boolean specialCase = segmentStart == lineStartOffset &&
				segmentStart + 1 == segmentEnd &&
				document.getLineEndOffset(document.getLineNumber(segmentStart)) == segmentStart;

		// In the special case a marker reaching the document end is shortened by one: in a
		// 30-character document, 29..30 becomes 29..29.
		RangeMarker rangeMarker = document.createRangeMarker(segmentStart, specialCase && segmentEnd >= document.getTextLength() ? segmentEnd - 1 : segmentEnd, false);
		// Markers at the range start grow to the left, so text inserted exactly at their start,
		// such as a comment prefix, stays inside the segment.
		if(segmentStart == lineStartOffset || specialCase)
		{
			rangeMarker.setGreedyToLeft(true);
		}
		lists[currentLine].add(new RangeInfo(rangeMarker, templateLanguage, writableOffset));
	}

	/**
	 * Builds segments from the exact selection bounds rather than whole lines, so the first
	 * segment starts at selectionStart.
	 */
	@Override
	public MyCommenterData createBlockCommentingState(int selectionStart,
													  int selectionEnd,
													  @NotNull Document document,
													  @NotNull PsiFile file)
	{
		int startLine = document.getLineNumber(selectionStart);
		// endLine is the line of the last selected character: for selection 10..20 that is the
		// line of offset 19, and an empty selection uses its start line.
		int endLine = document.getLineNumber(selectionStart != selectionEnd ? selectionEnd - 1 : selectionStart);
		MyCommenterData data = buildCommenterData(startLine, endLine, document, file, selectionStart, selectionEnd);
		// Stored so fixSelectionEnd can tell an empty selection from a non-empty one.
		data.myBlockRangeStart = selectionStart;
		return data;
	}

	@Override
	public void commentLine(int line,
							final int offset,
							@NotNull final Document document,
							@NotNull MyCommenterData data)
	{

		// Visits the segments from offset to the line end in order and comments the part of each
		// that lies on this line. Each part starts where the previous segment ended, or at offset
		// for the first. The visit stops at the first segment reaching past the line end, and
		// lineEndOffset is re-read after each step because insertions move it.
		final int originalLineEndOffset = document.getLineEndOffset(line);
		data.processRangeInfos(document, offset, originalLineEndOffset, new Processor<RangeInfo>()
		{
			private RangeInfo prev;
			private int lineEndOffset = originalLineEndOffset;

			@Override
			public boolean process(RangeInfo r)
			{
				final int rEndOffset = r.getFirst().getEndOffset();
				int nearestEnd = Math.min(lineEndOffset, rEndOffset);
				lineCommentForPair(prev != null ? prev.getFirst().getEndOffset() : offset, nearestEnd, r, document, PhpLanguage.INSTANCE);
				prev = r;
				if(nearestEnd != rEndOffset)
				{
					return false;
				}
				lineEndOffset = document.getLineEndOffset(line);
				return true;
			}
		});
	}

	/**
	 * For PHP segments a "//" is inserted, shifted past the opening tag when startOffset is the
	 * segment start, and skipped when that shift passes endOffset. Other languages use their own
	 * commenter: a line prefix if it has one, else a block prefix and suffix, else nothing.
	 */
	private static void lineCommentForPair(int startOffset,
										   int endOffset,
										   RangeInfo rangePair,
										   Document document,
										   Language phpLanguage)
	{
		if(rangePair.second == phpLanguage)
		{
			startOffset = rangePair.correctToWritableOffset(startOffset);
			if(startOffset <= endOffset)
			{
				document.insertString(startOffset, "//");
			}
		}
		else
		{
			Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
			if(commenter.getLineCommentPrefix() != null)
			{
				document.insertString(startOffset, commenter.getLineCommentPrefix());
			}
			else if(commenter.getBlockCommentPrefix() != null && commenter.getBlockCommentSuffix() != null)
			{
				// The suffix goes in first so the insertion does not move startOffset.
				document.insertString(endOffset, commenter.getBlockCommentSuffix());
				document.insertString(startOffset, commenter.getBlockCommentPrefix());
			}
		}
	}

	@Override
	public void uncommentLine(final int line,
							  final int offset,
							  @NotNull final Document document,
							  @NotNull MyCommenterData data)
	{
		// When offset lies on another line, the scan starts at this line's start instead.
		int offset1 = document.getLineNumber(offset) == line ? offset : document.getLineStartOffset(line);
		final int offsetFinal = offset1;
		data.processRangeInfos(document, offset1, document.getLineEndOffset(line), new Processor<RangeInfo>()
		{
			@Override
			public boolean process(RangeInfo rangeInfo)
			{
				// The comment is expected at the later of the segment's writable offset and the
				// scan start, so a PHP segment is checked after its opening tag.
				int commentStart = Math.max(rangeInfo.getWritableOffset(), offsetFinal);
				Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangeInfo.second);

				int markerEndOffset = rangeInfo.getFirst().getEndOffset();
				int rangeEnd = Math.min(document.getLineEndOffset(line), markerEndOffset);

				String commentPrefix = commenter.getLineCommentPrefix();
				if(commentPrefix != null)
				{
					if(CharArrayUtil.regionMatches(document.getCharsSequence(), commentStart, commentPrefix))
					{
						document.deleteString(commentStart, commentStart + commentPrefix.length());
					}
				}
				else
				{
					// The suffix is removed before the prefix so commentStart stays valid.
					deleteBlockCommentSuffix(commenter, rangeEnd, document);
					deleteBlockCommentPrefix(commenter, commentStart, document);
				}

				// Visiting continues only while segments end within this line.
				return rangeEnd == markerEndOffset;
			}
		});
	}

	/**
	 * Deletes the suffix only when the text just before rangeEnd matches it exactly.
	 */
	private static void deleteBlockCommentSuffix(Commenter commenter, int rangeEnd, Document document)
	{
		String blockCommentSuffix = commenter.getBlockCommentSuffix();
		if(blockCommentSuffix != null)
		{
			if(CharArrayUtil.regionMatches(document.getCharsSequence(), rangeEnd - blockCommentSuffix.length(), blockCommentSuffix))
			{
				document.deleteString(rangeEnd - blockCommentSuffix.length(), rangeEnd);
			}
		}
	}

	/**
	 * Deletes the prefix only when the text at commentStart matches it exactly.
	 */
	private static void deleteBlockCommentPrefix(Commenter commenter, int commentStart, Document document)
	{
		String blockCommentPrefix = commenter.getBlockCommentPrefix();
		if(blockCommentPrefix != null)
		{
			if(CharArrayUtil.regionMatches(document.getCharsSequence(), commentStart, blockCommentPrefix))
			{
				document.deleteString(commentStart, commentStart + blockCommentPrefix.length());
			}
		}
	}

	@Override
	public boolean isLineCommented(int line,
								   int offset,
								   @NotNull Document document,
								   @NotNull MyCommenterData data)
	{
		// The line counts as commented when the segment holding offset has its comment prefix (the
		// line prefix, or the block prefix as fallback) at offset, moved past the opening tag when
		// offset is the segment start.
		RangeInfo rangePair = data.findFragmentDescriptorPair(line, offset);
		if(rangePair != null)
		{
			String commentPrefix = getCommentPrefix(rangePair);
			if(commentPrefix != null)
			{
				offset = rangePair.correctToWritableOffset(offset);
				if(CharArrayUtil.regionMatches(document.getCharsSequence(), offset, commentPrefix))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Nullable
	private static String getCommentPrefix(@NotNull RangeInfo rangePair)
	{
		final Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
		if(commenter != null)
		{
			String commentPrefix = commenter.getLineCommentPrefix();
			if(commentPrefix == null)
			{
				commentPrefix = commenter.getBlockCommentPrefix();
			}
			return commentPrefix;
		}
		return null;
	}

	@Override
	public String getCommentPrefix(int line,
								   @NotNull Document document,
								   @NotNull MyCommenterData data)
	{
		// Uses the segment containing the line start.
		int registeredLineOffset = document.getLineStartOffset(line);
		RangeInfo rangePair = data.findFragmentDescriptorPair(line, registeredLineOffset);
		if(rangePair != null)
		{
			return getCommentPrefix(rangePair);
		}
		return null;
	}

	/**
	 * PHP segments go one by one to processPhpBlock, and a false result stops the walk. Non-PHP
	 * segments are only recorded, and the first and last are passed once to processTemplateData
	 * after a complete walk that met at least one of them. Returns true only if every call
	 * returned true.
	 */
	private static boolean blockProcess(int selectionStart,
										int selectionEnd,
										@NotNull final Document document,
										@NotNull MyCommenterData data,
										final BlockRangeProcessor blockRangeProcessor)
	{

		final Ref<RangeInfo> firstTemplateRange = new Ref<RangeInfo>();
		final Ref<RangeInfo> lastTemplateRange = new Ref<RangeInfo>();
		boolean completed = data.processRangeInfos(document, selectionStart, selectionEnd, new Processor<RangeInfo>()
		{
			@Override
			public boolean process(RangeInfo r)
			{
				if(r.second != PhpLanguage.INSTANCE)
				{
					if(firstTemplateRange.get() == null)
					{
						firstTemplateRange.set(r);
					}
					lastTemplateRange.set(r);
				}
				else
				{
					return blockRangeProcessor.processPhpBlock(r, document.getCharsSequence());
				}
				return true;
			}
		});
		if(completed && firstTemplateRange.get() != null)
		{
			completed = blockRangeProcessor.processTemplateData(firstTemplateRange.get(), lastTemplateRange.get(),
																document.getCharsSequence());
		}
		return completed;
	}

	@Override
	public TextRange getBlockCommentRange(final int selectionStart,
										  final int selectionEnd,
										  @NotNull final Document document,
										  @NotNull MyCommenterData data)
	{
		// The selection is reported as block-commented only when every PHP segment and the
		// template span are each wrapped in block comment markers; otherwise null.
		boolean allRangesAreCommented = blockProcess(selectionStart, fixSelectionEnd(selectionEnd, data), document, data, new BlockRangeProcessor()
		{
			@Override
			public boolean processPhpBlock(RangeInfo rangeInfo, CharSequence chars)
			{
				int writableOffset = rangeInfo.getWritableOffset();
				// A PHP segment whose code starts after the selection end is not checked and
				// counts as commented.
				if(writableOffset > selectionEnd)
				{
					return true;
				}
				// The end excludes a trailing "?>" or newline, so the suffix is looked for just
				// before it.
				int writableEndOffset = rangeInfo.getWritableEndOffset(chars, true);
				// A segment with no code text, whose end falls before its writable start, counts
				// as commented.
				if(writableEndOffset < writableOffset)
				{
					return true;
				}
				return blockCommented(writableOffset, writableEndOffset, "/*", "*/", chars);
			}

			private boolean blockCommented(int offset, int endOffset, String prefix, String suffix, CharSequence chars)
			{
				return prefix != null &&
						suffix != null &&
						CharArrayUtil.regionMatches(chars, offset, prefix) &&
						CharArrayUtil.regionMatches(chars, endOffset - suffix.length(), suffix);
			}

			@Override
			public boolean processTemplateData(RangeInfo firstRange, RangeInfo lastRange, CharSequence chars)
			{
				// The whole template span is checked with the markers of the first segment's
				// language.
				final String blockCommentSuffix = getBlockCommentSuffix(firstRange);
				final String blockCommentPrefix = getBlockCommentPrefix(firstRange);

				return blockCommented(firstRange.getWritableOffset(), lastRange.getWritableEndOffset(chars, false), blockCommentPrefix,
									  blockCommentSuffix, chars);
			}
		});
		return allRangesAreCommented ? new TextRange(selectionStart, selectionEnd) : null;
	}

	@Override
	public String getBlockCommentPrefix(int selectionStart, @NotNull Document document, @NotNull MyCommenterData data)
	{
		RangeInfo rangePair = data.findFragmentDescriptorPair(document, selectionStart);
		return getBlockCommentPrefix(rangePair);
	}

	@Nullable
	private static String getBlockCommentPrefix(@Nullable RangeInfo rangePair)
	{
		if(rangePair != null)
		{
			final Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
			if(commenter != null)
			{
				return commenter.getBlockCommentPrefix();
			}
		}
		return null;
	}

	@Override
	public String getBlockCommentSuffix(int selectionEnd, @NotNull Document document, @NotNull MyCommenterData data)
	{
		RangeInfo rangePair = data.findFragmentDescriptorPair(document, fixSelectionEnd(selectionEnd, data));
		return getBlockCommentSuffix(rangePair);
	}

	/**
	 * Moves a non-empty selection's end back to its last selected character: 10..20 becomes 19,
	 * while an empty selection at 10 stays 10.
	 */
	private static int fixSelectionEnd(int selectionEnd, MyCommenterData data)
	{
		return data.myBlockRangeStart != selectionEnd ? selectionEnd - 1 : selectionEnd;
	}

	@Nullable
	private static String getBlockCommentSuffix(@Nullable RangeInfo rangePair)
	{
		if(rangePair != null)
		{
			final Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
			if(commenter != null)
			{
				return commenter.getBlockCommentSuffix();
			}
		}
		return null;
	}

	@Override
	public void uncommentBlockComment(int startOffset, int endOffset, final Document document, MyCommenterData data)
	{
		// Removes block markers around each PHP segment's code and around the template span, each
		// only where the marker text is present.
		blockProcess(startOffset, fixSelectionEnd(endOffset, data), document, data, new BlockRangeProcessor()
		{
			private void uncomment(RangeInfo r, int writableStart, int writableEnd, Document document)
			{
				Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(r.getSecond());

				// The suffix is removed before the prefix so writableStart stays valid.
				deleteBlockCommentSuffix(commenter, writableEnd, document);
				deleteBlockCommentPrefix(commenter, writableStart, document);
			}

			@Override
			public boolean processPhpBlock(RangeInfo rangeInfo, CharSequence chars)
			{
				uncomment(rangeInfo, rangeInfo.getWritableOffset(), rangeInfo.getWritableEndOffset(chars, true), document);
				return true;
			}

			@Override
			public boolean processTemplateData(RangeInfo firstRange, RangeInfo lastRange, CharSequence chars)
			{
				uncomment(firstRange, firstRange.getWritableOffset(), lastRange.getWritableEndOffset(chars, false), document);
				return true;
			}
		});
	}

	@Override
	@NotNull
	public TextRange insertBlockComment(final int startOffset, final int endOffset, final Document document, MyCommenterData data)
	{
		// The marker grows on both sides, so markers inserted at the selection edges fall inside
		// the returned range.
		final RangeMarker rangeMarker = document.createRangeMarker(startOffset, endOffset);
		rangeMarker.setGreedyToRight(true);
		rangeMarker.setGreedyToLeft(true);
		blockProcess(startOffset, fixSelectionEnd(endOffset, data), document, data, new BlockRangeProcessor()
		{
			@Override
			public boolean processPhpBlock(RangeInfo rangeInfo, CharSequence chars)
			{
				int writableOffset = rangeInfo.getWritableOffset();

				int writableEndOffset = Math.max(writableOffset, rangeInfo.getWritableEndOffset(chars, true));

				// PHP segments whose code starts at or after the selection end are left alone.
				if(writableOffset >= rangeMarker.getEndOffset())
				{
					return true;
				}

				// The suffix is inserted first so writableOffset is not moved.
				document.insertString(writableEndOffset, "*/");
				document.insertString(writableOffset, "/*");
				return true;
			}

			@Override
			public boolean processTemplateData(RangeInfo firstRange, RangeInfo lastRange, CharSequence chars)
			{
				// The template span is wrapped with the markers of the first segment's language,
				// and nothing is inserted if that language lacks either marker.
				final String commentPrefix = getBlockCommentPrefix(firstRange);
				final String commentSuffix = getBlockCommentSuffix(firstRange);
				if(commentPrefix != null && commentSuffix != null)
				{
					document.insertString(lastRange.getWritableEndOffset(chars, false), commentSuffix);
					document.insertString(firstRange.first.getStartOffset(), commentPrefix);
				}
				return true;
			}
		});
		// The marker now covers the selection plus the inserted markers.
		final TextRange range = TextRange.create(rangeMarker);
		return range;
	}

	/**
	 * Per-line segment lists built by buildCommenterData and shared by all later commenting calls.
	 */
	static class MyCommenterData extends CommenterDataHolder
	{
		/**
		 * Entry i holds the segments that ended on line myLineIndexOffset + i, in document order;
		 * a line may have none.
		 */
		final List<RangeInfo>[] myLists;

		final int myLineIndexOffset;

		/**
		 * Set only for block commenting, and read by fixSelectionEnd.
		 */
		int myBlockRangeStart;

		MyCommenterData(List<RangeInfo>[] lists, int lineIndexOffset)
		{
			myLists = lists;
			myLineIndexOffset = lineIndexOffset;
		}

		private RangeInfo findFragmentDescriptorPair(Document document, int offset)
		{
			return findFragmentDescriptorPair(document.getLineNumber(offset), offset);
		}

		@Nullable
		private RangeInfo findFragmentDescriptorPair(int line, int lineStart)
		{
			Pair<RangeInfo, Integer> infoIntegerPair = findFragmentDescriptorAndLineIndex(line, lineStart);
			return infoIntegerPair != null ? infoIntegerPair.first : null;
		}

		/**
		 * Finds the segment containing lineStart and the index of the line list it was found in;
		 * null when line is outside the stored lines or nothing matches. It tries this line's
		 * list, then the last segment of the nearest earlier non-empty line. Then it tries all of
		 * the next non-empty line, then the first segment of the non-empty line after that.
		 */
		@Nullable
		private Pair<RangeInfo, Integer> findFragmentDescriptorAndLineIndex(int line, int lineStart)
		{
			int lineIndex = line - myLineIndexOffset;
			if(lineIndex >= 0 && lineIndex < myLists.length)
			{
				RangeInfo rangePair = null;
				final int originalLineIndex = lineIndex;
				rangePair = findInLine(lineStart, lineIndex);
				if(rangePair == null)
				{
					if(lineIndex > 0)
					{
						lineIndex--;
						while(lineIndex >= 0 && myLists[lineIndex].size() == 0)
						{
							--lineIndex;
						}
					}
					if(lineIndex >= 0 && myLists[lineIndex].size() > 0)
					{
						final RangeInfo pair = myLists[lineIndex].get(myLists[lineIndex].size() - 1);
						if(containsInRange(lineStart, pair))
						{
							rangePair = pair;
						}
					}
				}
				if(rangePair == null)
				{
					// lineIndex may have been moved back above, so the forward search restarts
					// from the original line.
					lineIndex = skipEmptiesForward(originalLineIndex);
					if(lineIndex < myLists.length)
					{
						rangePair = findInLine(lineStart, lineIndex);
						if(rangePair == null)
						{
							lineIndex = skipEmptiesForward(lineIndex);
							if(lineIndex < myLists.length && myLists[lineIndex].size() > 0)
							{
								final RangeInfo pair = myLists[lineIndex].get(0);
								if(containsInRange(lineStart, pair))
								{
									rangePair = pair;
								}
							}
						}
					}
				}

				// The returned index is the list where the segment was found, which buildRanges
				// uses as its starting point.
				return rangePair != null ? new Pair<RangeInfo, Integer>(rangePair, lineIndex) : null;
			}
			return null;
		}

		private int skipEmptiesForward(int originalLineIndex)
		{
			int lineIndex;
			lineIndex = originalLineIndex + 1;
			while(lineIndex < myLists.length && myLists[lineIndex].size() == 0)
			{
				++lineIndex;
			}
			return lineIndex;
		}

		private RangeInfo findInLine(int lineStart, int lineIndex)
		{
			RangeInfo rangePair = null;
			for(RangeInfo pair : myLists[lineIndex])
			{
				if(containsInRange(lineStart, pair))
				{
					rangePair = pair;
					break;
				}
			}
			return rangePair;
		}

		/**
		 * Half-open test: offset 20 is inside 10..20 only if it is below 20.
		 */
		private static boolean containsInRange(int lineStart, Pair<RangeMarker, Language> pair)
		{
			return lineStart >= pair.first.getStartOffset() && lineStart < pair.first.getEndOffset();
		}

		/**
		 * Collects the segments from the one containing startOffset to the one containing
		 * endOffset - 1, or just the start segment for an empty range. It steps through the line
		 * lists in order and skips empty lines. The set keeps document order; an empty list is
		 * returned when either end is not found.
		 */
		private Collection<RangeInfo> buildRanges(Document document, int startOffset, int endOffset)
		{
			final int line = document.getLineNumber(startOffset);
			final Pair<RangeInfo, Integer> startPosition = findFragmentDescriptorAndLineIndex(line, startOffset);
			if(startPosition != null)
			{
				final int endLine = document.getLineNumber(endOffset > 0 ? endOffset - 1 : 0);
				Pair<RangeInfo, Integer> endPosition =
						startOffset < endOffset ? findFragmentDescriptorAndLineIndex(endLine, endOffset - 1) : startPosition;
				if(endPosition != null)
				{
					LinkedHashSet<RangeInfo> rangeInfos = new LinkedHashSet<RangeInfo>();
					RangeInfo rangeInfo = startPosition.first;
					int atLine = startPosition.second;
					int atPosition;
					atPosition = myLists[atLine].indexOf(rangeInfo);
					while(true)
					{
						rangeInfos.add(rangeInfo);
						if(rangeInfo == endPosition.first)
						{
							break;
						}
						atPosition++;
						if(atPosition == myLists[atLine].size())
						{
							atPosition = 0;
							atLine++;
							// The walk expects to reach the end segment before passing the last
							// list.
							while(myLists[atLine].size() == 0)
							{
								atLine++;
							}
						}
						rangeInfo = myLists[atLine].get(atPosition);
					}
					return rangeInfos;
				}
			}
			return Collections.emptyList();
		}

		/**
		 * Returns false as soon as the processor does, and true after visiting every segment.
		 */
		public boolean processRangeInfos(Document document, int lineStartOffset, int lineEndOffset, Processor<RangeInfo> processor)
		{
			return ContainerUtil.process(buildRanges(document, lineStartOffset, lineEndOffset), processor);
		}
	}


	/**
	 * RangeMarker covers a segment of the document
	 * Pair.second is applicable Language
	 * myActualCodeOffset is document offset shift to ignore `<?` or `<?=` in range
	 *
	 * @see #getWritableOffset
	 */
	static class RangeInfo extends Pair<RangeMarker, Language>
	{
		private int myActualCodeOffset;

		public RangeInfo(RangeMarker first, Language second, int actualCodeOffset)
		{
			super(first, second);
			// The marker grows to the right, so text inserted at its end, such as a block comment
			// suffix, stays inside the segment.
			first.setGreedyToRight(true);
			myActualCodeOffset = actualCodeOffset;
		}

		public int getWritableOffset()
		{
			// Where code text begins: the segment start plus the opening-tag offset, which is 0
			// for template segments.
			return first.getStartOffset() + myActualCodeOffset;
		}

		public int correctToWritableOffset(int startOffset)
		{
			// Only a position at the segment start can fall on the opening tag; later positions
			// are returned as they are.
			if(startOffset == first.getStartOffset())
			{
				startOffset += myActualCodeOffset;
			}
			return startOffset;
		}

		/**
		 * For code segments the end is moved before a trailing "?>" or, failing that, before a
		 * trailing newline: a segment ending at 20 with "?>" at 18..20 gives 18. Template segments
		 * use the marker end.
		 */
		public int getWritableEndOffset(CharSequence chars, boolean incode)
		{
			int offset = first.getEndOffset();
			if(incode)
			{
				if(CharArrayUtil.regionMatches(chars, offset - "?>".length(), "?>"))
				{
					offset -= "?>".length();
				}
				else if(offset > 0 && chars.charAt(offset - 1) == '\n')
				{
					offset--;
				}
			}
			return offset;
		}
	}

	/**
	 * Callbacks for blockProcess: processPhpBlock runs for each PHP segment and stops the walk by
	 * returning false, and processTemplateData runs once with the first and last template
	 * segments.
	 */
	interface BlockRangeProcessor
	{
		boolean processPhpBlock(RangeInfo rangeInfo, CharSequence chars);

		boolean processTemplateData(RangeInfo firstRange, RangeInfo lastRange, CharSequence chars);
	}
}
