// Stand-in for the IDE platform's JavaModuleSourceRootTypes: the sets of Java source root types.
package org.jetbrains.jps.model.java;

import java.util.Set;

public final class JavaModuleSourceRootTypes {
  public static final Set<JavaSourceRootType> SOURCES = Set.of(JavaSourceRootType.SOURCE, JavaSourceRootType.TEST_SOURCE);
}
