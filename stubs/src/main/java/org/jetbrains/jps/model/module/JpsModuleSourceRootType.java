// Stand-in for the IDE platform's JpsModuleSourceRootType: a kind of module source root, with properties of type P.
package org.jetbrains.jps.model.module;

public abstract class JpsModuleSourceRootType<P> {
  public boolean isForTests() {
    return false;
  }
}
