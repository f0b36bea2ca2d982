// Stand-in for the IDE platform's RefEntity: a node of the reference graph that global inspections build.
package com.intellij.codeInspection.reference;

public interface RefEntity {
  String getName();

  default void accept(@org.jetbrains.annotations.NotNull RefVisitor visitor) {
    visitor.visitElement(this);
  }
}
