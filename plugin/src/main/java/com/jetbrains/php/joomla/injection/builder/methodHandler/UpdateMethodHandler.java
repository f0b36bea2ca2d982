/*
 * Wraps the text of an update call: a fixed "update " prefix and a suffix built from the query's
 * joins, set, where and order elements, so the call reads as a whole UPDATE statement.
 */
package com.jetbrains.php.joomla.injection.builder.methodHandler;

import com.jetbrains.php.joomla.injection.builder.JDatabaseQuery;
import com.jetbrains.php.joomla.injection.builder.JDbQueryElement;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class UpdateMethodHandler implements MethodHandler {
  public @NotNull String getPrefix(JDatabaseQuery query) {
    return "update ";
  }

  public @NotNull String getSuffix(JDatabaseQuery query) {
    List<JDbQueryElement> joins = query.getJoins();
    JDbQueryElement set = query.getSet();
    JDbQueryElement where = query.getWhere();
    JDbQueryElement order = query.getOrder();

    // The suffix always starts with a space. Joins are joined with ", ", and set follows them
    // directly. Where and order each get a leading space even when absent, so with only set stored
    // the result is " " + set + "  ".
    return " " +
      (joins != null ? joins.stream()
        .map(JDbQueryElement::toString)
        .collect(Collectors.joining(", ")) : "") +
      (set != null ? set : "") + " " +
      (where != null ? where : "") + " " +
      (order != null ? order : "");
  }

  public @NotNull String getMethodName() {
    return "update";
  }
}
