// Stand-in for the database plug-in's ScriptModel: the statements of an SQL script, split at semicolons outside quotes.
package com.intellij.persistence.run;

import com.intellij.openapi.editor.Document;

import java.util.ArrayList;
import java.util.List;

public class ScriptModel {
  private final List<String> myStatements = new ArrayList<>();

  public void documentChanged(Document document) {
    myStatements.clear();
    if (document == null) return;
    String text = document.getText();
    StringBuilder current = new StringBuilder();
    char quote = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quote != 0) {
        if (c == quote) quote = 0;
      }
      else if (c == '\'' || c == '"') {
        quote = c;
      }
      else if (c == ';') {
        add(current);
        continue;
      }
      current.append(c);
    }
    add(current);
  }

  private void add(StringBuilder statement) {
    String s = statement.toString().trim();
    if (!s.isEmpty()) myStatements.add(s);
    statement.setLength(0);
  }

  public int getStatementsCount() {
    return myStatements.size();
  }

  public String getStatementText(int index, boolean withDelimiter) {
    return withDelimiter ? myStatements.get(index) + ";" : myStatements.get(index);
  }
}
