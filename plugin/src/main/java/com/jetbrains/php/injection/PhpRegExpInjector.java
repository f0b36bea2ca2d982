/*
 * Injects a regular-expression language or MySQL into PHP string arguments of known functions.
 * getLanguagesToInject picks the regexp language when the element is the first argument of a preg
 * or ereg function. Otherwise it picks MySQL when the element is a plain literal first argument of
 * a mysql query function. A concatenation is flattened into operands, and every literal operand
 * becomes one piece of a single injected fragment. For preg calls the delimiter comes from the
 * leftmost literal, and getRegExpRange trims each piece to the pattern text, while ereg and MySQL
 * pieces only lose their quotes.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.codeInsight.regexp.PhpRegexpLanguage;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;

public class PhpRegExpInjector implements MultiHostInjector
{

	/**
	 * Functions whose first argument is a delimited pattern, so delimiters and trailing modifiers
	 * are cut out of the injected range.
	 */
	private static final String[] ourPregFunctions = new String[]{
			"preg_match",
			"preg_match_all",
			"preg_grep",
			"preg_replace",
			"preg_replace_callback",
			"preg_split",
	};

	/**
	 * Functions whose first argument is injected as a regular expression with only its quotes
	 * removed, since no delimiters are expected.
	 */
	private static final String[] ourEregFunctions = new String[]{
			"ereg",
			"ereg_replace",
			"split",
	};

	/**
	 * Functions whose first argument, when it is a plain literal, is injected as MySQL.
	 */
	private static final String[] ourMySqlQueryFunctions = new String[]{
			"mysql_query",
			"mysql_unbuffered_query",
			"mysql_db_query",
	};

	/**
	 * True only for a literal that is the first argument of a call named in
	 * ourMySqlQueryFunctions; a concatenated query is a BinaryExpression and fails the first
	 * check.
	 */
	public static boolean isMySqlQuery(@NotNull PsiElement host)
	{
		if(!(host instanceof StringLiteralExpression))
		{
			return false;
		}
		if(!(host.getParent() instanceof ParameterList))
		{
			return false;
		}
		final PsiElement[] params = ((ParameterList) host.getParent()).getParameters();

		if(params.length == 0 || params[0] != host)
		{
			return false;
		}
		if(!(host.getParent().getParent() instanceof FunctionReference))
		{
			return false;
		}
		final String functionName = ((FunctionReference)

				host.getParent().getParent()).getName();
		if(ArrayUtil.find(ourMySqlQueryFunctions, functionName) != -1)
		{
			return true;
		}
		return false;
	}

	/**
	 * For a '<' delimiter this returns '>', so "<a+>" yields the range between them; '(', '[' and
	 * '{' close with their pair, and every other delimiter closes with itself.
	 */
	private static char getRegExpClosingngChar(char openningChar)
	{
		if(openningChar == '<')
		{ // '<' delimiter is closed by '>'
			return '>';
		}
		if(openningChar == '(')
		{
			return ')';
		}
		if(openningChar == '[')
		{
			return ']';
		}
		if(openningChar == '{')
		{
			return '}';
		}
		return openningChar;
	}

	/**
	 * A literal directly in an argument list is returned itself. Otherwise the walk climbs through
	 * enclosing BinaryExpressions and stops at the one whose parent is the argument list, or at
	 * the first node whose parent is not a BinaryExpression.
	 */
	private static PsiElement getParentRegExp(@NotNull PsiElement host)
	{
		if(host.getParent() instanceof ParameterList)
		{
			return host;
		}
		host = host.getParent();

		while(true)
		{
			if(!(host.getParent() instanceof ParameterList) && host.getParent() instanceof BinaryExpression)
			{
				host = host.getParent();
			}
			else
			{
				return host;
			}
		}
	}

	/**
	 * Reads the delimiter from the whole concatenation the literal belongs to, so a literal in the
	 * middle of "'/a' . $x . 'b/'" still reports '/'.
	 */
	public static char getRegExpDelimiterInLiteral(@NotNull PsiElement host)
	{
		return getRegExpDelimiter(getParentRegExp(host));
	}

	/**
	 * True when the literal, or the concatenation containing it, is a recognised first-argument
	 * pattern.
	 */
	public static boolean isLiteralInRegExp(@NotNull PsiElement host)
	{
		if(!(host instanceof StringLiteralExpression))
		{
			return false;
		}
		host = getParentRegExp(host);
		final char delimiter = getRegExpDelimiter(host);

		return isRegExp(host, delimiter);
	}

	/**
	 * For ereg functions any literal or concatenation in first position qualifies; for preg
	 * functions a range must also be computed with the given delimiter.
	 */
	public static boolean isRegExp(@NotNull PsiElement host, char delimiter)
	{
		if(!(host instanceof StringLiteralExpression) && !(host instanceof BinaryExpression))
		{
			return false;
		}
		if(host == null || !(host.getParent() instanceof ParameterList))
		{
			return false;
		}

		final PsiElement[] params = ((ParameterList) host.getParent()).getParameters();

		if(params.length == 0 || params[0] != host)
		{
			return false;
		}
		if(!(host.getParent().getParent() instanceof FunctionReference))
		{
			return false;
		}
		final String functionName = ((FunctionReference) host.getParent().getParent()).getName();
		if(ArrayUtil.find(ourEregFunctions, functionName) != -1)
		{
			return true;
		}
		if(ArrayUtil.find(ourPregFunctions, functionName) != -1)
		{
			if(getRegExpRange(host, delimiter) == null)
			{
				return false;
			}
			return true;
		}
		return false;

	}

	/**
	 * Descends through first children of nested concatenations to the leftmost literal and returns
	 * the first non-whitespace character after its opening quote; for "' #x#i'" that is '#'. A
	 * space is the sentinel for no delimiter, returned for other element kinds or when the text
	 * after the quote is empty or only whitespace.
	 */
	public static char getRegExpDelimiter(@NotNull PsiElement host)
	{
		final char INVALID_REGEXP_DELIMITER = ' ';

		if(!(host instanceof StringLiteralExpression) && !(host instanceof BinaryExpression))
		{
			return INVALID_REGEXP_DELIMITER;
		}
		while(host != null && host instanceof BinaryExpression)
		{
			host = host.getFirstChild();
		}
		if(!(host instanceof StringLiteralExpression))
		{
			return INVALID_REGEXP_DELIMITER;
		}

		final String text = host.getText();
		char regExpDelimiter = INVALID_REGEXP_DELIMITER;

		// Index 0 holds the opening quote, so the scan starts at 1.
		for(int delimiterPosition = 1; delimiterPosition < text.length(); delimiterPosition++)
		{
			regExpDelimiter = text.charAt(delimiterPosition);
			if(!Character.isWhitespace(regExpDelimiter))
			{
				break;
			}
		}
		if(!Character.isWhitespace(regExpDelimiter))
		{
			return regExpDelimiter;
		}
		return INVALID_REGEXP_DELIMITER;
	}

	/**
	 * The position of host within the concatenation decides which ends are trimmed. A first
	 * operand is cut after its first delimiter and a final operand before its last closing
	 * character. A lone literal is trimmed at both ends, and a middle operand only loses its
	 * quotes.
	 */
	public static TextRange getRegExpRange(@NotNull PsiElement host, char delimiter)
	{
		final int IS_MIDDLE = 0x0;
		final int IS_START = 0x1;
		final int IS_FINISH = 0x2;
		final int IS_START_AND_FINISH = IS_START | IS_FINISH;

		int location = -1;

		// The finish case needs the enclosing BinaryExpression to be the argument itself, so only
		// the last child of the top-level concatenation is trimmed at its end.
		if(host.getParent() instanceof ParameterList)
		{
			location = IS_START_AND_FINISH;
		}
		else if(host.getParent() instanceof BinaryExpression && host.getParent().getLastChild() == host && host.getParent().getParent() instanceof ParameterList)
		{
			location = IS_FINISH;
		}
		else if(host.getParent() instanceof BinaryExpression && host.getParent().getFirstChild() == host)
		{
			location = IS_START;
		}
		else
		{
			location = IS_MIDDLE;
		}

		// For the lone literal "'/a+/i'" with delimiter '/', start is indexOf('/') + 1 = 2 and end
		// is lastIndexOf('/') = 4, so the range is "a+" without quotes or the modifier i.
		final String text = host.getText();
		int start = 1;
		int end = text.length() - 1;

		if((location & IS_START) != 0)
		{
			start = text.indexOf(delimiter) + 1;
		}
		if((location & IS_FINISH) != 0)
		{
			end = text.lastIndexOf(getRegExpClosingngChar(delimiter));
		}
		// When the closing character is missing or comes before the opening one, this yields an
		// empty range at start instead of a negative length.
		if(end < start)
		{ // error. empty or invalid regexp
			end = start;
		}
		return new TextRange(start, end);
	}


	/**
	 * Flattens left-nested BinaryExpressions into operands in source order. For ((a . b) . c) each
	 * step prepends the right operand, giving [a, b, c]. A right operand that is itself a
	 * BinaryExpression stays one element.
	 */
	private static List<PsiElement> getOperandsInList(@NotNull PsiElement host)
	{
		final LinkedList<PsiElement> result = new LinkedList<PsiElement>();


		while(host instanceof BinaryExpression)
		{
			result.addFirst(((BinaryExpression) host).getRightOperand());
			host = ((BinaryExpression) host).getLeftOperand();
		}
		if(host != null)
		{
			result.addFirst(host);
		}

		return result;
	}

	@Override
	public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement host)
	{
		Language languageToInject = null;
		// For a concatenation this delimiter comes from its leftmost literal and is reused for
		// every operand's range.
		final char regExpDelimiter = getRegExpDelimiter(host);

		if(isRegExp(host, regExpDelimiter))
		{
			languageToInject = PhpRegexpLanguage.INSTANCE;
		}
		else if(isMySqlQuery(host))
		{
			languageToInject = Language.findLanguageByID("MySQL");
		}
		if(languageToInject == null)
		{
			return;
		}
		// The cast holds because isRegExp and isMySqlQuery return true only when the grandparent
		// is a FunctionReference.
		final String functionName = ((FunctionReference) host.getParent().getParent()).getName();

		final boolean isPreg = ArrayUtil.find(ourPregFunctions, functionName) != -1;
		final List<PsiElement> operandsList = getOperandsInList(host);

		registrar = registrar.startInjecting(languageToInject);

		int index = 0;

		for(ListIterator iterator = operandsList.listIterator(); iterator.hasNext(); )
		{
			final PsiElement operand = (PsiElement) iterator.next();

			// Non-literal operands such as variables get no place of their own, but index still
			// advances so it keeps matching the list position used for the lookahead below.
			if(operand instanceof StringLiteralExpression)
			{
				final TextRange range;
				if(isPreg)
				{
					range = getRegExpRange(operand, regExpDelimiter);
				}
				else
				{
					// Ereg and MySQL literals keep all their content; only the surrounding quotes
					// are dropped.
					range = new TextRange(1, operand.getText().length() - 1);
				}

				// a placeholder stands in for a non-literal operand that follows
				String suffix = "";
				if(index + 1 < operandsList.size() && !(operandsList.get(index + 1) instanceof StringLiteralExpression))
				{
					suffix = "IntelliIdeaRulezz";
				}

				// All places fall between one startInjecting and doneInjecting, so the literal
				// pieces join into a single fragment of the injected language.
				registrar.addPlace(
						"",
						suffix,
						(PsiLanguageInjectionHost) operand,
						range);
			}
			index++;
		}
		registrar.doneInjecting();
	}

	@NotNull
	@Override
	public List<? extends Class<? extends PsiElement>> elementsToInjectIn()
	{
		// A literal argument is injected on its own, while a concatenation argument is injected as
		// a whole so its literal parts form one fragment.
		return Arrays.asList(BinaryExpression.class, StringLiteralExpression.class);
	}

	private static char getEndDelimiter(char beginDelimiter)
	{
		switch(beginDelimiter)
		{
		case '<':
			return '>';
		default:
			return beginDelimiter;
		}
	}
}
