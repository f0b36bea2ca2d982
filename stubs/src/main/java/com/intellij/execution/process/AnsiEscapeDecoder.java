// Stand-in for the IDE platform's AnsiEscapeDecoder: splits process output at ANSI colour escapes into text chunks with a colour key each.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnsiEscapeDecoder {
  private static final Map<String, Key<Object>> ourColorKeys = new ConcurrentHashMap<>();

  /** Takes colored text one chunk at a time. */
  public interface ColoredTextAcceptor {
    void coloredTextAvailable(@NotNull String text, @NotNull Key attributes);
  }

  /** Takes all chunks of one piece of output at once. */
  public interface ColoredChunksAcceptor extends ColoredTextAcceptor {
    void coloredChunksAvailable(@NotNull List<Pair<String, Key>> chunks);

    @Override
    default void coloredTextAvailable(@NotNull String text, @NotNull Key attributes) {
      List<Pair<String, Key>> chunks = new ArrayList<>();
      chunks.add(Pair.create(text, attributes));
      coloredChunksAvailable(chunks);
    }
  }

  /**
   * Splits the text at escape sequences ESC [ ... m. Plain text keeps the output type; text after a
   * colour sequence gets a key named after the output type and the sequence (ESC[0m returns to plain).
   */
  public void escapeText(@NotNull String text, @NotNull Key outputType, @NotNull ColoredTextAcceptor acceptor) {
    List<Pair<String, Key>> chunks = new ArrayList<>();
    Key current = outputType;
    int pos = 0;
    while (pos < text.length()) {
      int esc = text.indexOf("\u001B[", pos);
      if (esc < 0) {
        chunks.add(Pair.create(text.substring(pos), current));
        break;
      }
      if (esc > pos) chunks.add(Pair.create(text.substring(pos, esc), current));
      int end = text.indexOf('m', esc);
      if (end < 0) {
        chunks.add(Pair.create(text.substring(esc), current));
        break;
      }
      String code = text.substring(esc + 2, end);
      current = code.isEmpty() || code.equals("0") ? outputType
                : ourColorKeys.computeIfAbsent(outputType + ":" + code, name -> new Key<>(name));
      pos = end + 1;
    }
    if (acceptor instanceof ColoredChunksAcceptor) {
      ((ColoredChunksAcceptor)acceptor).coloredChunksAvailable(chunks);
    }
    else {
      for (Pair<String, Key> chunk : chunks) acceptor.coloredTextAvailable(chunk.first, chunk.second);
    }
  }
}
