// Stand-in for the IDE platform's IOUtil: strings on data streams.
package com.intellij.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class IOUtil {
  private IOUtil() {
  }

  public static void writeUTF(DataOutput out, String value) throws IOException {
    out.writeUTF(value);
  }

  public static String readUTF(DataInput in) throws IOException {
    return in.readUTF();
  }
}
