/*
 * Comments and uncomments lines and blocks in PHP files that mix PHP with a template language,
 * giving each region the comment markers of its own language. A state object is built first, by
 * createLineCommentingState or createBlockCommentingState. It walks highlighter tokens over the
 * affected lines, cuts the text at PHP opening and closing tags into range markers tagged with PHP
 * or the template language, and files them per line. The line and block operations then fetch
 * ranges through MyCommenterData and insert or delete markers in the document, while the range
 * markers follow those edits. Block operations go through blockProcess, which hands each PHP range
 * to a BlockRangeProcessor separately and treats all template ranges as one span.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.generation.CommenterDataHolder;
import com.intellij.codeInsight.generation.SelfManagingCommenter;
import com.intellij.idea.LoggerFactory;
import com.intellij.lang.Commenter;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageCommenters;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.editor.impl.EditorHighlighterCache;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * As a SelfManagingCommenter, each per-line and block call receives the MyCommenterData produced
 * by the matching create method, so range lookups never re-scan the file.
 */
public class PhpCommenter implements Commenter, SelfManagingCommenter<PhpCommenter.MyCommenterData>
{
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
	 * Null here and below means no special markers are offered for block comments that already
	 * contain comments.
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
	public MyCommenterData createLineCommentingState(int startLine, int endLine, @NotNull Document document, @NotNull PsiFile file)
	{
		final int startLineStart = document.getLineStartOffset(startLine);
		// One is added to include the line's newline, clamped to the text length; if the last line
		// ends at 20 in a 20-character document, min(21, 20) keeps the end at 20.
		int endLineIncludeEOL = Math.min(document.getLineEndOffset(endLine) + 1, document.getTextLength());

		return buildCommenterData(startLine, endLine, document, file, startLineStart, endLineIncludeEOL);
	}

