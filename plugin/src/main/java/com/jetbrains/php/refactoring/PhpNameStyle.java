/*
 * Builds candidate identifier names from a list of name parts by applying a case style, a
 * capitalization and a pluralization. Instances are immutable: each with* method copies the other
 * two settings into a new object, which is how the CAPITALIZE, DECAPITALIZE and UPPERCASE presets
 * derive from DEFAULT. generateNames resolves the capitalizer and pluralizer functions once, then
 * emits one name for each suffix of the parts that starts with a letter.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpNameStyle {
  /**
   * Ignores capitalization and pluralization and uses MIXED style, so it just concatenates the
   * parts.
   */
  public static final PhpNameStyle DEFAULT = new PhpNameStyle();

  public static final PhpNameStyle CAPITALIZE =
    PhpNameStyle.DEFAULT.withCapitalization(Capitalization.CAPITALIZE);
  public static final PhpNameStyle DECAPITALIZE =
    PhpNameStyle.DEFAULT.withCapitalization(Capitalization.DECAPITALIZE);
  public static final PhpNameStyle UPPERCASE =
    PhpNameStyle.DEFAULT.withCapitalization(Capitalization.UPPERCASE);

  private final Capitalization myCapitalization;
  private final Pluralization myPluralization;
  private final Style myStyle;

  private PhpNameStyle() {
    this(Capitalization.IGNORE, Pluralization.IGNORE, Style.MIXED);
  }

  private PhpNameStyle(@NotNull Capitalization capitalization, @NotNull Pluralization pluralization, @NotNull Style style) {
    myCapitalization = capitalization;
    myPluralization = pluralization;
    myStyle = style;
  }

  @NotNull
  public PhpNameStyle withCapitalization(@NotNull Capitalization capitalization) {
    return new PhpNameStyle(capitalization, myPluralization, myStyle);
  }

  @NotNull
  public PhpNameStyle withPluralization(@NotNull Pluralization pluralization) {
    return new PhpNameStyle(myCapitalization, pluralization, myStyle);
  }

  @NotNull
  public PhpNameStyle withStyle(@NotNull Style style) {
    return new PhpNameStyle(myCapitalization, myPluralization, style);
  }

  @NotNull
  public List<String> generateNames(@NotNull List<String> nameParts) {
    final Function<String, String> capitalizer = getCapitalizer();
    final Function<String, String> pluralizer = getPluralizer();

    final List<String> generatedNames = ContainerUtil.newSmartList();
    // Every suffix of the parts that starts with a letter yields one candidate name
    for (int i = 0; i < nameParts.size(); i++) {
      String firstNamePart = nameParts.get(i);
      // A suffix whose first part starts with an underscore, digit or other non-letter is skipped,
      // so no candidate begins with one.
      if (firstNamePart.charAt(0) == '_' || !Character.isLetter(firstNamePart.charAt(0))) {
        continue;
      }
      String generatedName;
      switch (myStyle) {
        case SNAKE_CASE:
          // Removes parts that are exactly "_", capitalizes each remaining part separately, joins
          // them with underscores and pluralizes the whole. For example, parts [get, _, user,
          // name] with CAPITALIZE at i = 0 give Get_User_Name.
          generatedName = StreamEx.of(nameParts)
            .skip(i)
            .without("_")
            .map(capitalizer)
            .joining("_");
          generatedName = pluralizer.apply(generatedName);
          break;
        case CAMEL_CASE:
          // Every part is capitalized before joining, then the capitalizer acts on the whole word,
          // so DECAPITALIZE turns UserName into userName. Pluralization runs last and so changes
          // only the end of the name.
          generatedName = StreamEx.of(nameParts)
            .skip(i)
            .without("_")
            .map(StringUtil::capitalize)
            .joining();
          generatedName = capitalizer.andThen(pluralizer).apply(generatedName);
          break;
        default:
          // MIXED keeps every part as given, including "_" parts, and transforms only the joined
          // string.
          generatedName = StreamEx.of(nameParts)
            .skip(i)
            .joining();
          generatedName = capitalizer.andThen(pluralizer).apply(generatedName);
          break;
      }
      if (StringUtil.isNotEmpty(generatedName)) {
        generatedNames.add(generatedName);
      }
    }
    return generatedNames;
  }

  @NotNull
  private Function<String, String> getCapitalizer() {
    // IGNORE falls through to the identity function, leaving names unchanged.
    switch (myCapitalization) {
      case CAPITALIZE:
        return StringUtil::capitalize;
      case DECAPITALIZE:
        return StringUtil::decapitalize;
      case UPPERCASE:
        return StringUtil::toUpperCase;
      default:
        return Function.identity();
    }
  }

  @NotNull
  private Function<String, String> getPluralizer() {
    switch (myPluralization) {
      case PLURALIZE:
        return StringUtil::pluralize;
      case UNPLURALIZE:
        return StringUtil::unpluralize;
      default:
        return Function.identity();
    }
  }

  public enum Capitalization {IGNORE, CAPITALIZE, DECAPITALIZE, UPPERCASE}

  public enum Pluralization {IGNORE, PLURALIZE, UNPLURALIZE}

  public enum Style {MIXED, CAMEL_CASE, SNAKE_CASE}
}
