// Stand-in for the IDE platform's AbstractDiagramNodeContentManager: a content manager to extend.
package com.intellij.diagram;

public abstract class AbstractDiagramNodeContentManager implements DiagramNodeContentManager {
}
