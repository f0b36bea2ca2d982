package com.jetbrains.php.uml;

import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramEdgeCreationPolicy;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;
import com.intellij.diagram.DiagramProvider;
import com.intellij.diagram.actions.DiagramCreateNewNodeElementAction;
import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.uml.providers.CreateNewPhpField;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration"})
public class PhpUmlProvider extends DiagramProvider<PhpClass> implements DumbAware {
  private final PhpUmlVisibilityManager myVisibilityManager;
  private final PhpUmlCategoryManager myCategoryManager;
  private final PhpUmlElementManager myElementManager;
  private final PhpUmlVfsResolver myVfsResolver;
  private final PhpUmlRelationshipManager myRelationshipManager;
  private final DiagramColorManager myColorManager;
  private final PhpUmlExtras myExtras;
  // Edges may start only from a class whose file is in project content. Any node is accepted as a
  // target.
  private static final DiagramEdgeCreationPolicy<PhpClass> EDGE_CREATION_POLICY = new DiagramEdgeCreationPolicy<PhpClass>() {
    @Override
    public boolean acceptSource(@NotNull DiagramNode<PhpClass> source) {

      final PhpClass psiClass = source.getIdentifyingElement();
      final PsiFile file = psiClass.getContainingFile();
      final Project prj = psiClass.getProject();

      // A class with no containing file or no backing virtual file cannot be an edge source.
      if (file == null) return false;
      final VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile == null) return false;

      return ProjectRootManager.getInstance(prj).getFileIndex().isInContent(virtualFile);
    }

    @Override
    public boolean acceptTarget(@NotNull DiagramNode<PhpClass> target) {
      return true;
    }
  };
  // The actions the diagram offers to create new members in a class node.
  DiagramCreateNewNodeElementAction[] myNodeElementActions = {new CreateNewPhpField()};

  private static final String ID = "PHP";

  // Each manager is created once per provider, and the getters below always return these same
  // instances.
  public PhpUmlProvider() {
    myVisibilityManager = new PhpUmlVisibilityManager();
    myCategoryManager = new PhpUmlCategoryManager();
    myElementManager = new PhpUmlElementManager();
    myVfsResolver = new PhpUmlVfsResolver();
    myColorManager = new PhpUmlColorManager();
    myRelationshipManager = new PhpUmlRelationshipManager();

    // The element manager gets a back-reference to this provider before any diagram uses it.
    myElementManager.setUmlProvider(this);
    myExtras = new PhpUmlExtras();
  }

  /**
   * Identifies diagram type uniquely
   */
  @Override
  @Pattern("[a-zA-Z0-9_-]*")
  public String getID() {
    return ID;
  }

  /**
   * @return a visibility manager for this diagram type
   */
  @Override
  public PhpUmlVisibilityManager createVisibilityManager() {
    // Despite the "create" name, every call returns the shared instance built in the constructor.
    return myVisibilityManager;
  }

  /**
   * @return a manager for non-relationship node content elements such as properties, operations, packages, etc
   */
  @Override
  public PhpUmlCategoryManager getNodeContentManager() {
    return myCategoryManager;
  }

  /**
   * @return a manager for programmed and direct modifications of this diagram
   */
  @Override
  public PhpUmlElementManager getElementManager() {
    return myElementManager;
  }

  /**
   * @return resolver of elements used to build VFS involvement structures
   */
  @Override
  public PhpUmlVfsResolver getVfsResolver() {
    return myVfsResolver;
  }

  /**
   * @return user facing diagram type name for presentation
   */
  @Override
  public String getPresentableName() {
    return PhpBundle.message("php.uml.provider.presentable.name");
  }

  /**
   * @return a manager working with relationship items of this diagram
   */
  @Override
  public PhpUmlRelationshipManager getRelationshipManager() {
    return myRelationshipManager;
  }

  public DiagramColorManager getColorManager() {
    return myColorManager;
  }

  @Override
  public PhpUmlDataModel createDataModel(@NotNull Project project, @Nullable PhpClass element,
                                         @Nullable VirtualFile file, DiagramPresentationModel presentationModel) {
    // The project and presentation model are not used. The data model is built only from the class
    // and the file.
    return new PhpUmlDataModel(element, file);
  }

  /**
   * @return a diagram extras object that encapsulates most of logic and toolkits reused across diagram views
   */
  @NotNull
  public PhpUmlExtras getUmlExtras() {
    return myExtras;
  }

  @Override
  public DiagramEdgeCreationPolicy<PhpClass> getEdgeCreationPolicy() {
    return EDGE_CREATION_POLICY;
  }

  /**
   * @return a list of actions used to create new nodes on the diagram
   */
  @Override
  public DiagramCreateNewNodeElementAction<PhpClass, ?>[] getCreateNewNodeElementActions() {
    return myNodeElementActions;
  }

  public static DiagramProvider<PhpClass> getInstance() {
    // The cast assumes the provider registered under "PHP" is this class. The assert only runs
    // with assertions enabled; otherwise a missing provider is returned as null.
    final PhpUmlProvider diagramProvider = (PhpUmlProvider) DiagramProvider.findByID(ID);
    assert diagramProvider != null;
    return diagramProvider;
  }

  @Override
  @NotNull
  public DiagramExtras getExtras() {
    // The same object as getUmlExtras(), exposed under the base DiagramExtras type.
    final PhpUmlExtras extras = getUmlExtras();
    return extras;
  }
}
