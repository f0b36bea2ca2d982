// Stand-in for the IDE platform's DiagramState: the view settings of an open diagram.
package com.intellij.diagram.presentation;

public interface DiagramState {
}
