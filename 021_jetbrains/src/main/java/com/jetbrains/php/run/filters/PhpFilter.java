/*
 * Turns console output lines into clickable links to local files. Subclasses parse one line into a
 * MyResult with a file name, a one-based line number and highlight offsets. The final applyFilter
 * then resolves that name through the path mapper and moves the offsets into console-wide
 * positions. Lines with no match or no resolvable file get no link.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFilter implements Filter {

  protected static String DISK_PATTERN = "\\p{Alpha}:";
  protected static String FILENAME_PATTERN = "[^:<>/\\?\\\\]+";
  protected static String EXTENSION_PATTERN = "\\.[^:<>/\\?\\\\]+";
  /**
   * A slash or backslash, then any colon-free run, a name and an optional extension; the
   * whole-filename form also allows a leading drive such as "C:".
   */
  protected static String PATTERN = "(?:/|\\\\)[^:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")?";
  protected static String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?" + PATTERN;

  private final Project myProject;
  private final PhpPathMapper myPathMapper;

  public PhpFilter(@NotNull final Project project, @NotNull final PhpPathMapper pathMapper) {
    myPathMapper = pathMapper;
    myProject = project;
  }

  @Override
  public final Result applyFilter(final String line, final int entireLength) {
    final MyResult result = applyFilter(line);
    if (result == null) {
      return null;
    }
    VirtualFile localFile = myPathMapper.getLocalFile(result.getFileName());
    if (localFile == null) {
      return null;
    }
    // MyResult line numbers are one-based, while the hyperlink expects a zero-based line.
    HyperlinkInfo hyperlinkInfo = new OpenFileHyperlinkInfo(myProject, localFile, result.getLineNumber() - 1);
    // entireLength - line.length() is where this line begins. For example, with entireLength 100,
    // length 30, start 5 and end 12, the range is 75 to 83, since the end offset counts as
    // inclusive.
    return new Result(entireLength - line.length() + result.getHighlightStartOffset(),
                      entireLength - (line.length() - result.getHighlightEndOffset()) + 1, hyperlinkInfo);
  }

  /**
   * Returns null when the line holds no file reference; offsets are relative to the line.
   */
  @Nullable
  public abstract MyResult applyFilter(@NotNull String line);


  public static class MyResult {
    @NotNull
    private final String myFileName;
    private final int myLineNumber;
    private final int myHighlightStartOffset;
    private final int myHighlightEndOffset;

    public MyResult(@NotNull final String fileName, final int lineNumber, final int start, final int end) {
      myFileName = fileName;
      myLineNumber = lineNumber;
      myHighlightStartOffset = start;
      myHighlightEndOffset = end;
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
