// Stand-in for the IDE platform's JpsJavaExtensionService: creates the properties of source roots.
package org.jetbrains.jps.model.java;

public class JpsJavaExtensionService {
  private static final JpsJavaExtensionService INSTANCE = new JpsJavaExtensionService();

  public static JpsJavaExtensionService getInstance() {
    return INSTANCE;
  }

  public JavaSourceRootProperties createSourceRootProperties(String packagePrefix) {
    return new JavaSourceRootProperties(packagePrefix);
  }
}
