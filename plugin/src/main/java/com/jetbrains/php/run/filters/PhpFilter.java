/*
 * Base class for console filters that parse one line into a MyResult holding a remote file name, a
 * 1-based line number and a highlight span relative to that line. The final applyFilter resolves
 * the file through the path mapper, shifts the span into whole-output offsets and returns a link
 * that opens the file at that line. Subclasses implement only the single-argument applyFilter. The
 * shared path patterns leave the extension optional, unlike PhpUnitFilter's.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFilter implements Filter {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.run.filters.PhpFilter");

  protected static String DISK_PATTERN = "\\p{Alpha}:";
  protected static String FILENAME_PATTERN = "[^:<>/\\?\\\\]+";
  protected static String EXTENSION_PATTERN = "\\.[^:<>/\\?\\\\]+";
  protected static String PATTERN = "(?:/|\\\\)[^:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")?";
  protected static String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?" + PATTERN;

  private final PhpPathMapper myPathMapper;
  private final Project myProject;

  public PhpFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    myPathMapper = pathMapper;
    myProject = project;
    if (LOG.isDebugEnabled()) {
      LOG.debug("Path mapper: " + pathMapper);
    }
  }

  @Nullable
  @Override
  public final Result applyFilter(final String line, final int entireLength) {
    MyResult result = applyFilter(line);

    if (result == null) {
      return null;
    }

    // A name the mapper can't resolve to a local file yields no link.
    VirtualFile localFile = myPathMapper.getLocalFile(result.getFileName());

    if (localFile == null) {
      return null;
    }

    // OpenFileHyperlinkInfo takes a zero-based line, so the 1-based line number from the trace is
    // decremented.
    final HyperlinkInfo hyperlinkInfo = new OpenFileHyperlinkInfo(myProject,
                                                                  localFile,
                                                                  result.getLineNumber() - 1);

    // entireLength ends at the end of this line. For example, entireLength 300 and an 80-char line
    // put the line start at 220, so a span of 10 to 25 becomes 230 to 245.
    final int textStartOffset = entireLength - line.length();
    int highlightStartOffset = textStartOffset + result.getHighlightStartOffset();
    int highlightEndOffset = textStartOffset + result.getHighlightEndOffset();

    // A span that is reversed or falls outside the output is logged and dropped instead of being
    // returned.
    if (highlightStartOffset < 0 || highlightEndOffset > entireLength || highlightStartOffset > highlightEndOffset) {
      LOG.warn("Failed to highlight range at " + textStartOffset + ":(" + highlightStartOffset + ", " + highlightEndOffset +
               ") in '" + line + "'");
      return null;
    }

    return new Result(highlightStartOffset, highlightEndOffset, hyperlinkInfo);
  }

  @Nullable
  public abstract MyResult applyFilter(@NotNull final String textLine);

  /**
   * Immutable holder whose offsets are relative to the start of the line given to the
   * single-argument applyFilter.
   */
  public static class MyResult {
    @NotNull
    private final String myFileName;
    private final int myLineNumber;
    private final int myHighlightStartOffset;
    private final int myHighlightEndOffset;

    public MyResult(@NotNull String fileName, int lineNumber, int highlightStartOffset, int highlightEndOffset) {
      myFileName = fileName;
      myLineNumber = lineNumber;
      myHighlightStartOffset = highlightStartOffset;
      myHighlightEndOffset = highlightEndOffset;
    }

    @NotNull
    public String getFileName() {
      return myFileName;
    }

    public int getLineNumber() {
      return myLineNumber;
    }

    public int getHighlightStartOffset() {
      return myHighlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return myHighlightEndOffset;
    }
  }
}
