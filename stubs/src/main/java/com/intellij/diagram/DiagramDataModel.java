// Stand-in for the IDE platform's DiagramDataModel: the nodes and edges of a diagram, kept up to date with the code.
package com.intellij.diagram;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class DiagramDataModel<T> implements Disposable {
  private final Project myProject;
  private final DiagramProvider<T> myProvider;
  private DiagramBuilder myBuilder;

  protected DiagramDataModel(Project project, DiagramProvider<T> provider) {
    myProject = project;
    myProvider = provider;
  }

  public Project getProject() {
    return myProject;
  }

  public @NotNull DiagramProvider<T> getProvider() {
    return myProvider;
  }

  public DiagramBuilder getBuilder() {
    return myBuilder;
  }

  public void setBuilder(DiagramBuilder builder) {
    myBuilder = builder;
  }

  public abstract @NotNull Collection<? extends DiagramNode<T>> getNodes();

  public abstract @NotNull Collection<? extends DiagramEdge<T>> getEdges();

  public abstract @NotNull String getNodeName(DiagramNode<T> node);

  public abstract DiagramNode<T> addElement(T element);

  public abstract void refreshDataModel();

  public abstract @NotNull ModificationTracker getModificationTracker();

  public void removeNode(DiagramNode<T> node) {
  }

  public void removeEdge(DiagramEdge<T> edge) {
  }

  public boolean hasElement(T element) {
    for (DiagramNode<T> node : getNodes()) {
      if (node.getIdentifyingElement().equals(element)) return true;
    }
    return false;
  }

  public DiagramEdge<T> createEdge(@NotNull DiagramNode<T> from, @NotNull DiagramNode<T> to) {
    return null;
  }

  public boolean isPsiListener() {
    return false;
  }

  @Override
  public void dispose() {
  }
}