	private static MyCommenterData buildCommenterData(int startLine,
			int endLine,
			Document document,
			PsiFile file,
			int startOffset,
			int endOffset)
	{
		// A cached highlighter is reused when available; otherwise a new one is created and given
		// the whole document text, because the iterator must start at an arbitrary offset.
		EditorHighlighter editorHighlighter = EditorHighlighterCache.getEditorHighlighterForCachesBuilding(document);
		if(editorHighlighter == null)
		{
			editorHighlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(file.getProject(), file.getVirtualFile());
			editorHighlighter.setText(document.getCharsSequence());
		}

		HighlighterIterator iterator = editorHighlighter.createIterator(startOffset);

		// One list per line from startLine to endLine; index 0 is startLine, and MyCommenterData
		// subtracts startLine to map a document line to a list.
		List<RangeInfo>[] lists = (List<RangeInfo>[]) new List[endLine - startLine + 1];

		FileViewProvider fileViewProvider = file.getViewProvider();

		// The view provider is cast to a template-language provider to learn the language outside
		// PHP tags; the base-language PSI file then supplies the PHP language.
		Language TEMPLATE_LANGUAGE = ((TemplateLanguageFileViewProvider) fileViewProvider).getTemplateDataLanguage();
		file = fileViewProvider.getPsi(fileViewProvider.getBaseLanguage());
		Language PHP_LANGUAGE = file.getLanguage();

		PsiElement phpCodeCandidate = fileViewProvider.findElementAt(startOffset, PHP_LANGUAGE);

		// we might be on line after template language end tag e.g. "?>" + '\n'
		if(phpCodeCandidate == null && startOffset > 0)
		{
			phpCodeCandidate = fileViewProvider.findElementAt(startOffset - 1, PHP_LANGUAGE);
		}

		// The walk starts in code only when the element at the start belongs to PHP rather than
		// sitting under an HTML element.
		boolean inCode = (phpCodeCandidate != null) && (phpCodeCandidate.getParent().getNode().getElementType() != PhpElementTypes.HTML);

		if(phpCodeCandidate != null)
		{
			IElementType elType = phpCodeCandidate.getNode().getElementType();
			// When the start sits on an opening tag the walk begins outside code, because the loop
			// will meet that tag and switch into code itself.
			if(elType == PhpTokenTypes.PHP_OPENING_TAG || elType == PhpTokenTypes.PHP_ECHO_OPENING_TAG)
			{
				inCode = false;
			}
		}

		int prevRangeEnd = startOffset;
		int firstRangeWritableStart = 0;
		int index = 0;
		lists[index] = new SmartList<RangeInfo>();

		// For whitespace directly after a bare "<?php" tag, the iterator is stepped back one token
		// so the loop processes the tag and starts the PHP range there.
		if(phpCodeCandidate != null && phpCodeCandidate instanceof PsiWhiteSpace)
		{
			PsiElement prev = phpCodeCandidate.getPrevSibling();
			if(prev != null)
			{
				IElementType prevElementType = prev.getNode().getElementType();
				if(prevElementType == PhpTokenTypes.PHP_OPENING_TAG && "<?php".equals(prev.getText()))
				{
					inCode = false;
					iterator.retreat();
				}
			}
		}

		// Tokens ending up to one character past endOffset are still read, so a tag directly at
		// the range end is still seen.
		while(!iterator.atEnd() && iterator.getEnd() <= endOffset + 1)
		{
			IElementType tokenType = iterator.getTokenType();

			// An opening tag closes the template range that ran from the previous boundary up to
			// the tag, and starts a PHP range at the tag.
			if(tokenType == PhpTokenTypes.PHP_OPENING_TAG || tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG)
			{
				// Two opening tags with no closing tag between them are logged with the affected
				// text; the assert only stops execution when assertions are enabled.
				if(inCode)
				{
					dumpErrorInfo(document, startOffset, endOffset, startOffset + ":");
					assert false;
				}

				inCode = true;

				int rangeEnd = iterator.getStart();
				// Guards the case where the tag begins before the previous boundary: with
				// startOffset 10 and a tag at 4, the template range is 4..4 and the PHP range then
				// starts at 4.
				int writableRangeStart = Math.min(prevRangeEnd, rangeEnd);

				addRangeInfo(writableRangeStart, rangeEnd, firstRangeWritableStart, TEMPLATE_LANGUAGE, index, startOffset, document, lists);

				prevRangeEnd = rangeEnd;

				// The tag length becomes the PHP range's writable offset, so inserted markers land
				// after the tag; a 5-character tag yields 6, skipping one following space, while a
				// bare "<?" stays 2.
				firstRangeWritableStart = iterator.getEnd() - iterator.getStart();

				if(tokenType == PhpTokenTypes.PHP_ECHO_OPENING_TAG)
				{
					firstRangeWritableStart--; // drop '='
				}
				else if(tokenType == PhpTokenTypes.PHP_OPENING_TAG)
				{
					if(firstRangeWritableStart > "<?".length())
					{
						firstRangeWritableStart++; // drop ' '
					}
				}
			}
			else if(tokenType == PhpTokenTypes.PHP_CLOSING_TAG)
			{
				if(!inCode)
				{
					dumpErrorInfo(document, startOffset, endOffset, startOffset + ":");
					assert false;
				}

				// A closing tag ends the PHP range, including the "?>" itself; the next template
				// range has no tag to skip.
				inCode = false;

				int rangeEnd = iterator.getEnd();
				addRangeInfo(prevRangeEnd, rangeEnd, firstRangeWritableStart, PHP_LANGUAGE, index, startOffset, document, lists);
				prevRangeEnd = rangeEnd;

				firstRangeWritableStart = 0;
			}

			// Each newline inside the token moves to the next line's list, capped at the last
			// list. Because ranges are added before this count, each range is filed under the line
			// holding its end.
			int newLines = StringUtil.countChars(document.getCharsSequence().subSequence(iterator.getStart(), iterator.getEnd()), '\n');

			for(int i = 0; i < newLines && lists.length != index + 1; i++)
			{
				index++;
				lists[index] = new SmartList<RangeInfo>();
			}

			iterator.advance();
		}

		// When the last boundary equals endOffset the final range is widened by one; a boundary at
		// 40 gives the range 40..41, provided 41 does not exceed the text length.
		int finalOffset = endOffset + (prevRangeEnd == endOffset ? 1 : 0);

		if(finalOffset <= document.getTextLength())
		{
			addRangeInfo(prevRangeEnd, finalOffset, firstRangeWritableStart, inCode ? PHP_LANGUAGE : TEMPLATE_LANGUAGE, index, startOffset, document, lists);

			// Lines after the last one reached get empty lists, so later scans can call size() on
			// every entry.
			for(int i = index + 1; i < lists.length; i++)
			{
				lists[i] = new SmartList<RangeInfo>();
			}
		}

		return new MyCommenterData(lists, startLine);
	}

