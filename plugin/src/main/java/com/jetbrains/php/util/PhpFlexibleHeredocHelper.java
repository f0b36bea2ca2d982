/*
 * Checks the indentation of PHP heredoc literals that have an indented closing tag. The end tag's
 * indent must use a single kind of whitespace, and every non-empty line after the first must start
 * with it. Problems are returned as a range in the heredoc text plus a localized message, or as
 * null.
 */
package com.jetbrains.php.util;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFlexibleHeredocHelper
{
	@NotNull
	public static String getEndTagIndent(@NotNull StringLiteralExpression heredoc)
	{
		TextRange r = getEndTagIndentRangeInClosingTag(heredoc);
		if(r == null)
		{
			return "";
		}
		return r.substring(heredoc.getLastChild().getText());
	}

	@Nullable
	public static Pair<TextRange, @Nls String> validateHeredocIndentation(@NotNull StringLiteralExpression heredoc)
	{
		TextRange endTagIndentRangeInClosingTag = getEndTagIndentRangeInClosingTag(heredoc);
		if(endTagIndentRangeInClosingTag != null)
		{
			String endTagIndentString = getEndTagIndent(heredoc);
			String endTagIndentionError = validateEndTagIndent(endTagIndentString);

			String heredocText = heredoc.getText();
			String[] lines = heredocText.split("\n");
			if(endTagIndentionError != null)
			{
				return Pair.create(getIndentRangeInHeredoc(heredoc, heredocText, lines.length - 1), endTagIndentionError);
			}

			for(int i = 1; i < lines.length; i++)
			{
				if(!lines[i].isEmpty() && !lines[i].startsWith(endTagIndentString))
				{
					return Pair.create(getIndentRangeInHeredoc(heredoc, heredocText, i),
							PhpFrontBackBundle.message("php.annotator.heredoc.indent.validation.wrong.content.indent"));
				}
			}
		}
		return null;
	}

	@Nullable
	private static TextRange getEndTagIndentRangeInClosingTag(@NotNull StringLiteralExpression heredoc)
	{
		assert heredoc.isHeredoc();
		PsiElement heredocClosingTag = heredoc.getLastChild();
		String name = heredoc.getName();
		if(name != null)
		{
			// Example: closing tag text "\n    EOT" with name EOT gives index 5 and range [1, 5),
			// the four spaces; the first character is skipped, and a name at index 0 or not found
			// gives null.
			int index = heredocClosingTag.getText().indexOf(name);
			if(index >= 1)
			{
				return new TextRange(1, index);
			}
		}
		return null;
	}

	@NotNull
	private static TextRange getIndentRangeInHeredoc(StringLiteralExpression heredoc, String heredocText, int indentNumber)
	{
		int indexOf = 0;
		for(int i = indentNumber; i > 0; i--)
		{
			indexOf = heredocText.indexOf("\n", indexOf + 1);
		}
		int endIndex = heredocText.indexOf("\n", indexOf + 1);
		endIndex = endIndex == -1 ? heredoc.getTextRange().shiftLeft(heredoc.getTextRange().getStartOffset()).getEndOffset() : endIndex;
		return new TextRange(indexOf, endIndex);
	}

	@Nullable
	@Nls
	public static String validateEndTagIndent(@Nullable String endTagIndent)
	{
		if(endTagIndent == null || endTagIndent.isEmpty())
		{
			return null;
		}

		// Every character must match the first one, so "\t " counts as mixed while "    " passes.
		char spaceType = endTagIndent.charAt(0);
		for(char it : endTagIndent.toCharArray())
		{
			if(it != spaceType)
			{
				return PhpFrontBackBundle.message("php.annotator.heredoc.indent.validation.mixed.space.and.tab.characters");
			}
		}
		return null;
	}
}
