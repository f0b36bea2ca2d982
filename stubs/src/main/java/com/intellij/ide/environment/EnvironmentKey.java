// Stand-in for the IDE platform's EnvironmentKey: the id of a value the IDE reads from its environment.
package com.intellij.ide.environment;

public final class EnvironmentKey {
  private final String myId;

  private EnvironmentKey(String id) {
    myId = id;
  }

  public static EnvironmentKey create(String id) {
    return new EnvironmentKey(id);
  }

  public String getId() {
    return myId;
  }
}
