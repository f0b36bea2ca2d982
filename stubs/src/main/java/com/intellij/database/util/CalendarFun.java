// Stand-in for the database plug-in's CalendarFun: timestamps as "yyyy-MM-dd HH:mm:ss" text in UTC.
package com.intellij.database.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class CalendarFun {
  private CalendarFun() {
  }

  private static SimpleDateFormat format() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f;
  }

  public static String export(Date date) {
    return format().format(date);
  }

  public static Date importSqlDateTime(String text) {
    try {
      return text == null || text.isEmpty() ? null : format().parse(text.trim());
    }
    catch (ParseException e) {
      return null;
    }
  }
}
