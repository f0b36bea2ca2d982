// Stand-in for the database plug-in's IntrospectionScope: the schemas to introspect, kept as their exported text.
package com.intellij.database.introspection;

import java.util.Objects;

public final class IntrospectionScope {
  public static final IntrospectionScope EMPTY_SCOPE = new IntrospectionScope("");

  private final String myState;

  public IntrospectionScope(String state) {
    myState = state == null ? "" : state;
  }

  public String exportState() {
    return myState;
  }

  public boolean isEmpty() {
    return myState.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof IntrospectionScope && Objects.equals(myState, ((IntrospectionScope)o).myState);
  }

  @Override
  public int hashCode() {
    return myState.hashCode();
  }
}
