// Stand-in for the database plug-in's IntrospectionScopes: reads scopes from their stored forms.
package com.intellij.database.introspection;

public final class IntrospectionScopes {
  private IntrospectionScopes() {
  }

  public static IntrospectionScope importScope(String text) {
    return text == null || text.isEmpty() ? IntrospectionScope.EMPTY_SCOPE : new IntrospectionScope(text);
  }

  public static IntrospectionScope fromSchemaPattern(String pattern) {
    return importScope(pattern);
  }

  /** The stand-in keeps MySQL's database/schema levels as they are. */
  public static IntrospectionScope invertIf(IntrospectionScope scope, boolean invert) {
    return scope;
  }
}
