// Stand-in for the database plug-in's DBIntrospectionOptions: which routine sources introspection loads.
package com.intellij.database.introspection;

public final class DBIntrospectionOptions {
  public enum SourceLoading { USER_SOURCES, ALL_SOURCES, NONE }

  private DBIntrospectionOptions() {
  }
}
