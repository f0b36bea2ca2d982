// Stand-in for the database plug-in's DdlBuilder: collects the text of SQL statements, word by word.
package com.intellij.database.util;

import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasObject;

import java.util.ArrayList;
import java.util.List;

public class DdlBuilder {
  private final StringBuilder myText = new StringBuilder();
  private final List<String> myStatements = new ArrayList<>();

  /** A place in the text to come back to. */
  public final class Marker {
    public final int offset;

    Marker(int offset) {
      this.offset = offset;
    }

    /** The text written since the mark. */
    public String extract() {
      return myText.substring(offset);
    }

    public void replace(String replacement) {
      myText.replace(offset, myText.length(), replacement);
    }

    public void finish() {
    }
  }

  public DdlBuilder plain(String s) {
    myText.append(s);
    return this;
  }

  public DdlBuilder keyword(String keyword) {
    return plain(keyword);
  }

  public DdlBuilder keywords(String... keywords) {
    return plain(String.join(" ", keywords));
  }

  public DdlBuilder symbol(String symbol) {
    return plain(symbol);
  }

  public DdlBuilder space() {
    return plain(" ");
  }

  public DdlBuilder space(int count) {
    return plain(" ".repeat(count));
  }

  public DdlBuilder literal(String text) {
    return plain(text);
  }

  public DdlBuilder newLine() {
    return plain("\n");
  }

  public DdlBuilder identifier(String name) {
    return plain(name);
  }

  public DdlBuilder identifier(DasObject object, String name) {
    return plain(name);
  }

  public DdlBuilder identifier(DasArgument argument, String name) {
    return plain(name);
  }

  public DdlBuilder constraintRef(DasObject constraint, String name) {
    return plain(name);
  }

  public DdlBuilder newName(String name) {
    return plain(name);
  }

  public DdlBuilder columnRef(DasColumn column) {
    return plain(column.getName());
  }

  /** The object's name, after its parent's when it has one. */
  public DdlBuilder qualifiedRef(DasObject object) {
    DasObject parent = object.getDasParent();
    return plain(parent == null || parent.getName() == null ? object.getName() : parent.getName() + "." + object.getName());
  }

  public DdlBuilder qualifiedRefOpt(DasObject qualifier, DasObject object, String name) {
    return plain(qualifier == null || qualifier.getName() == null ? name : qualifier.getName() + "." + name);
  }

  /** The new name of the object, qualified like the object. */
  public DdlBuilder qualifiedRefOpt(DasObject object, String name) {
    return qualifiedRefOpt(object == null ? null : object.getDasParent(), object, name);
  }

  /** The name after its qualifier's name when there is one; the further qualifier parts are not written here. */
  public DdlBuilder qualifiedRef(DasObject object, String name, DasObject qualifier, String qualifierName, String catalog,
                                 String catalogName, String server, String serverName) {
    return plain(qualifierName == null || qualifierName.isEmpty() ? name : qualifierName + "." + name);
  }

  public DdlBuilder pushDefaultSchema(com.intellij.database.vfs.ObjectPath schema) {
    return this;
  }

  public DdlBuilder popDefaultSchema() {
    return this;
  }

  public DdlBuilder type(String type) {
    return plain(type);
  }

  public DdlBuilder type(DasColumn column) {
    return this;
  }

  public DdlBuilder type(DasArgument argument) {
    return this;
  }

  /** Ends the statement written so far and starts the next one. */
  public DdlBuilder newStatement() {
    if (myText.length() > 0) myStatements.add(myText.toString());
    myText.setLength(0);
    return this;
  }

  public Marker mark() {
    return new Marker(myText.length());
  }

  public DdlBuilder withDialect(DatabaseDialectEx dialect) {
    return this;
  }

  public DdlBuilder qualifyReferences(boolean qualify) {
    return this;
  }

  public DdlBuilder splitStatements(boolean split) {
    return this;
  }

  public DdlBuilder quoteIdentifiers(boolean quote) {
    return this;
  }

  public DdlBuilder suppressQuoteConstraints(boolean suppress) {
    return this;
  }

  public String getStatement() {
    return myText.toString();
  }

  /** Every statement, the one being written last. */
  public List<String> getStatements() {
    List<String> all = new ArrayList<>(myStatements);
    if (myText.length() > 0) all.add(myText.toString());
    return all;
  }
}
