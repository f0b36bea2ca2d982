// Stand-in for the IDE platform's ImplementationsProvider: the "implementations" elements provider of a diagram.
package com.intellij.diagram.extras.providers;

import com.intellij.diagram.DiagramElementsProvider;

public abstract class ImplementationsProvider<T> implements DiagramElementsProvider<T> {
}
