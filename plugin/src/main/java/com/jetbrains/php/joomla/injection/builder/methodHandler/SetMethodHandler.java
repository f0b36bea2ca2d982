/*
 * Wraps the text of a set call in SQL taken from the JDatabaseQuery: the prefix is the stored
 * insert or update element followed by " set ", and the suffix is the stored where and order
 * elements.
 */
package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;
import com.jetbrains.php.joomla.injection.builder.JDbQueryElement;

import org.jetbrains.annotations.NotNull;

public class SetMethodHandler implements MethodHandler {
  public @NotNull String getPrefix(JDatabaseQuery query) {

    JDbQueryElement sqlInsert = query.getInsert();
    JDbQueryElement sqlUpdate = query.getUpdate();

    // If both insert and update are stored, insert wins; with neither, the prefix is empty.
    if (sqlInsert != null)
      return sqlInsert.toString() + " set ";
    if (sqlUpdate != null)
      return sqlUpdate.toString() + " set ";

    return "";
  }

  public @NotNull String getSuffix(JDatabaseQuery query) {
    JDbQueryElement where = query.getWhere();
    JDbQueryElement order = query.getOrder();

    // Where and order are joined with no separator between them, and each missing one adds
    // nothing.
    return (where != null ? where.toString() : "") +
      (order != null ? order : "");
  }

  public @NotNull String getMethodName() {
    return "set";
  }
}
