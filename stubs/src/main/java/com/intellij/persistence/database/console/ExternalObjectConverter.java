// Stand-in for the database plug-in's ExternalObjectConverter: cell values as text, and large values kept aside.
package com.intellij.persistence.database.console;

import com.intellij.persistence.run.TabularDataHandler;

import java.io.File;
import java.nio.charset.Charset;

public class ExternalObjectConverter {
  public static class ClobInfo {
    public final String data;
    public final boolean truncated;

    public ClobInfo(String data, boolean truncated) {
      this.data = data;
      this.truncated = truncated;
    }
  }

  public static class BlobInfo {
    public final byte[] data;

    public BlobInfo(byte[] data) {
      this.data = data;
    }
  }

  public static class FileBlobInfo {
    public final File file;

    public FileBlobInfo(File file) {
      this.file = file;
    }
  }

  public static class FileClobInfo {
    public final File file;
    public final Charset charset;

    public FileClobInfo(File file, Charset charset) {
      this.file = file;
      this.charset = charset;
    }
  }

  public String objectToString(Object value, TabularDataHandler.Column column) {
    if (value == null) return null;
    if (value instanceof ClobInfo) return ((ClobInfo)value).data;
    if (value instanceof byte[]) return "<" + ((byte[])value).length + " bytes>";
    return String.valueOf(value);
  }
}
