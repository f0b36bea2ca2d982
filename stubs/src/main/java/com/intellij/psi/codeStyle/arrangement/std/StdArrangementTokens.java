// Stand-in for the IDE platform's StdArrangementTokens: the standard entry type, modifier, grouping and order tokens.
package com.intellij.psi.codeStyle.arrangement.std;

/**
 * Fewer tokens than the platform class, which also has a PACKAGE_PRIVATE modifier.
 */
public final class StdArrangementTokens {
  private StdArrangementTokens() {
  }

  /**
   * Display text is the id lower-cased with underscores as spaces, so DEPENDENT_METHODS shows as
   * "dependent methods"; the platform reads its display texts from message bundles.
   */
  private static ArrangementSettingsToken token(String id) {
    return new ArrangementSettingsToken(id, id.toLowerCase().replace('_', ' '));
  }

  public static final class EntryType {
    public static final ArrangementSettingsToken NAMESPACE = token("NAMESPACE");
    public static final ArrangementSettingsToken CLASS = token("CLASS");
    public static final ArrangementSettingsToken INTERFACE = token("INTERFACE");
    public static final ArrangementSettingsToken TRAIT = token("TRAIT");
    public static final ArrangementSettingsToken CONST = token("CONST");
    public static final ArrangementSettingsToken FIELD = token("FIELD");
    public static final ArrangementSettingsToken CONSTRUCTOR = token("CONSTRUCTOR");
    public static final ArrangementSettingsToken METHOD = token("METHOD");

    private EntryType() {
    }
  }

  public static final class Modifier {
    public static final ArrangementSettingsToken PUBLIC = token("PUBLIC");
    public static final ArrangementSettingsToken PROTECTED = token("PROTECTED");
    public static final ArrangementSettingsToken PRIVATE = token("PRIVATE");
    public static final ArrangementSettingsToken STATIC = token("STATIC");
    public static final ArrangementSettingsToken FINAL = token("FINAL");
    public static final ArrangementSettingsToken ABSTRACT = token("ABSTRACT");

    private Modifier() {
    }
  }

  public static final class Grouping {
    public static final ArrangementSettingsToken GETTERS_AND_SETTERS = token("GETTERS_AND_SETTERS");
    public static final ArrangementSettingsToken OVERRIDDEN_METHODS = token("OVERRIDDEN_METHODS");
    public static final ArrangementSettingsToken DEPENDENT_METHODS = token("DEPENDENT_METHODS");

    private Grouping() {
    }
  }

  public static final class Order {
    public static final ArrangementSettingsToken KEEP = token("KEEP");
    public static final ArrangementSettingsToken BY_NAME = token("BY_NAME");
    public static final ArrangementSettingsToken DEPTH_FIRST = token("DEPTH_FIRST");
    public static final ArrangementSettingsToken BREADTH_FIRST = token("BREADTH_FIRST");

    private Order() {
    }
  }
}
