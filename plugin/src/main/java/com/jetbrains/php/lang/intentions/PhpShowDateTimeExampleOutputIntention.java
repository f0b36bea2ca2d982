package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.library.PhpEmbeddedStubsNotificationProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpStringUtil;

import java.text.SimpleDateFormat;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpShowDateTimeExampleOutputIntention extends PsiElementBaseIntentionAction implements HighPriorityAction {
  private static final SimpleDateFormat ISO_8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  private static final SimpleDateFormat RFC_2822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
  private static final Set<String> STD_FORMAT_FUNCTION = Set.of(
    "date",
    "idate",
    "gmdate",
    "strftime",
    "gmstrftime",
    "date_create_immutable_from_format",
    "date_create_from_format",
    "date_parse_from_format",
    "date_format",
    "date_interval_format",
    "format"
  );

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.show.example.date.time.output");
  }

  /**
   * Only a hint is shown and no PSI is changed, so no write action is needed.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    String formatString = computeFormatString(element);
    if (formatString == null) return;

    HintManager.getInstance().showInformationHint(editor, formatString);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // This check runs first, so the format string is computed only when the intention may be
    // offered at all.
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    return computeFormatString(element) != null;
  }

  private static @NlsSafe @Nullable String computeFormatString(@Nullable PsiElement element) {
    if (element == null) return null;

    // Class constant references are checked before plain constant references. The string itself is
    // used only when the caret is inside neither.
    ClassConstantReference classConstantReference = PhpPsiUtil.getParentOfClass(element, ClassConstantReference.class);
    if (classConstantReference != null) {
      return tryToComputeFormatString(classConstantReference);
    }
    ConstantReference constantReference = PhpPsiUtil.getParentOfClass(element, ConstantReference.class);
    if (constantReference != null) {
      return tryToComputeFormatString(constantReference);
    }

    StringLiteralExpression string = PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class);
    if (string == null) return null;

    // Strings with interpolated variables have no fixed content, so no example is shown for them.
    if (PhpPsiUtil.getChildOfClass(string, Variable.class) != null) return null;
    if (!isSuitableFormatPlace(string)) return null;

    return computeDateTimeExampleOutput(element.getProject(), PhpStringUtil.unescapeText(string.getContents(), string.isSingleQuote()));
  }

  public static boolean isSuitableFormatPlace(StringLiteralExpression string) {
    int index = PhpCodeInsightUtil.getParameterIndex(string);
    if (index >= 0) {
      ParameterListOwner owner = PhpPsiUtil.getParentOfClass(string, ParameterListOwner.class);
      if (owner instanceof FunctionReference functionCall) {
        return isStdFunctionFormatArgument(index, functionCall);
      }
    }
    return false;
  }

  private static boolean isStdFunctionFormatArgument(int parameterIndex, FunctionReference functionCall) {
    return ContainerUtil.exists(functionCall.multiResolveStrict(Function.class), function -> {
      // Global functions from the bundled stubs count only when their name is in
      // STD_FORMAT_FUNCTION. Any other function qualifies whenever its parameter at this index is
      // named "format".
      if (PhpLangUtil.isGlobalNamespaceFQN(function.getNamespaceName()) &&
          !STD_FORMAT_FUNCTION.contains(function.getName()) &&
          PhpEmbeddedStubsNotificationProvider.isStubsFile(function.getContainingFile().getVirtualFile())) {
        return false;
      }

      return isFormatParameter(parameterIndex, function);
    });
  }

  private static boolean isFormatParameter(int parameterIndex, @NotNull Function function) {
    Parameter parameter = function.getParameter(parameterIndex);
    return parameter != null && PhpLangUtil.equalsParameterNames(parameter.getName(), "format");
  }

  @SuppressWarnings({"DataFlowIssue", "DuplicatedCode"})
  private static String tryToComputeFormatString(ClassConstantReference reference) {
    // The value is used only when all resolved targets share exactly one default presentation.
    // Conflicting values or no targets give null.
    String defaultValue =
      ContainerUtil.getOnlyItem(ContainerUtil.map2Set(reference.multiResolveStrict(Field.class), Field::getDefaultValuePresentation));
    return tryToComputeFormatStringFromDefaultValue(reference.getProject(), defaultValue);
  }

  @SuppressWarnings({"DataFlowIssue", "DuplicatedCode"})
  private static String tryToComputeFormatString(ConstantReference reference) {
    String defaultValue =
      ContainerUtil.getOnlyItem(ContainerUtil.map2Set(reference.multiResolveStrict(Constant.class), Constant::getValuePresentation));
    return tryToComputeFormatStringFromDefaultValue(reference.getProject(), defaultValue);
  }

  private static String tryToComputeFormatStringFromDefaultValue(Project project, String defaultValue) {
    // Only quoted literal values are formatted. Expressions and non-string defaults yield null.
    if (defaultValue != null && StringUtil.isQuotedString(defaultValue)) {
      return computeDateTimeExampleOutput(project, StringUtil.unquoteString(defaultValue));
    }

    return null;
  }

  private static @Nullable String computeDateTimeExampleOutput(@NotNull Project project, String contents) {
    // Formats the current moment in the default time zone, so the output changes on every call.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());

    return computeDateTimeExampleOutput(project, contents, calendar);
  }

  public static @Nullable String computeDateTimeExampleOutput(@NotNull Project project, String contents, Calendar calendar) {
    // Inputs longer than 100 characters yield null, so the intention is not offered for them.
    if (contents.length() > 100) {
      // Probably too long string, no reason to try to compute it
      return null;
    }

    StringBuilder res = new StringBuilder();
    for (int i = 0; i < contents.length(); ++i) {
      char c = contents.charAt(i);
      // A backslash escapes the next character, which is copied literally, as in PHP format
      // strings. A trailing lone backslash is not consumed and falls through to the symbol lookup,
      // which returns it unchanged.
      if (c == '\\' && i < contents.length() - 1) {
        c = contents.charAt(++i);
        res.append(c);
        continue;
      }

      res.append(getJavaSimpleDatePattern(project, c, calendar));
    }

    return res.toString();
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    PsiElement element = getElement(editor, file);
    String formatString = computeFormatString(element);
    if (formatString == null) return IntentionPreviewInfo.EMPTY;

    return new IntentionPreviewInfo.Html(formatString);
  }

  /**
   * Returns the example output of a single PHP date format symbol for the given calendar.
   * Symbols without a known equivalent are returned as they are.
   *
   * @param c format symbol
   * @return example output of the format symbol
   */
  private static String getJavaSimpleDatePattern(Project project, int c, Calendar calendar) {
    return switch (c) {
      case 'S' -> getEnglishSuffix(calendar.get(Calendar.DAY_OF_MONTH));
      case 'n' -> StringUtil.trimStart(format(calendar, "MM"), "0"); // Numeric representation of a month, without leading zeros
      case 'o',
        'Y' -> format(calendar, "YYYY"); // ISO-8601 week-numbering year in the Gregorian calendar or four digit representation of year
      // Calendar months are zero-based while YearMonth expects 1 to 12
      case 't' -> String.valueOf(YearMonth.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1).lengthOfMonth());
      case 'L' -> Year.isLeap(calendar.get(Calendar.YEAR)) ? "1" : "0";
      // Before PHP 8.0, 'p' has no meaning and is echoed literally, as any unknown symbol is.
      case 'p' -> PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800) ? getGMT(calendar) : Character.toString(c);
      case 'u' -> String.format("%06d", calendar.getTimeInMillis() % 100000); // results given here might not be accurate
      case 'v' -> String.format("%03d", calendar.getTimeInMillis() % 1000);
      case 'T' -> format(calendar, "zzz"); // Timezone abbreviation
      case 'D' -> format(calendar, "EEE"); // A textual representation of a day, three letters Mon through Sun
      case 'l' -> format(calendar, "EEEE"); // full english day Sunday through Saturday
      case 'N' -> format(calendar, "u"); // ISO-8601 numeric representation of the day of the week 1 (for Monday) through 7 (for Sunday)
      // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the PHP range 0 to
      // 6.
      case 'w' -> String.valueOf((calendar.get(Calendar.DAY_OF_WEEK)) - 1); // Numeric representation of the day of the week 0 (for Sunday) through 6 (for Saturday)
      case 'j' -> format(calendar, "d"); // Day of the month without leading zeros
      case 'F' -> format(calendar, "MMMM"); // A full textual representation of a month, such as January or March
      case 'm' -> format(calendar, "MM"); // Numeric representation of a month, with leading zeros
      case 'M' -> format(calendar, "MMM"); // A short textual representation of a month, three letters Jan through Dec
      case 'd' -> format(calendar, "dd"); // Day of the month, 2 digits with leading zeros 01 to 31
      case 'W' -> format(calendar, "w"); // ISO-8601 week number of year
      case 'z' -> String.valueOf(calendar.get(Calendar.DAY_OF_YEAR) - 1); // The day of the year (starting from 0)
      case 'B' -> String.valueOf(getSwatchTime(calendar)); // Swatch Internet time 000 through 999
      case 'a' -> StringUtil.toLowerCase(format(calendar, "a")); // Lowercase Ante meridiem and Post meridiem am or pm
      case 'A' -> StringUtil.toUpperCase(format(calendar, "a")); // Uppercase Ante meridiem and Post meridiem AM or PM
      case 'h' -> format(calendar, "hh"); // 12-hour format of an hour with leading zeros 01 through 12
      case 'g' -> format(calendar, "h"); // 12-hour format of an hour without leading zeros 1 through 12
      case 'H' -> format(calendar, "HH"); // 24-hour format of an hour with leading zeros 00 through 23
      case 'G' -> format(calendar, "H"); // 24-hour format of an hour without leading zeros 0 through 23
      case 's' -> format(calendar, "ss"); // Seconds, with leading zeros 00 through 59
      case 'i' -> format(calendar, "mm"); // Minutes with leading zeros
      case 'I' -> calendar.getTimeZone().inDaylightTime(calendar.getTime()) ? "1" : "0";
      case 'O' -> format(calendar, "Z");
      case 'P' -> getGMT(calendar);
      case 'c' -> addColonToGMT(format(calendar, ISO_8601.toPattern())); // ISO 8601 date
      case 'r' -> format(calendar, RFC_2822.toPattern());
      case 'U' -> String.valueOf(TimeUnit.MILLISECONDS.toSeconds(calendar.getTime().getTime())); // Seconds since the Unix Epoch (January 1 1970 00:00:00 GMT)
      case 'e' -> calendar.getTimeZone().toZoneId() + ""; // letter e for timezone id
      // 'X' and 'x' are only expanded from PHP 8.2 on. Before that they are echoed literally.
      case 'X' -> PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP820) ? "+" + format(calendar, "YYYY")
                                                                                       : Character.toString(c);
      case 'x' -> PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP820) ? format(calendar, "YYYY")
                                                                                       : Character.toString(c);
      case 'y' -> format(calendar, "YY");
      // Timezone offset in seconds. The offset for timezones west of UTC is always negative, and for those east of UTC is always positive.
      case 'Z' -> String.valueOf(ZonedDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId()).getOffset()
                                   .getTotalSeconds());
      default -> Character.toString(c);
    };
  }

  @NotNull
  private static String getGMT(Calendar calendar) {
    return addColonToGMT(format(calendar, "Z")); // GMT offset: difference to Greenwich time (GMT) in hours
  }

  @NotNull
  private static String addColonToGMT(String s) {
    // Turns an RFC 822 offset from SimpleDateFormat into the colon form. For example, "+0530"
    // becomes "+05:30". Shorter input is returned unchanged.
    if (s.length() >= 4) {
      return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }
    return s;
  }

  private static @NotNull String format(Calendar calendar, String pattern) {
    // A new formatter is built on every call, so no SimpleDateFormat instance is shared between
    // threads; ISO_8601 and RFC_2822 only lend their patterns.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    return simpleDateFormat.format(calendar.getTime());
  }

  private static int getSwatchTime(Calendar calendar) {
    // Only whole seconds are used, so the result stays stable within a second.
    long sse = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis()); // get Seconds Since Epoch

    // transform to UTC+1, which is called "Swatch Meantime" (GMT+0100)
    long retval = (sse - (sse - (sse % 86400 + 3600))) * 10;
    // The shifted value is negative only for instants before the epoch. Adding one day's worth of
    // tenths brings it back into range.
    if (retval < 0) {
      retval += 864000;
    }
    // The day has 864000 tenths of a second and 1000 beats, so one beat is 864 tenths. For
    // example, 43200 seconds into the shifted day gives 432000 / 864 = 500.
    return (int)(retval / 864 % 1000);
  }

  private static String getEnglishSuffix(int number) {
    // Days 10 to 19 always take "th", so 11, 12 and 13 do not become "st", "nd" and "rd". For
    // example, 21 gives "st" but 11 gives "th".
    if (number >= 10 && number <= 19) {
      return "th";
    }

    return switch (number % 10) {
      case 1 -> "st";
      case 2 -> "nd";
      case 3 -> "rd";
      default -> "th";
    };
  }
}
