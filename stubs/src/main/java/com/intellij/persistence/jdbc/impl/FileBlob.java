// Stand-in for the database plug-in's FileBlob: a BLOB whose bytes come from a file.
package com.intellij.persistence.jdbc.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

public class FileBlob extends javax.sql.rowset.serial.SerialBlob {
  public FileBlob(File file) throws SQLException {
    super(read(file));
  }

  private static byte[] read(File file) throws SQLException {
    try {
      return Files.readAllBytes(file.toPath());
    }
    catch (IOException e) {
      throw new SQLException(e);
    }
  }
}
