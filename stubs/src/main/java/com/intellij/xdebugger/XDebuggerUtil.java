// Stand-in for the IDE platform's XDebuggerUtil: makes source positions from a file and a line or an offset.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() {
    return INSTANCE;
  }

  public @Nullable XSourcePosition createPosition(@Nullable VirtualFile file, int line) {
    if (file == null || line < 0) return null;
    String text = textOf(file);
    int offset = 0;
    for (int l = 0; l < line && offset >= 0; l++) {
      offset = text.indexOf('\n', offset);
      if (offset >= 0) offset++;
    }
    return offset < 0 ? null : position(file, line, offset);
  }

  public @Nullable XSourcePosition createPositionByOffset(@Nullable VirtualFile file, int offset) {
    if (file == null || offset < 0) return null;
    String text = textOf(file);
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return position(file, line, offset);
  }

  private static String textOf(VirtualFile file) {
    try {
      return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }

  private static XSourcePosition position(VirtualFile file, int line, int offset) {
    return new XSourcePosition() {
      @Override
      public int getLine() {
        return line;
      }

      @Override
      public int getOffset() {
        return offset;
      }

      @Override
      public VirtualFile getFile() {
        return file;
      }
    };
  }
}
