// Stand-in for the IDE platform's DiagramProvider: a kind of diagram (its managers, model and extras), found by id.
package com.intellij.diagram;

import com.intellij.diagram.actions.DiagramCreateNewNodeElementAction;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DiagramProvider<T> {
  /**
   * Each provider is added here when it is constructed and is never removed, unlike the platform,
   * which looks providers up through its extension point.
   */
  private static final List<DiagramProvider<?>> ourProviders = new CopyOnWriteArrayList<>();

  protected DiagramProvider() {
    ourProviders.add(this);
  }

  /** The provider with the given id among those created so far. */
  public static @Nullable DiagramProvider<?> findByID(String id) {
    for (DiagramProvider<?> provider : ourProviders) {
      if (provider.getID().equals(id)) return provider;
    }
    return null;
  }

  public abstract String getID();

  public abstract String getPresentableName();

  public abstract AbstractUmlVisibilityManager createVisibilityManager();

  public abstract DiagramNodeContentManager getNodeContentManager();

  public abstract DiagramElementManager<T> getElementManager();

  public abstract DiagramVfsResolver<T> getVfsResolver();

  public abstract DiagramRelationshipManager<T> getRelationshipManager();

  public abstract DiagramDataModel<T> createDataModel(@NotNull Project project, @Nullable T element, @Nullable VirtualFile file,
                                                     DiagramPresentationModel presentationModel);

  public DiagramColorManager getColorManager() {
    return new DiagramColorManagerBase();
  }

  public @NotNull DiagramExtras<T> getExtras() {
    return new DiagramExtras<>();
  }

  public DiagramEdgeCreationPolicy<T> getEdgeCreationPolicy() {
    return null;
  }

  public DiagramCreateNewNodeElementAction<T, ?>[] getCreateNewNodeElementActions() {
    return null;
  }
}
