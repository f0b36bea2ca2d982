// Stand-in for the IDE platform's AbstractTreeNode: a node of a tree view that shows a value.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Objects;

public abstract class AbstractTreeNode<T> {
  protected final Project myProject;
  private final T myValue;

  protected AbstractTreeNode(Project project, @NotNull T value) {
    myProject = project;
    myValue = value;
  }

  public abstract @NotNull Collection<? extends AbstractTreeNode> getChildren();

  protected abstract void update(@NotNull PresentationData presentation);

  /** The node's presentation, filled in by update. */
  public @NotNull PresentationData getPresentation() {
    PresentationData data = new PresentationData();
    update(data);
    return data;
  }

  /** The text the node shows. */
  public @Nullable String getName() {
    return getPresentation().getPresentableText();
  }

  public Project getProject() {
    return myProject;
  }

  public T getValue() {
    return myValue;
  }

  public boolean canRepresent(Object element) {
    return Objects.equals(getValue(), element);
  }

  public void navigate(boolean requestFocus) {
  }

  public boolean canNavigate() {
    return false;
  }

  public boolean canNavigateToSource() {
    return false;
  }

  public boolean expandOnDoubleClick() {
    return true;
  }
}