	private static void dumpErrorInfo(Document document, int startOffset, int endOffset, String header)
	{
		LoggerFactory.getInstance().getLoggerInstance(PhpCommenter.class.getName())
				.error(header + document.getCharsSequence().subSequence(startOffset, endOffset));
	}

	private static void addRangeInfo(int writableRangeStart,
			int rangeEnd,
			int firstRangeWritableStart,
			Language language,
			int index,
			int startOffset,
			Document document,
			List<RangeInfo>[] lists)
	{
		// Marks a one-character range that starts at startOffset on an empty line; with
		// startOffset 30 being a line end, the range 30..31 qualifies.
		boolean preserveLastChar = writableRangeStart == startOffset && writableRangeStart + 1 == rangeEnd
				&& document.getLineEndOffset(document.getLineNumber(writableRangeStart)) == writableRangeStart;

		// If such a range reaches the document end it is shortened by one, so a 31-character
		// document turns 30..31 into 30..30.
		RangeMarker rangeMarker = document.createRangeMarker(writableRangeStart, (preserveLastChar && rangeEnd >= document.getTextLength()) ? rangeEnd - 1 : rangeEnd, false);

		// Left-greedy markers absorb a prefix inserted at their start instead of leaving it before
		// the range.
		if(writableRangeStart == startOffset || preserveLastChar)
		{
			rangeMarker.setGreedyToLeft(true);
		}

		lists[index].add(new RangeInfo(rangeMarker, language, firstRangeWritableStart));
	}

	@Override
	public MyCommenterData createBlockCommentingState(int selectionStart, int selectionEnd, @NotNull Document document, @NotNull PsiFile file)
	{
		int startLine = document.getLineNumber(selectionStart);
		// The end offset is exclusive, so a selection ending exactly at a line start does not pull
		// in that line; an empty selection uses its start line.
		int endLine = document.getLineNumber(selectionStart != selectionEnd ? selectionEnd - 1 : selectionStart);

		MyCommenterData data = buildCommenterData(startLine, endLine, document, file, selectionStart, selectionEnd);
		// Kept so the selection-end adjustment can tell an empty selection from a non-empty one.
		data.myBlockRangeStart = selectionStart;
		return data;
	}

	@Override
	public void commentLine(final int line, final int offset, @NotNull final Document document, @NotNull MyCommenterData data)
	{
		final int originalLineEndOffset = document.getLineEndOffset(line);

		// Each range on the line gets its own prefix. The first starts at offset and later ones at
		// the previous range's end, and each ends at the nearer of line end and range end. After
		// every insertion the line end is re-read because the insert shifts it. The walk stops
		// once a range extends past the line.
		data.processRangeInfos(document, offset, originalLineEndOffset, new Processor<RangeInfo>()
		{
			private RangeInfo prev;
			private int lineEndOffset = originalLineEndOffset;

			@Override
			public boolean process(RangeInfo rangeInfo)
			{
				int rEndOffset = rangeInfo.getFirst().getEndOffset();
				int nearestEnd = Math.min(lineEndOffset, rEndOffset);

				lineCommentForPair(prev != null ? prev.getFirst().getEndOffset() : offset, nearestEnd, rangeInfo, document, PhpLanguage.INSTANCE);

				prev = rangeInfo;

				if(nearestEnd != rEndOffset)
				{
					return false;
				}
				lineEndOffset = document.getLineEndOffset(line);
				return true;
			}
		});
	}

