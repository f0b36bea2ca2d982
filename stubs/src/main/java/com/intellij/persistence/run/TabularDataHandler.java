// Stand-in for the database plug-in's TabularDataHandler: receives the columns and rows of a query result.
package com.intellij.persistence.run;

import java.util.List;

public interface TabularDataHandler {
  class Column {
    public final int columnNum;
    public final String name;
    public final int type;
    public final String typeName;
    public final String clazz;
    public final String catalog;
    public final String schema;
    public final String table;

    public Column(int columnNum, String name, int type, String typeName, String clazz) {
      this(columnNum, name, type, typeName, clazz, null, null, null);
    }

    public Column(int columnNum, String name, int type, String typeName, String clazz, String catalog, String schema, String table) {
      this.columnNum = columnNum;
      this.name = name;
      this.type = type;
      this.typeName = typeName;
      this.clazz = clazz;
      this.catalog = catalog;
      this.schema = schema;
      this.table = table;
    }
  }

  class Row {
    public final int rowNum;
    public final Object[] values;

    public Row(int rowNum, Object[] values) {
      this.rowNum = rowNum;
      this.values = values;
    }
  }

  /** Turns the values of a result into cell values. */
  interface ValuesExtractor {
    Converter getConverter();

    /** The cell's value as plain text. */
    String getPlainValue(Column column, Row row);

    /** Appends the chosen columns of the rows as text. */
    void extractValues(StringBuilder sb, Column[] columns, List<Row> rows, boolean withHeader, int[] selectedColumns);

    /** The formats dates and times are shown in. */
    interface Converter {
      java.text.SimpleDateFormat getDateFormat();

      java.text.SimpleDateFormat getTimeFormat();

      java.text.SimpleDateFormat getTimestampFormat();

      /** The value as the column's cells hold it. */
      Object objectToObject(Object value, Column column);
    }
  }

  int getPageSize();

  void setColumns(String query, Column[] columns, int firstRowNum);

  void addRows(List<Row> rows);

  void afterLastRowAdded(int total);

  void rowDeleted(int rowNum);

  void rowUpdated(Row row, int columnNum);

  Object convertObject(Object value, Column column);
}
