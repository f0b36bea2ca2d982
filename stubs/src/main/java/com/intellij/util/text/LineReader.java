// Stand-in for the IDE platform's LineReader: reads a stream as lines of bytes, without the line ends.
package com.intellij.util.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

public class LineReader {
  private final PushbackInputStream myIn;

  public LineReader(InputStream in) {
    myIn = new PushbackInputStream(in, 1);
  }

  public List<byte[]> readLines() throws IOException {
    List<byte[]> lines = new ArrayList<>();
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    boolean pending = false;
    int b;
    while ((b = myIn.read()) != -1) {
      if (b == '\n' || b == '\r') {
        if (b == '\r') {
          int next = myIn.read();
          if (next != '\n' && next != -1) myIn.unread(next);
        }
        lines.add(line.toByteArray());
        line.reset();
        pending = false;
        continue;
      }
      line.write(b);
      pending = true;
    }
    if (pending) lines.add(line.toByteArray());
    return lines;
  }
}
