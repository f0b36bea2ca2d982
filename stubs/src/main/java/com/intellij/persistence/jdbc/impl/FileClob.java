// Stand-in for the database plug-in's FileClob: a CLOB whose text comes from a file.
package com.intellij.persistence.jdbc.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.SQLException;

public class FileClob extends javax.sql.rowset.serial.SerialClob {
  public FileClob(File file, Charset charset) throws SQLException {
    super(read(file, charset));
  }

  private static char[] read(File file, Charset charset) throws SQLException {
    try {
      return new String(Files.readAllBytes(file.toPath()), charset).toCharArray();
    }
    catch (IOException e) {
      throw new SQLException(e);
    }
  }
}
