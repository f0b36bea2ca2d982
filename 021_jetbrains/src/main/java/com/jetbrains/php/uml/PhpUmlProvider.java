/*
 * Registers the PHP class diagram with the diagram framework under the id PHP and hands out the
 * helpers it is built from: the visibility, node content, element, file resolver, relationship and
 * colour managers, plus extras. Each helper is created once in the constructor, and the same
 * instance comes back on every call, so helper state lives as long as the provider. The element
 * manager is linked back to this provider. A data model is built per diagram from an optional
 * class and file. New edges may only start from classes whose file lies in project content.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramEdgeCreationPolicy;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.actions.DiagramCreateNewNodeElementAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlProvider extends DiagramProvider<PhpClass> {

  /**
   * Id under which the provider is registered and found again by getInstance; the pattern on getID
   * allows only letters, digits, underscore and hyphen.
   */
  private static final String ID = "PHP";
  private final PhpUmlVisibilityManager myVisibilityManager;
  private final PhpUmlCategoryManager myCategoryManager;
  private final PhpUmlElementManager myElementManager;
  private final PhpUmlVfsResolver myVfsResolver;
  private final PhpUmlRelationshipManager myRelationshipManager;
  private final DiagramColorManager myColorManager;
  private final PhpUmlExtras myExtras;

  public PhpUmlProvider() {
    myVisibilityManager = new PhpUmlVisibilityManager();
    myCategoryManager = new PhpUmlCategoryManager();
    myElementManager = new PhpUmlElementManager();
    myVfsResolver = new PhpUmlVfsResolver();
    myColorManager = new PhpUmlColorManager();
    myRelationshipManager = new PhpUmlRelationshipManager();
    // Links the element manager back to this provider once both exist.
    myElementManager.setUmlProvider(this);
    myExtras = new PhpUmlExtras();
  }

  @Pattern("[a-zA-Z0-9_-]*")
  public String getID() {
    return ID;
  }

  /**
   * Returns the single instance built in the constructor rather than a new one per call.
   */
  public PhpUmlVisibilityManager createVisibilityManager() {
    return myVisibilityManager;
  }

  public PhpUmlCategoryManager getNodeContentManager() {
    return myCategoryManager;
  }

  public PhpUmlElementManager getElementManager() {
    return myElementManager;
  }

  public PhpUmlVfsResolver getVfsResolver() {
    return myVfsResolver;
  }

  public String getPresentableName() {
    return PhpBundle.message("php.uml.provider.presentable.name");
  }

  @Override
  public PhpUmlRelationshipManager getRelationshipManager() {
    return myRelationshipManager;
  }

  public DiagramColorManager getColorManager() {
    return myColorManager;
  }

  /**
   * Project and presentation model are not used; the model depends only on the optional class and
   * file.
   */
  public PhpUmlDataModel createDataModel(@NotNull Project project, @Nullable PhpClass element, @Nullable VirtualFile file,
                                         DiagramPresentationModel presentationModel) {
    return new PhpUmlDataModel(element, file);
  }

  @NotNull
  @Override
  public PhpUmlExtras getExtras() {
    return myExtras;
  }

  /**
   * Static rule shared by all provider instances. An edge may start only from a class whose
   * containing file has a virtual file inside project content, while any node is accepted as its
   * target.
   */
  private static final DiagramEdgeCreationPolicy<PhpClass> EDGE_CREATION_POLICY = new DiagramEdgeCreationPolicy<PhpClass>() {
    public boolean acceptSource(@NotNull final DiagramNode<PhpClass> source) {
      PhpClass psiClass = source.getIdentifyingElement();
      PsiFile file = psiClass.getContainingFile();
      Project prj = psiClass.getProject();
      // A class without a containing file, or whose file has no virtual file, cannot be an edge
      // source.
      if (file == null) return false;
      final VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile == null) return false;
      return ProjectRootManager.getInstance(prj).getFileIndex().isInContent(virtualFile);
    }

    public boolean acceptTarget(@NotNull final DiagramNode<PhpClass> target) {
      return true;
    }
  };

  public DiagramEdgeCreationPolicy<PhpClass> getEdgeCreationPolicy() {
    return EDGE_CREATION_POLICY;
  }

  /**
   * Empty array, so nodes offer no create-element actions.
   */
  DiagramCreateNewNodeElementAction[] myNodeElementActions = new DiagramCreateNewNodeElementAction[0];
  public DiagramCreateNewNodeElementAction<PhpClass, ?>[] getCreateNewNodeElementActions() {
    return myNodeElementActions;
  }

  /**
   * Finds the registered provider by id. The cast relies on the PHP id belonging to this class,
   * and the assert reports a missing registration only when assertions are enabled.
   */
  public static DiagramProvider<PhpClass> getInstance(){
    final PhpUmlProvider provider = (PhpUmlProvider) DiagramProvider.findByID(ID);
    assert provider != null;
    return provider;
  }
}
