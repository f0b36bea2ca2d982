/*
 * Standard SQL dialect and the base of PostgresqlDialect and SybaseDialect, which override only
 * the display name, the product check and the primary-key drop. Index creation goes to
 * DialectUtils.getCreateIndexSQL, and routine heads are written here from the first prototype.
 * View and procedure definitions and auto-increment columns throw UnsupportedOperationException
 * with text from DialectUtils.getUnsupportedMessage. Check options for views and correlated
 * subqueries are reported as supported.
 */
package com.intellij.persistence.database.dialects;

import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.DatabaseTypedElementInfo;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.psi.DbProcedureElement;
import com.intellij.util.ArrayUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Standard SQL, for servers no other dialect recognizes.
 */
public class GenericDialect extends AbstractDatabaseDialect {
  /**
   * Shared instance; the public constructor also serves the subclasses' own instances.
   */
  public static final GenericDialect INSTANCE = new GenericDialect();

  public GenericDialect() {
    super(new TypeHelper());
  }

  @NotNull
  public String getDisplayName() {
    return "Generic SQL";
  }

  /**
   * The identifier is qualified by the qualifier's schema and catalog, not by the qualifier's own
   * name.
   */
  @NotNull
  public DdlBuilder qualifiedIdentifier(DdlBuilder builder, @NotNull String identifier, @NotNull DatabaseElementInfo qualifier) {
    return builder.qualifiedRef(identifier, qualifier.getSchema(), qualifier.getCatalog(), null, this);
  }

  /**
   * The modifier, location and post-modifier strings are not used, so the index is written from
   * indexInfo alone.
   */
  @NotNull
  public DdlBuilder sqlCreateIndex(@NotNull DdlBuilder builder, @NotNull DatabaseTableKeyInfo indexInfo, @NotNull String modifierString,
                                   @NotNull String locationString, @NotNull String postModifierString) {
    return DialectUtils.getCreateIndexSQL(builder, indexInfo, this);
  }

  /**
   * Writes the head of a routine definition: its kind, name, parameters and, for a function, the
   * return type.
   */
  @NotNull
  public DdlBuilder sqlDefineProcedure(@NotNull DdlBuilder builder, @NotNull DbProcedureElement procedure) {
    // Only the first prototype is used. With none, the routine is written as a procedure with
    // empty parentheses.
    List<? extends DatabaseProcedureInfo.Prototype> prototypes = procedure.getPrototypes();
    DatabaseProcedureInfo.Prototype prototype = prototypes.isEmpty() ? null : prototypes.get(0);
    // A return type marks a function. Example: one parameter a of type INT returning INT gives
    // CREATE FUNCTION name(a INT) RETURNS INT.
    boolean function = prototype != null && prototype.getReturnType() != null;
    builder.keywords("CREATE", function ? "FUNCTION" : "PROCEDURE").space().qualifiedRef(procedure, this).symbol("(");
    if (prototype != null) {
      boolean first = true;
      for (DatabaseTypedElementInfo parameter : prototype.getParameters()) {
        if (!first) builder.symbol(",").space();
        first = false;
        builder.identifier(parameter.getName(), this).space().type(getTypeName(parameter));
      }
    }
    builder.symbol(")");
    // function is true only when prototype is non-null, so getReturnType is read from an existing
    // prototype.
    if (function) builder.space().keyword("RETURNS").space().type(getTypeName(prototype.getReturnType()));
    return builder;
  }

  @NotNull
  public DdlBuilder sqlAddColumnAutoIncrement(@NotNull DdlBuilder builder, @NotNull DatabaseColumnInfo column) {
    // Code 21 selects "adding an auto-increment column" for the message.
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 21));
  }

  /**
   * Returns false to match the throwing sqlViewDefinition, so callers check before calling it.
   */
  public boolean supportsViewDefinition() {
    return false;
  }

  @NotNull
  public String sqlViewDefinition(DatabaseElementInfo viewInfo) {
    // Code 25 selects "reading a view definition".
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 25));
  }

  public boolean supportsProcedureDefinition() {
    return false;
  }

  @NotNull
  public String sqlProcedureDefinition(DatabaseProcedureInfo procedureInfo) {
    // Code 27 selects "reading a procedure definition".
    throw new UnsupportedOperationException(DialectUtils.getUnsupportedMessage(this, 27));
  }

  public boolean supportsAccessMethods() {
    return false;
  }

  public boolean supportsCheckOptionsForViews() {
    return true;
  }

  /**
   * Empty, in line with supportsAccessMethods returning false.
   */
  public String[] getIndexAccessMethodsTypes() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  public String[] getIndexStorageOptions() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  public boolean supportsCorrelatedSubQuery() {
    return true;
  }
}
