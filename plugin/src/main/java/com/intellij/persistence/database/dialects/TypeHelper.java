package com.intellij.persistence.database.dialects;

import java.sql.Types;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a JDBC type with its length, precision and scale into the type name a dialect writes; null
 * when the dialect has no name of its own for the type.
 */
public class TypeHelper {
  @Nullable
  public String getTypeName(int jdbcType, int length, int precision, int scale) {
    switch (jdbcType) {
      case Types.CHAR: return sized("CHAR", length);
      case Types.VARCHAR: return sized("VARCHAR", length);
      case Types.DECIMAL: return precision > 0 ? "DECIMAL(" + precision + "," + scale + ")" : "DECIMAL";
      case Types.NUMERIC: return precision > 0 ? "NUMERIC(" + precision + "," + scale + ")" : "NUMERIC";
      case Types.INTEGER: return "INTEGER";
      case Types.SMALLINT: return "SMALLINT";
      case Types.BIGINT: return "BIGINT";
      case Types.DOUBLE: return "DOUBLE PRECISION";
      case Types.REAL: return "REAL";
      case Types.BOOLEAN: return "BOOLEAN";
      case Types.DATE: return "DATE";
      case Types.TIME: return "TIME";
      case Types.TIMESTAMP: return "TIMESTAMP";
      default: return null;
    }
  }

  private static String sized(String name, int length) {
    return length > 0 ? name + "(" + length + ")" : name;
  }

  /**
   * SQLite keeps a value in one of five storage classes, so every type maps to the name of its
   * affinity: INTEGER, REAL, NUMERIC, TEXT or BLOB.
   */
  public static class SqliteTypeHelper extends TypeHelper {
    @Override
    public String getTypeName(int jdbcType, int length, int precision, int scale) {
      switch (jdbcType) {
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.BIT: return "INTEGER";
        case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return "REAL";
        case Types.DECIMAL: case Types.NUMERIC: case Types.BOOLEAN: case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
          return "NUMERIC";
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.CLOB:
          return "TEXT";
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "BLOB";
        default: return null;
      }
    }
  }
}
