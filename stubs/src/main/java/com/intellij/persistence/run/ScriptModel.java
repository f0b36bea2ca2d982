// Stand-in for the database plug-in's ScriptModel: the statements of an SQL script, split at semicolons outside quotes,
// comments (-- to the line's end, /* */) and dollar-quoted bodies ($$ ... $$, $tag$ ... $tag$); in MySQL's dialect (and
// MariaDB's) also outside backticks and # comments, with backslash escapes inside quotes, and a line "DELIMITER x" (not a
// statement) makes x the statements' end from there on, as the mysql client reads it.
package com.intellij.persistence.run;

import com.intellij.openapi.editor.Document;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptModel {
  private static final Pattern DOLLAR_TAG = Pattern.compile("\\$[A-Za-z_]*\\$");
  private static final Pattern DELIMITER = Pattern.compile("(?i)[ \t]*delimiter[ \t]+(\\S+)[^\n]*\n?");
  private final List<String> myStatements = new ArrayList<>();
  private final boolean myMysql;

  public ScriptModel(boolean mysql) {
    myMysql = mysql;
  }

  public void documentChanged(Document document) {
    myStatements.clear();
    if (document == null) return;
    String text = document.getText();
    StringBuilder current = new StringBuilder();
    String delimiter = ";";
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int end = i + 1;
      Matcher line = myMysql && (i == 0 || text.charAt(i - 1) == '\n') ? DELIMITER.matcher(text).region(i, text.length()) : null;
      if (line != null && line.lookingAt()) {
        delimiter = line.group(1);
        i = line.end();
        continue;
      }
      if (text.startsWith(delimiter, i)) {
        add(current);
        i += delimiter.length();
        continue;
      }
      if (c == '\'' || c == '"' || myMysql && c == '`') {
        end = i + 1;
        while (end < text.length() && text.charAt(end) != c) end += myMysql && c != '`' && text.charAt(end) == '\\' ? 2 : 1;
        end = end < text.length() ? end + 1 : 0;
      }
      else if (text.startsWith("--", i) || myMysql && c == '#') {
        end = text.indexOf('\n', i) + 1;
      }
      else if (text.startsWith("/*", i)) {
        end = text.indexOf("*/", i + 2) + 2;
        if (end == 1) end = 0;
      }
      else if (c == '$') {
        Matcher tag = DOLLAR_TAG.matcher(text).region(i, text.length());
        if (tag.lookingAt()) {
          int close = text.indexOf(tag.group(), tag.end());
          end = close < 0 ? 0 : close + tag.group().length();
        }
      }
      if (end <= i) end = text.length();
      current.append(text, i, end);
      i = end;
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
