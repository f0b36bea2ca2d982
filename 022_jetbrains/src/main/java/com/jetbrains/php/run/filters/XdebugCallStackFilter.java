/*
 * Finds an Xdebug-style call-stack frame in a console line and reports its file path, its line
 * number and the span of "path:line" within the line as a MyResult, which PhpFilter turns into a
 * link. Lines of up to 1000 chars are tried against PATTERN_1 and then PATTERN_2. Longer lines are
 * searched only in their last 1000 chars with SHORT_PATTERN, which needs the frame at the end of
 * the line. In every pattern, group 2 is the path and group 3 is the line number.
 */
package com.jetbrains.php.run.filters;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugCallStackFilter extends PhpFilter {
  private static final Logger LOG =
    Logger.getInstance("#com.jetbrains.php.run.filters.XdebugCallStackFilter");

  protected static final int MAX_LINE_SIZE = 1000;
  private static final String LINE_NUM_PATTERN = "(?:\\d+)";

  private static Pattern SHORT_PATTERN =
    Pattern.compile("\\s((" + XdebugCallStackFilter.WHOLE_FILENAME_PATTERN + ")[:](" + LINE_NUM_PATTERN + "))\\s?$");
  /**
   * After the frame number and optional numeric columns, the middle part admits a word character
   * only when no colon follows it, so it can't swallow a drive prefix such as "C:" that starts the
   * path.
   */
  private static Pattern PATTERN_1 =
    Pattern.compile("^\\s*(?:0|(?:[1-9][\\d]*))[.]\\d*\\s*\\d*\\s*(?:[^/\\w]|(?:\\w[^:]))*((" + XdebugCallStackFilter.WHOLE_FILENAME_PATTERN + ")[:](" +
                    LINE_NUM_PATTERN + "))\\s?$");

  private static Pattern PATTERN_2 =
    Pattern.compile("^PHP\\s\\s\\s(?:[^\\s]+)\\s(?:[^\\s]+)\\s((" + XdebugCallStackFilter.WHOLE_FILENAME_PATTERN + ")[:](" + LINE_NUM_PATTERN + "))");

  private static Pattern[] PATTERNS = {PATTERN_1, PATTERN_2};

  public XdebugCallStackFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Nullable
  @Override
  public PhpFilter.MyResult applyFilter(@NotNull final String line) {
    return apply(line);
  }

  @Nullable
  public static MyResult apply(@NotNull final String line) {
    if (line.length() > MAX_LINE_SIZE) {
      // A 1500-char line, for example, is searched from offset 500. Match offsets stay relative to
      // the whole line, so the span remains valid for PhpFilter.
      return applyPatterns(line, line.length() - MAX_LINE_SIZE, SHORT_PATTERN);
    }
    else {
      return applyPatterns(line, PATTERNS);
    }
  }

  private static MyResult applyPatterns(@NotNull final String line, Pattern... patterns) {
    return applyPatterns(line, 0, patterns);
  }

  private static MyResult applyPatterns(@NotNull final String line, int regionStart, Pattern... patterns) {
    for (Pattern pattern : patterns) {
      try {
        // A match that overruns the time limit throws ProcessCanceledException, and the line is
        // left without a link.
        Matcher matcher = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000));
        matcher.region(regionStart, line.length());

        if (matcher.find()) {
          String fileName = matcher.group(2);
          String lineNumberString = matcher.group(3);

          if ((fileName == null) || (lineNumberString == null)) {
            return null;
          }

          try {
            // A number too large for an int throws here, and the line gets no link.
            int lineNumber = Integer.parseInt(lineNumberString);

            // The span runs from the start of the path to the end of the line number, so it
            // includes the colon between them.
            return new MyResult(fileName, lineNumber, matcher.start(2), matcher.end(3));
          }
          catch (NumberFormatException e) {
            return null;
          }
        }
      }
      catch (ProcessCanceledException e) {
        LOG.warn("Matching took too long for line: " + line);
        return null;
      }
    }

    return null;
  }
}
