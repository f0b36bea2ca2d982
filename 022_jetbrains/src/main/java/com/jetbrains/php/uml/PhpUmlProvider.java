/*
 * Makes PHP classes the element type of a diagram and gives the framework one fixed helper of each
 * kind: visibility, node content, element manager, file resolver, relationships, colors and
 * extras. The constructor builds every helper once and the getters return those instances, so all
 * diagrams of this provider share them. A static policy controls where edges may start, and each
 * diagram gets its own data model built from the chosen class or file.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramEdgeCreationPolicy;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.actions.DiagramCreateNewNodeElementAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlProvider extends DiagramProvider<PhpClass> implements DumbAware {

  /**
   * getID returns this identifier and getInstance looks the registered provider up with it, so it
   * must keep matching the pattern declared on getID.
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
    // Gives the element manager a reference back to this provider, because its no-argument
    // constructor has no way to receive one.
    myElementManager.setUmlProvider(this);
    myExtras = new PhpUmlExtras();
  }

  @Override
  @Pattern("[a-zA-Z0-9_-]*")
  public String getID() {
    return ID;
  }

  @Override
  public PhpUmlVisibilityManager createVisibilityManager() {
    // Despite the name, every call returns the same shared instance rather than a new one.
    return myVisibilityManager;
  }

  @Override
  public PhpUmlCategoryManager getNodeContentManager() {
    return myCategoryManager;
  }

  @Override
  public PhpUmlElementManager getElementManager() {
    return myElementManager;
  }

  @Override
  public PhpUmlVfsResolver getVfsResolver() {
    return myVfsResolver;
  }

  @Override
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

  @Override
  public PhpUmlDataModel createDataModel(@NotNull Project project,
                                                @Nullable PhpClass element,
                                                @Nullable VirtualFile file,
                                                DiagramPresentationModel presentationModel) {
    // The project and presentation model are not passed on; the model is built from the class and
    // the file alone, and either of them may be null.
    return new PhpUmlDataModel(element, file);
  }

  @Override
  @NotNull
  public PhpUmlExtras getExtras() {
    //noinspection ConstantConditions
    if (myExtras == null) {
      throw new IllegalStateException(String.format(
        "@NotNull method %s.%s must not return null",
        "com/jetbrains/php/uml/PhpUmlProvider",
        "getExtras"
      ));
    }
    return myExtras;
  }

  private static final DiagramEdgeCreationPolicy<PhpClass> EDGE_CREATION_POLICY = new DiagramEdgeCreationPolicy<PhpClass>() {

    @Override
    public boolean acceptSource(@NotNull DiagramNode<PhpClass> source) {
      // Accepts a source only when the class has a PSI file with a virtual file that lies in the
      // project's content, so classes from libraries or without any file can't start an edge.
      PhpClass psiClass = source.getIdentifyingElement();
      PsiFile file = psiClass.getContainingFile();
      Project prj = psiClass.getProject();
      if (file == null) {
        return false;
      }
      VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile == null) {
        return false;
      }
      return ProjectRootManager.getInstance(prj).getFileIndex().isInContent(virtualFile);
    }

    @Override
    public boolean acceptTarget(@NotNull DiagramNode<PhpClass> target) {
      // Any class may be an edge target, including ones outside project content.
      return true;
    }
  };

  @Override
  public DiagramEdgeCreationPolicy<PhpClass> getEdgeCreationPolicy() {
    return EDGE_CREATION_POLICY;
  }

  /**
   * Empty, so no actions for creating new members inside a node are offered.
   */
  DiagramCreateNewNodeElementAction[] myNodeElementActions = new DiagramCreateNewNodeElementAction[] {};

  @Override
  public DiagramCreateNewNodeElementAction<PhpClass, ?>[] getCreateNewNodeElementActions() {
    return myNodeElementActions;
  }

  public static DiagramProvider<PhpClass> getInstance() {
    // The cast assumes that whatever is registered under this ID is this class; with assertions
    // disabled, a missing provider is returned as null.
    PhpUmlProvider provider = (PhpUmlProvider)DiagramProvider.findByID(ID);
    assert provider != null;
    return provider;
  }

}
