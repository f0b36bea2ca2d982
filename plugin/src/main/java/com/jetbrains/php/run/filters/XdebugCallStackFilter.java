/*
 * Finds the "path:line" reference at the end of Xdebug call-stack lines and PHP CLI stack lines,
 * returning path, line number and the span covering both. Lines up to MAX_LINE_SIZE characters are
 * tried against two full patterns in order, longer ones only against a looser pattern over their
 * tail.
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
    private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.run.filters.XdebugCallStackFilter");
    protected static final int MAX_LINE_SIZE = 1000;	// performance optimization only

    private static final String LINE_NUM_PATTERN = "(?:\\d+)";
    /**
     * Needs only whitespace before the path and the number at the very end, so it also works on
     * the tail of a long line.
     */
    private static final Pattern SHORT_PATTERN = Pattern.compile(
        "\\s(((?:\\p{Alpha}:)?(?:/|\\\\)[^:]*[^:<>/\\?\\\\]+(?:\\.[^:<>/\\?\\\\]+)?)[:](" + LINE_NUM_PATTERN + "))\\s?$"
    );
    /**
     * Xdebug frame, e.g. "    0.0002   234567   1. {main}() /var/www/index.php:0": time, memory,
     * frame number and call, then path and line.
     */
    private static final Pattern PATTERN_1 = Pattern.compile(
        "^\\s*(?:0|(?:[1-9][\\d]*))[.]\\d*\\s*\\d*\\s*(?:[^/\\w]|(?:\\w[^:]))*" +
            "(((?:\\p{Alpha}:)?(?:/|\\\\)[^:]*[^:<>/\\?\\\\]+(?:\\.[^:<>/\\?\\\\]+)?)[:](" + LINE_NUM_PATTERN + "))\\s?$"
    );
    /**
     * PHP CLI frame such as "PHP   1. {main}() /var/www/index.php:0": two space-free tokens follow
     * "PHP" and three whitespace characters.
     */
    private static final Pattern PATTERN_2 = Pattern.compile(
        "^PHP\\s\\s\\s(?:[^\\s]+)\\s(?:[^\\s]+)\\s(((?:\\p{Alpha}:)?(?:/|\\\\)[^:]*[^:<>/\\?\\\\]+(?:\\.[^:<>/\\?\\\\]+)?)" +
            "[:](" + LINE_NUM_PATTERN + "))"
    );

    /**
     * In every pattern group 2 is the path and group 3 the line number, as applyPatterns expects.
     */
    private static final Pattern[] PATTERNS = {PATTERN_1, PATTERN_2};

    public XdebugCallStackFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
        super(project, pathMapper);
    }

    @Override
    @Nullable
    public MyResult applyFilter(@NotNull String line) {
        return apply(line);
    }

    @Nullable
    public static MyResult apply(@NotNull String line) {
        if (line.length() > MAX_LINE_SIZE) {
            // Only the last MAX_LINE_SIZE characters are matched, but the offsets stay those of the full line.
            return applyPatterns(line, line.length() - MAX_LINE_SIZE, SHORT_PATTERN);
        } else {
            return applyPatterns(line, 0, PATTERNS);
        }
    }

    private static MyResult applyPatterns(@NotNull String line, int regionStart, Pattern... patterns) {
        for (Pattern pattern : patterns) {
            Matcher matcher;
            try {
                // Matching past 1000 ms throws ProcessCanceledException, caught below.
                matcher = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000L));
                matcher.region(regionStart, line.length());
                if (matcher.find()) {

                    String fileName = matcher.group(2);
                    String lineNumberString = matcher.group(3);
                    if (fileName == null || lineNumberString == null) return null;

                    int lineNumber;
                    try {
                        // A digit run too long for an int gives null.
                        lineNumber = Integer.parseInt(lineNumberString);
                    } catch (NumberFormatException ex) {
                        return null;
                    }

                    // The span runs from the path's start to the number's end, so all of
                    // "/a/b.php:12" is highlighted.
                    return new MyResult(fileName, lineNumber, matcher.start(2), matcher.end(3));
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
