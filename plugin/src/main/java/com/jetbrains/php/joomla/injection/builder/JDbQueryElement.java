/*
 * Tree node for the query model: a keyword or text fragment with child nodes, which toString
 * renders recursively as SQL-like text.
 */
package com.jetbrains.php.joomla.injection.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class JDbQueryElement {

  public final String myName;
  public final List<JDbQueryElement> myElements;

  public JDbQueryElement(String name, List<JDbQueryElement> elements) {
    myName = name;
    myElements = elements;
  }


  public JDbQueryElement(String name) {
    this(name, new ArrayList<>());
  }

  public JDbQueryElement(String name, JDbQueryElement query) {
    this(name);
    myElements.add(query);
  }

  /**
   * Renders the name, a space, then the children joined by ', '. The name '()' renders as ' (a , b
   * )', because each leaf keeps its trailing space.
   */
  @Override
  public String toString() {
    final boolean isColumns = myName.equals("()");
    String toReturn = isColumns ? myName.substring(0, myName.length() - 2) : myName;
    toReturn += " ";
    if (myElements.size() > 0) {
      if (isColumns) {
        toReturn += ("(");
      }
      toReturn += myElements.stream().map(i -> i.toString()).collect(Collectors.joining(", "));
      if (isColumns) {
        toReturn += (")");
      }
    }
    return toReturn;
  }
}
