/*
 * Builds candidate identifier names from a list of name parts, using an immutable mix of
 * capitalization, pluralization and joining style. The with* methods return new copies, so shared
 * constants such as DEFAULT are never altered. generateNames turns each suffix of the parts that
 * begins with a letter into one name, using capitalizer and pluralizer functions chosen from the
 * current settings.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;

import java.util.List;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpNameStyle
{
	/**
	 * Starting point for the other constants: capitalization and pluralization are left as is, and
	 * parts are joined MIXED.
	 */
	public static final PhpNameStyle DEFAULT = new PhpNameStyle();
	public static final PhpNameStyle CAPITALIZE = DEFAULT.withCapitalization(Capitalization.CAPITALIZE);
	public static final PhpNameStyle DECAPITALIZE = DEFAULT.withCapitalization(Capitalization.DECAPITALIZE);
	public static final PhpNameStyle UPPERCASE = DEFAULT.withCapitalization(Capitalization.UPPERCASE);

	private final Capitalization myCapitalization;
	private final Pluralization myPluralization;
	private final Style myStyle;

	private PhpNameStyle()
	{
		this(Capitalization.IGNORE, Pluralization.IGNORE, Style.MIXED);
	}

	private PhpNameStyle(@NotNull Capitalization capitalization, @NotNull Pluralization pluralization, @NotNull Style style)
	{
		myCapitalization = capitalization;
		myPluralization = pluralization;
		myStyle = style;
	}

	@NotNull
	public PhpNameStyle withCapitalization(@NotNull Capitalization capitalization)
	{
		return new PhpNameStyle(capitalization, myPluralization, myStyle);
	}

	@NotNull
	public PhpNameStyle withPluralization(@NotNull Pluralization pluralization)
	{
		return new PhpNameStyle(myCapitalization, pluralization, myStyle);
	}

	@NotNull
	public PhpNameStyle withStyle(@NotNull Style style)
	{
		return new PhpNameStyle(myCapitalization, myPluralization, style);
	}

	/**
	 * Example: parts [user, _, id] give [user_id, id] under DEFAULT and [userId, id] under
	 * CAMEL_CASE with DECAPITALIZE, because the "_" part starts no name and camel joins drop it.
	 */
	@NotNull
	public List<String> generateNames(@NotNull List<String> nameParts)
	{
		Function<String, String> capitalizer = getCapitalizer();
		Function<String, String> pluralizer = getPluralizer();

		List<String> generatedNames = new SmartList<>();
		for(int i = 0; i < nameParts.size(); i++)
		{
			String firstNamePart = nameParts.get(i);
			// Each part must be non-empty, since its first character is read; a suffix yields a
			// name only when it starts with a letter.
			if(firstNamePart.charAt(0) != '_' && Character.isLetter(firstNamePart.charAt(0)))
			{
				String generatedName;
				switch(myStyle)
				{
					case CAMEL_CASE:
						// Capitalizing every part merges them into camel case, and the chosen
						// capitalization then applies to the whole result, for example lowering
						// its first letter.
						generatedName = StreamEx.of(nameParts).skip(i).without("_").map(StringUtil::capitalize).joining();
						generatedName = capitalizer.andThen(pluralizer).apply(generatedName);
						break;
					case SNAKE_CASE:
						// Here the capitalizer runs on each part, so UPPERCASE turns [user, _, id]
						// into USER_ID, and only the pluralizer sees the joined name.
						generatedName = StreamEx.of(nameParts).skip(i).without("_").map(capitalizer).joining("_");
						generatedName = pluralizer.apply(generatedName);
						break;
					default:
						// MIXED concatenates the parts exactly as given, underscores included.
						generatedName = StreamEx.of(nameParts).skip(i).joining();
						generatedName = capitalizer.andThen(pluralizer).apply(generatedName);
						break;
				}
				if(StringUtil.isNotEmpty(generatedName))
				{
					generatedNames.add(generatedName);
				}
			}
		}

		return generatedNames;
	}

	@NotNull
	private Function<String, String> getCapitalizer()
	{
		return switch(myCapitalization)
		{
			case IGNORE -> Function.identity();
			case CAPITALIZE -> StringUtil::capitalize;
			case DECAPITALIZE -> StringUtil::decapitalize;
			case UPPERCASE -> StringUtil::toUpperCase;
		};
	}

	@NotNull
	private Function<String, String> getPluralizer()
	{
		return switch(myPluralization)
		{
			case IGNORE -> Function.identity();
			case PLURALIZE -> StringUtil::pluralize;
			case UNPLURALIZE -> StringUtil::unpluralize;
		};
	}

	public enum Capitalization
	{
		IGNORE,
		CAPITALIZE,
		DECAPITALIZE,
		UPPERCASE
	}

	public enum Pluralization
	{
		IGNORE,
		PLURALIZE,
		UNPLURALIZE
	}

	public enum Style
	{
		MIXED,
		CAMEL_CASE,
		SNAKE_CASE
	}
}
