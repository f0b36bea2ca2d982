// Stand-in for the IDE platform's JpsModuleSourceRoot: a source root's type and properties.
package org.jetbrains.jps.model.module;

import java.util.Set;

public class JpsModuleSourceRoot {
  private final JpsModuleSourceRootType<?> myType;
  private final Object myProperties;

  public <P> JpsModuleSourceRoot(JpsModuleSourceRootType<P> type, P properties) {
    myType = type;
    myProperties = properties;
  }

  public JpsModuleSourceRootType<?> getRootType() {
    return myType;
  }

  /** The root's properties when its type is one of the given types, else null. */
  @SuppressWarnings("unchecked")
  public <P> P getProperties(Set<? extends JpsModuleSourceRootType<P>> types) {
    return types.contains(myType) ? (P)myProperties : null;
  }
}