	private static void lineCommentForPair(int startOffset, int endOffset, RangeInfo rangePair, Document document, Language PHP_LANGUAGE)
	{
		// In a PHP range the start is moved past the opening tag only when it is the range start;
		// if that passes the end, as on a line holding only the tag, nothing is inserted.
		if(rangePair.second == PHP_LANGUAGE)
		{
			startOffset = rangePair.correctToWritableOffset(startOffset);
			if(startOffset <= endOffset)
			{
				document.insertString(startOffset, "//");
			}
		}
		else
		{
			// Other languages use their line prefix, or else a block pair; the suffix is inserted
			// first so adding the prefix cannot shift where the suffix goes.
			final Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);

			if(commenter.getLineCommentPrefix() != null)
			{
				document.insertString(startOffset, commenter.getLineCommentPrefix());
			}
			else if(commenter.getBlockCommentPrefix() != null && commenter.getBlockCommentSuffix() != null)
			{
				document.insertString(endOffset, commenter.getBlockCommentSuffix());
				document.insertString(startOffset, commenter.getBlockCommentPrefix());
			}
		}
	}

	@Override
	public void uncommentLine(final int line, int offset, @NotNull final Document document, @NotNull MyCommenterData data)
	{
		// An offset outside the given line is replaced by the line start.
		if(document.getLineNumber(offset) != line)
		{
			offset = document.getLineStartOffset(line);
		}

		final int offsetFinal = offset;
		data.processRangeInfos(document, offsetFinal, document.getLineEndOffset(line), new Processor<RangeInfo>()
		{
			@Override
			public boolean process(RangeInfo rangeInfo)
			{
				// Deletion starts at the later of the range's writable offset and the line offset,
				// so an opening tag is never touched.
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
					// The suffix is deleted before the prefix so the prefix deletion does not move
					// the suffix position.
					deleteBlockCommentSuffix(commenter, rangeEnd, document);
					deleteBlockCommentPrefix(commenter, commentStart, document);
				}

				// Later ranges are visited only while the current range ends within the line.
				return rangeEnd == markerEndOffset;
			}
		});
	}

	private static void deleteBlockCommentSuffix(Commenter commenter, int rangeEnd, Document document)
	{
		String blockCommentSuffix = commenter.getBlockCommentSuffix();
		// The suffix must end exactly at rangeEnd; otherwise nothing is removed.
		if(blockCommentSuffix != null && CharArrayUtil.regionMatches(document.getCharsSequence(), rangeEnd - blockCommentSuffix.length(), blockCommentSuffix))
		{
			document.deleteString(rangeEnd - blockCommentSuffix.length(), rangeEnd);
		}
	}

	private static void deleteBlockCommentPrefix(Commenter commenter, int commentStart, Document document)
	{
		String blockCommentPrefix = commenter.getBlockCommentPrefix();
		if(blockCommentPrefix != null && CharArrayUtil.regionMatches(document.getCharsSequence(), commentStart, blockCommentPrefix))
		{
			document.deleteString(commentStart, commentStart + blockCommentPrefix.length());
		}
	}

	@Override
	public boolean isLineCommented(final int line, int offset, @NotNull Document document, @NotNull MyCommenterData data)
	{
		// Finds the range at offset, moves the offset past an opening tag when it is the range
		// start, and checks for the line prefix, or the block prefix when no line prefix exists.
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
		Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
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
	public String getCommentPrefix(int line, @NotNull Document document, @NotNull MyCommenterData data)
	{
		RangeInfo rangePair = data.findFragmentDescriptorPair(line, document.getLineStartOffset(line));
		return rangePair != null ? getCommentPrefix(rangePair) : null;
	}

	private static boolean blockProcess(int startOffset, int endOffset, @NotNull final Document document, @NotNull MyCommenterData data, final BlockRangeProcessor blockRangeProcessor)
	{
		// Only the first and last template ranges are kept, so all template text is handled as one
		// span.
		final Ref<RangeInfo> firstTemplateRange = new Ref<RangeInfo>();
		final Ref<RangeInfo> lastTemplateRange = new Ref<RangeInfo>();

		// PHP ranges go to processPhpBlock one by one and the walk stops at the first false; the
		// template span is processed only if every PHP range succeeded.
		boolean allProcessed = data.processRangeInfos(document, startOffset, endOffset, new Processor<RangeInfo>()
		{
			@Override
			public boolean process(RangeInfo rangeInfo)
			{
				if(rangeInfo.second == PhpLanguage.INSTANCE)
				{
					return blockRangeProcessor.processPhpBlock(rangeInfo, document.getCharsSequence());
				}
				else
				{
					if(firstTemplateRange.get() == null)
					{
						firstTemplateRange.set(rangeInfo);
					}

					lastTemplateRange.set(rangeInfo);
					return true;
				}
			}
		});

		if(allProcessed && firstTemplateRange.get() != null)
		{
			allProcessed = blockRangeProcessor.processTemplateData(firstTemplateRange.get(), lastTemplateRange.get(), document.getCharsSequence());
		}

		return allProcessed;
	}

	@Override
	public TextRange getBlockCommentRange(int selectionStart, final int selectionEnd, @NotNull final Document document, @NotNull MyCommenterData data)
	{
		// The selection end is made inclusive before lookup, so the range at the last selected
		// character is found.
		boolean allRangesAreCommented = blockProcess(selectionStart, fixSelectionEnd(selectionEnd, data), document, data, new BlockRangeProcessor()
		{
			@Override
			public boolean processPhpBlock(RangeInfo rangeInfo, CharSequence seq)
			{
				int writableOffset = rangeInfo.getWritableOffset();
				if(writableOffset > selectionEnd)
				{
					return true; // spaces in template where ? > -- selection part
				}
				int writableEndOffset = rangeInfo.getWritableEndOffset(seq, true);
				if(writableEndOffset < writableOffset)
				{
					return true; // spaces in template where <? --> selection part
				}
				return blockCommented(writableOffset, writableEndOffset, "/*", "*/", seq);
			}

			private boolean blockCommented(int offset, int endOffset, String prefix, String suffix, CharSequence seq)
			{
				return prefix != null && suffix != null &&
						CharArrayUtil.regionMatches(seq, offset, prefix) &&
						CharArrayUtil.regionMatches(seq, endOffset - suffix.length(), suffix);
			}

			@Override
			public boolean processTemplateData(RangeInfo firstRange, RangeInfo lastRange, CharSequence seq)
			{
				String suffix = getBlockCommentSuffix(firstRange);
				String prefix = getBlockCommentPrefix(firstRange);

				// The template span is checked with the first range's markers, from the first
				// range's writable offset to the last range's end; missing markers count as not
				// commented.
				return blockCommented(firstRange.getWritableOffset(), lastRange.getWritableEndOffset(seq, false), prefix, suffix, seq);
			}
		});
		// Null tells the caller the selection is not fully block-commented.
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
			Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
			if(commenter != null)
			{
				return commenter.getBlockCommentPrefix();
			}
		}

		return null;
	}

	@Override
	public String getBlockCommentSuffix(final int selectionEnd, @NotNull Document document, @NotNull MyCommenterData data)
	{
		RangeInfo rangePair = data.findFragmentDescriptorPair(document, fixSelectionEnd(selectionEnd, data));

		return getBlockCommentSuffix(rangePair);
	}

	private static int fixSelectionEnd(int selectionEnd, MyCommenterData data)
	{
		// A non-empty selection ends one before its exclusive end, so 5..12 gives 11, while an
		// empty selection 5..5 keeps 5; myBlockRangeStart is set by createBlockCommentingState.
		return data.myBlockRangeStart != selectionEnd ? selectionEnd - 1 : selectionEnd;
	}

	@Nullable
	private static String getBlockCommentSuffix(@Nullable RangeInfo rangePair)
	{
		if(rangePair != null)
		{
			Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangePair.second);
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
		BlockRangeProcessor blockRangeProcessor = new BlockRangeProcessor()
		{
			private void uncomment(RangeInfo rangeInfo, int writableStart, int writableEnd, Document document)
			{
				Commenter commenter = LanguageCommenters.INSTANCE.forLanguage(rangeInfo.getSecond());

				// Suffix before prefix, so the prefix deletion leaves the suffix offset valid.
				deleteBlockCommentSuffix(commenter, writableEnd, document);
				deleteBlockCommentPrefix(commenter, writableStart, document);
			}

			@Override
			public boolean processPhpBlock(RangeInfo rangeInfo, CharSequence seq)
			{
				uncomment(rangeInfo, rangeInfo.getWritableOffset(), rangeInfo.getWritableEndOffset(seq, true), document);
				return true;
			}

			@Override
			public boolean processTemplateData(RangeInfo firstRange, RangeInfo lastRange, CharSequence seq)
			{
				uncomment(firstRange, firstRange.getWritableOffset(), lastRange.getWritableEndOffset(seq, false), document);
				return true;
			}
		};

		blockProcess(startOffset, endOffset, document, data, blockRangeProcessor);
	}

	@Override
	@NotNull
	public TextRange insertBlockComment(final int startOffset, final int endOffset, final Document document, MyCommenterData data)
	{
		final RangeMarker rangeMarker = document.createRangeMarker(startOffset, endOffset);

		// Greedy on both sides so the prefix inserted at startOffset and the suffix at endOffset
		// fall inside the returned range.
		rangeMarker.setGreedyToRight(true);
		rangeMarker.setGreedyToLeft(true);

		blockProcess(startOffset, fixSelectionEnd(endOffset, data), document, data, new BlockRangeProcessor()
		{
			@Override
			public boolean processPhpBlock(RangeInfo rangeInfo, CharSequence seq)
			{
				int writableOffset = rangeInfo.getWritableOffset();
				// Keeps the suffix position from falling before the prefix position when a range
				// has no text after its opening tag.
				int writableEndOffset = Math.max(writableOffset, rangeInfo.getWritableEndOffset(seq, true));

				// A PHP range starting at or after the selection end is left alone.
				if(writableOffset >= endOffset)
				{
					return true;
				}

				// Suffix first, then prefix, so inserting the prefix does not shift the suffix
				// position.
				document.insertString(writableEndOffset, "*/");
				document.insertString(writableOffset, "/*");
				return true;
			}

			@Override
			public boolean processTemplateData(RangeInfo firstRange, RangeInfo lastRange, CharSequence seq)
			{
				String prefix = getBlockCommentPrefix(firstRange);
				String suffix = getBlockCommentSuffix(firstRange);

				if(prefix != null && suffix != null)
				{
					// The template prefix goes at the first range's marker start, and the suffix
					// at the last range's end.
					document.insertString(lastRange.getWritableEndOffset(seq, false), suffix);
					document.insertString(firstRange.getFirst().getStartOffset(), prefix);
				}
				return true;
			}
		});

		TextRange range = TextRange.create(rangeMarker);
		if(range == null)
		{
			throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/PhpCommenter.insertBlockComment must not return null");
		}
		return range;
	}

	/**
	 * Pairs a range marker with its language and the count of leading characters taken by an
	 * opening tag. Markers are right-greedy, so a suffix inserted at their end stays inside.
	 */
	static class RangeInfo extends Pair<RangeMarker, Language>
	{
		private int myActualCodeOffset;

		public RangeInfo(RangeMarker first, Language second, int actualCodeOffset)
		{
			super(first, second);

			first.setGreedyToRight(true);
			myActualCodeOffset = actualCodeOffset;
		}

		public int getWritableOffset()
		{
			return getFirst().getStartOffset() + myActualCodeOffset;
		}

		/**
		 * Only an offset equal to the range start is moved past the opening tag; offsets inside
		 * the range are returned unchanged.
		 */
		public int correctToWritableOffset(int offset)
		{
			if(offset == getFirst().getStartOffset())
			{
				offset += myActualCodeOffset;
			}
			return offset;
		}

		/**
		 * In code the end is moved before a trailing "?>" or, failing that, before one newline; a
		 * PHP range ending "$x;?>" at 50 gives 48.
		 */
		public int getWritableEndOffset(CharSequence chars, boolean incode)
		{
			int offset = getFirst().getEndOffset();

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
	 * Holds the per-line range lists, the first line's number for index mapping, and the block
	 * selection start.
	 */
	static class MyCommenterData extends CommenterDataHolder
	{
		final List<RangeInfo>[] myLists;
		final int myLineIndexOffset;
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
		 * Looks in the line's own list first. Next it checks the last range of the nearest earlier
		 * non-empty line, then any range of the next non-empty line, and finally the first range
		 * of the non-empty line after that. The line index found is returned with the range for
		 * later walks.
		 */
		@Nullable
		private Pair<RangeInfo, Integer> findFragmentDescriptorAndLineIndex(int line, int lineStart)
		{
			int lineIndex = line - myLineIndexOffset;
			int originalLineIndex = lineIndex;
			RangeInfo rangePair = findInLine(lineStart, lineIndex);

			if(rangePair == null)
			{
				if(lineIndex > 0)
				{
					lineIndex--;
					while(lineIndex >= 0 && myLists[lineIndex].size() == 0)
					{
						lineIndex--;
					}
				}

				if(lineIndex >= 0 && myLists[lineIndex].size() > 0)
				{
					RangeInfo pair = myLists[lineIndex].get(myLists[lineIndex].size() - 1);

					if(containsInRange(lineStart, pair))
					{
						rangePair = pair;
					}
				}
			}

			if(rangePair == null)
			{
				lineIndex = skipEmptiesForward(originalLineIndex);

				if(lineIndex < myLists.length)
				{
					rangePair = findInLine(lineStart, lineIndex);

					if(rangePair == null)
					{
						lineIndex = skipEmptiesForward(lineIndex);

						if(lineIndex < myLists.length && myLists[lineIndex].size() > 0)
						{
							RangeInfo pair = myLists[lineIndex].get(0);

							if(containsInRange(lineStart, pair))
							{
								rangePair = pair;
							}
						}
					}
				}
			}
			return rangePair != null ? new Pair<RangeInfo, Integer>(rangePair, lineIndex) : null;
		}

		private int skipEmptiesForward(int originalLineIndex)
		{
			int lineIndex = originalLineIndex + 1;
			while(lineIndex < myLists.length && myLists[lineIndex].size() == 0)
			{
				lineIndex++;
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

		private static boolean containsInRange(int lineStart, Pair<RangeMarker, Language> pair)
		{
			// Half-open test: an offset equal to a marker's end belongs to the following range.
			return lineStart >= pair.first.getStartOffset() && lineStart < pair.first.getEndOffset();
		}

		/**
		 * Finds the ranges holding the start and the last character before endOffset, then
		 * collects ranges in list order across lines, skipping empty lines, until the end range is
		 * reached. The result is empty if either lookup fails.
		 */
		private Collection<RangeInfo> buildRanges(Document document, int startOffset, int endOffset)
		{
			int line = document.getLineNumber(startOffset);
			Pair<RangeInfo, Integer> startPosition = findFragmentDescriptorAndLineIndex(line, startOffset);

			if(startPosition != null)
			{
				// Guards against a negative offset when endOffset is 0; an empty span reuses the
				// start range as its end.
				int endLine = document.getLineNumber(endOffset > 0 ? endOffset - 1 : 0);
				Pair<RangeInfo, Integer> endPosition = startOffset < endOffset ? findFragmentDescriptorAndLineIndex(endLine, endOffset - 1) : startPosition;

				if(endPosition != null)
				{
					LinkedHashSet<RangeInfo> rangeInfos = new LinkedHashSet<RangeInfo>();
					RangeInfo rangeInfo = startPosition.first;
					int atLine = startPosition.second;
					int atPosition = myLists[atLine].indexOf(rangeInfo);

					while(true)
					{
						rangeInfos.add(rangeInfo);
						if(rangeInfo == endPosition.first)
						{
							return rangeInfos;
						}
						atPosition++;
						if(atPosition == myLists[atLine].size())
						{
							atPosition = 0;
							atLine++;

							while(myLists[atLine].size() == 0)
							{
								atLine++;
							}
						}
						rangeInfo = myLists[atLine].get(atPosition);
					}
				}
			}

			return Collections.emptyList();
		}

		public boolean processRangeInfos(Document document, int lineStartOffset, int lineEndOffset, Processor<RangeInfo> processor)
		{
			return ContainerUtil.process(buildRanges(document, lineStartOffset, lineEndOffset), processor);
		}
	}

	/**
	 * Callbacks for blockProcess; returning false stops further processing and makes blockProcess
	 * return false.
	 */
	interface BlockRangeProcessor
	{
		boolean processPhpBlock(RangeInfo rangeInfo, CharSequence seq);

		boolean processTemplateData(RangeInfo firstRange, RangeInfo lastRange, CharSequence seq);
	}
}
