// Stand-in for the IDE platform's DiagramVfsResolver: saves a diagram element as a name and finds it again.
package com.intellij.diagram;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface DiagramVfsResolver<T> {
  String getQualifiedName(T element);

  T resolveElementByFQN(String fqn, @NotNull Project project);
}
