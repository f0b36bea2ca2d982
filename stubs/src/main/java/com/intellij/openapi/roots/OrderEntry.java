// Stand-in for the IDE platform's OrderEntry: one entry of a module's dependencies.
package com.intellij.openapi.roots;

public interface OrderEntry {
  String getPresentableName();
}
