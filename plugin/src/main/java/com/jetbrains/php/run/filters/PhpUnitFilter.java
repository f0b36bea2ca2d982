/*
 * Turns file references in PHP and PHPUnit console output into clickable links, and rewrites
 * PHPUnit service messages into readable stack traces. applyFilter tries three regular expressions
 * in a fixed order and takes the first that matches. The parallel group-index arrays then give the
 * file name, the line number and the span to highlight. The file name goes through the path mapper
 * and must exist as a local file known to the virtual file system before a link is returned. The
 * static pretify and getTrace methods work without an instance, turning teamcity, ##exception and
 * ##error messages into "at file:line" text.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitFilter implements Filter {
    private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.run.filters.PhpUnitFilter");
    private static final int MAX_LINE_LENGTH = 1024;    // performance optimization
    private static final TextAttributes HYPERLINK_ATTRIBUTES = EditorColorsManager.getInstance().getGlobalScheme()
        .getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES);

    private static final String DISK_PATTERN = "\\p{Alpha}:";
    private static final String FILENAME_PATTERN = "[^<>:\\?/\\\\]+";
    public static final String EXTENSION_PATTERN = "\\.[^<>\"':/\\?\\\\\\(\\)]+";
    private static final String PATTERN = "(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")";
    /**
     * A path with an optional drive letter such as C:, a leading slash or backslash and an
     * extension; it has no capturing groups, so group numbers in the patterns built from it come
     * only from their own parentheses.
     */
    private static final String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?" + "(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")";
    /**
     * Adds three groups (the number as written, bare digits, digits in parentheses), so "42" and
     * "(42)" both match after an optional colon.
     */
    private static final String LINE_NUM_PATTERN = ":?((\\d+)|\\((\\d+)\\))";

    // "at <file>:<line>" lines of PHPUnit stack traces
    private static final Pattern PHPUNIT_PATTERN_ERROR = Pattern.compile(
        "^\\s*at\\s((" + WHOLE_FILENAME_PATTERN + "):(" + LINE_NUM_PATTERN + "))[^\n]*\n");
    // "#<n> <file>(<line>)" lines of PHP stack traces
    private static final Pattern PHP_REGULAR_PATTERN_ERROR = Pattern.compile(
        "^\\s*[#]" + LINE_NUM_PATTERN + "\\s*" + "(("+ WHOLE_FILENAME_PATTERN + ")[(](" + LINE_NUM_PATTERN + ")[)])[^\n]*\n");
    // a file path anywhere in the line, optionally followed by a line number
    private static final Pattern PHP_UNIT_FILENAME_URL_LINE_NUM = Pattern.compile("[\\W+](((?:" + DISK_PATTERN + ")?" +
                                                                                   "(?:/|\\\\)[^<>:]*[^<>:\\?/\\\\]+" +
                                                                                   "(?:" + EXTENSION_PATTERN + ")" +
                                                                                   ")(" + LINE_NUM_PATTERN + "|$))"
    );

    /**
     * applyFilter stops at the first pattern here that finds a match, and that pattern's position
     * is the index into the group arrays below.
     */
    private static final List<Pattern> PATTERNS_LIST = new ArrayList<>();
    // group indices for each pattern of PATTERNS_LIST
    private static final int[] fileNameGroups = {2, 5, 2, 2};
    /**
     * The highlighted group is just the path for the first and third patterns, while for the "#n
     * file(line)" form group 4 spans the path and its parenthesized line number.
     */
    private static final int[] referenceGroups = {2, 4, 2, 2};
    /**
     * Example: for "#0 /app/Foo.php(12): x()", groups 1-3 belong to the frame number, group 5 is
     * the path and group 6 is "12".
     */
    private static final int[] lineNumberGroups = {3, 6, 4};

    static {
        PATTERNS_LIST.add(PHPUNIT_PATTERN_ERROR);
        PATTERNS_LIST.add(PHP_REGULAR_PATTERN_ERROR);
        PATTERNS_LIST.add(PHP_UNIT_FILENAME_URL_LINE_NUM);
    }

    @NotNull
    private final Project myProject;
    @NotNull
    private final PhpPathMapper myPathMapper;

    /**
     * Raw name and line of the last line that got past parsing, stored before path mapping, so
     * they stay set even when no link is returned for that line.
     */
    private String filteredFileName;
    private int filteredLineNumber;

    public PhpUnitFilter(@NotNull Project project) {
        this(project, PhpPathMapper.createDefaultMapper());
    }

    public PhpUnitFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
        myProject = project;
        myPathMapper = pathMapper;
        if (LOG.isDebugEnabled()) LOG.debug("Path mapper: " + pathMapper);
    }

    @Override
    @Nullable
    public Result applyFilter(String line, int entireLength) {
        if (line.length() > MAX_LINE_LENGTH) return null;
        Matcher matcher = null;
        boolean wasAppropriatePatternFound = false;
        int index = 0;
        for (Pattern pattern : PATTERNS_LIST) {
            try {
                // Matching that runs past 1000 ms throws ProcessCanceledException instead of
                // stalling the console on a pathological line.
                matcher = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000L));
                if (matcher.find()) {
                    wasAppropriatePatternFound = true;
                    break;
                }
            }
            catch (ProcessCanceledException e) {
                LOG.warn("Matching took too long for line: " + line);
                return null;
            }
            ++index;
        }
        if (!wasAppropriatePatternFound) return null;
        final int numberOfReferenceGroup = referenceGroups[index];

        String fileName = matcher.group(fileNameGroups[index]);
        // Paths starting with two slashes or two backslashes get no link.
        if (fileName.startsWith("//") || fileName.startsWith("\\\\")) return null;
        fileName = fileName.replace("\n", "");
        String lineNumberString = tryGetLineNumberString(matcher, lineNumberGroups[index]);
        // A parenthesized "(42)" was captured whole; for the first and third patterns group 6
        // holds just its digits.
        if (lineNumberString != null && StringUtil.containsAnyChar(lineNumberString, "()")) {
            lineNumberString = tryGetLineNumberString(matcher, 6);
        }
        fileName = fileName.trim();

        int lineNumber;
        try {
            // A missing number, as when the third pattern matched at end of line, becomes 0; a
            // number too large for an int leaves the line unlinked.
            lineNumber = StringUtil.isEmpty(lineNumberString) ? 0 : Integer.parseInt(lineNumberString);
        } catch (NumberFormatException e) {
            return null;
        }

        filteredFileName = fileName;
        filteredLineNumber = lineNumber;

        fileName = myPathMapper.getLocalPath(fileName);
        if (fileName == null) return null;
        final File file = new File(fileName);
        if (!file.isFile()) return null;

        final VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(file);
        if (vFile == null) return null;

        // entireLength is the console text length up to the end of this line, so this is where the
        // line starts: entireLength 500 and a 40-character line give 460, and a group starting at
        // 5 is highlighted from 465.
        final int textStartOffset = entireLength - line.length();
        final int highlightStartOffset = textStartOffset + matcher.start(numberOfReferenceGroup);
        final int highlightEndOffset = textStartOffset + matcher.end(numberOfReferenceGroup);
        // Printed line numbers are 1-based and the editor's are 0-based; a line of 0 stays 0
        // instead of becoming -1.
        final OpenFileHyperlinkInfo info = new OpenFileHyperlinkInfo(myProject, vFile, Math.max(lineNumber - 1, 0));

        // Cloned so that dimming files outside the project's content roots does not alter the
        // shared static attributes used for every link.
        TextAttributes attributes = HYPERLINK_ATTRIBUTES.clone();
        if (!ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(vFile)) {
            Color color = UIUtil.getInactiveTextColor();
            attributes.setForegroundColor(color);
            attributes.setEffectColor(color);
        }

        return new Result(highlightStartOffset, highlightEndOffset, info, attributes);
    }

    /**
     * Any exception from Matcher.group, such as a group number the pattern lacks, becomes null.
     */
    @Nullable
    private static String tryGetLineNumberString(Matcher matcher, int group) {
        try {
            return matcher.group(group);
        } catch (Exception ex) {
            return null;
        }
    }

    public int getFilteredLineNumber() {
        return filteredLineNumber;
    }

    public String getFilteredFileName() {
        return filteredFileName;
    }

    /**
     * Splits on ##traceline## and rewrites each middle segment of four "##"-separated tokens into
     * "\tat path:line method()|n", |n being the TeamCity escape for a newline. Example:
     * "A##traceline##foo##/a/B.php##7##x##traceline##]" becomes "A\tat /a/B.php:7 foo()|n]".
     */
    @NotNull
    public static String getTrace(@NotNull final String line) {
        List<String> stringList = StringUtil.split(line, "##traceline##");
        if (stringList.size() <= 1) return line;

        final Iterator<String> iterator = stringList.iterator();
        final StringBuilder result = new StringBuilder();
        result.append(iterator.next());

        while (iterator.hasNext()) {
            final String traceLine = iterator.next();
            // The segment after the last marker is the message tail, not a frame.
            if (!iterator.hasNext()) {
                result.append(traceLine);
                break;
            }

            List<String> lineTokens = StringUtil.split(traceLine, "##");
            if (lineTokens.size() != 4) {
                if (lineTokens.size() > 0) {
                    result.append("\tat ").append(lineTokens.get(0)).append("|n");
                }
                continue;
            }

            final String method = lineTokens.get(0);
            final String path = lineTokens.get(1);
            final String lineNumber = lineTokens.get(2);

            final StringBuilder fileNameBuilder = new StringBuilder();
            fileNameBuilder.append(path).append(":").append(lineNumber).append(" ");

            final String functionName = method;

            fileNameBuilder.append(functionName).append("()");
            result.append("\tat ").append(fileNameBuilder.toString()).append("|n");
        }

        return result.toString();
    }

    /**
     * A failed-test message with details gets its trace expanded, ##exception becomes message plus
     * trace, and ##error becomes "type: message" with one frame or just the message; other lines,
     * and an ##exception that does not match, come back unchanged.
     */
    @NotNull
    public static String pretify(@NotNull final String line) {
        if (line.startsWith("##teamcity[testFailed") && line.contains("details")) {
            return getTrace(line);
        }

        if (line.startsWith("##exception")) {
            // Message and trace are single-quoted, so neither may contain an apostrophe.
            Pattern exceptionPattern = Pattern.compile("##exception\\Q[\\Emessage='([^']*)'\\strace='([^']*)'[^]]*\\Q]\\E");
            Matcher matcher = exceptionPattern.matcher(StringUtil.newBombedCharSequence(line, 1000L));
            if (matcher.find()) {
                final String message = matcher.group(1);
                final String trace = matcher.group(2);
                return message + "\n" + getTrace(trace);
            }
        }
        else if (line.startsWith("##error")) {
            // Here the message sits between # signs, so it cannot contain #.
            Pattern exceptionPattern = Pattern.compile("##error\\Q[\\Etype='([^']*)'\\smessage=#([^#]*)#\\sfile='([^']*)'\\sline='([^']*)'[^]]*\\Q]\\E");
            Matcher matcher = exceptionPattern.matcher(StringUtil.newBombedCharSequence(line, 1000L));
            if (matcher.find()) {
                final String type = matcher.group(1);
                final String message = matcher.group(2);
                final String file = matcher.group(3);
                final String lineNumber = matcher.group(4);
                return type + ": " + message + "\n" + "\tat " + file + ":" + lineNumber + "\n";
            }

            Pattern pattern = Pattern.compile("##error\\Q[\\Emessage=#([^#]*)#\\Q]\\E");
            matcher = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000L));
            if (matcher.find()) {
                return matcher.group(1);
            }

            // An ##error line in neither form yields empty text.
            return "";
        }
        return line;
    }
}
