/*
 * Registers the PHP diagram under the ID "PHP" and wires together its managers, resolver, colour
 * manager and extras. The constructor creates each of these once. The getters, including
 * createVisibilityManager, return those same instances, so the framework shares them across calls.
 * The element manager is given a back-reference to this provider. Edges may start only from class
 * nodes whose file lies in project content, while a new data model is built on every request.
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
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.uml.providers.member.CreateNewPhpField;
import com.jetbrains.php.uml.providers.member.CreateNewPhpMethod;

import org.intellij.lang.annotations.Pattern;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlProvider extends DiagramProvider<PsiElement> implements DumbAware {

  private static final String ID = "PHP";

  /**
   * Edges may start only at a class node whose containing file has a virtual file inside project
   * content. Directory nodes, classes without a file or virtual file, and classes outside content
   * such as library code are all rejected.
   */
  private static final DiagramEdgeCreationPolicy<PsiElement> EDGE_CREATION_POLICY = new DiagramEdgeCreationPolicy<PsiElement>() {
    @Override
    public boolean acceptSource(@NotNull DiagramNode<PsiElement> source) {
      if (!(source.getIdentifyingElement() instanceof PhpClass)) {
        return false;
      }
      var psiClass = (PhpClass)source.getIdentifyingElement();
      var file = psiClass.getContainingFile();
      var prj = psiClass.getProject();
      if (file == null) {
        return false;
      }
      var virtualFile = file.getVirtualFile();
      if (virtualFile == null) {
        return false;
      }
      return ProjectRootManager.getInstance(prj).getFileIndex().isInContent(virtualFile);
    }

    @Override
    public boolean acceptTarget(@NotNull DiagramNode<PsiElement> target) {
      // Once the source passes, any node is accepted as the target.
      return true;
    }
  };

  private final PhpUmlVisibilityManager myVisibilityManager;
  private final PhpUmlCategoryManager myCategoryManager;
  private final PhpUmlElementManager myElementManager;
  private final PhpUmlVfsResolver myVfsResolver;
  private final PhpUmlRelationshipManager myRelationshipManager;
  private final DiagramColorManager myColorManager;
  private final PhpUmlExtras myExtras;

  /**
   * Actions offered on class nodes for adding a new field or a new method.
   */
  DiagramCreateNewNodeElementAction[] myNodeElementActions = {new CreateNewPhpField(), new CreateNewPhpMethod()};

  public PhpUmlProvider() {
    myVisibilityManager = new PhpUmlVisibilityManager();
    myCategoryManager = new PhpUmlCategoryManager();
    myElementManager = new PhpUmlElementManager();
    myVfsResolver = new PhpUmlVfsResolver();
    myColorManager = new PhpUmlColorManager();
    myRelationshipManager = new PhpUmlRelationshipManager();
    // The back-reference is set right after the element manager is built, so it can reach this
    // provider.
    myElementManager.setUmlProvider(this);
    myExtras = new PhpUmlExtras();
  }

  /**
   * Looks up the registered provider by ID and casts it to this class. The assert fires only when
   * assertions are enabled; otherwise a missing provider is returned as null.
   */
  public static DiagramProvider<PsiElement> getInstance() {
    var provider = (PhpUmlProvider)DiagramProvider.findByID(ID);
    assert provider != null;
    return provider;
  }

  @Override
  public @Pattern("[a-zA-Z0-9_-]*") String getID() {
    return ID;
  }

  @Override
  public PhpUmlVisibilityManager createVisibilityManager() {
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

  @Override
  public DiagramColorManager getColorManager() {
    return myColorManager;
  }

  /**
   * Creates a fresh model on each call from the project, element and file; the presentation model
   * is not passed on.
   */
  @Override
  public PhpUmlDataModel createDataModel(@NotNull Project project,
                                         @Nullable PsiElement element,
                                         @Nullable VirtualFile file, DiagramPresentationModel presentationModel) {
    return new PhpUmlDataModel(project, element, file);
  }

  @Override
  public @NotNull PhpUmlExtras getExtras() {
    return myExtras;
  }

  @Override
  public DiagramEdgeCreationPolicy<PsiElement> getEdgeCreationPolicy() {
    return EDGE_CREATION_POLICY;
  }

  @Override
  public DiagramCreateNewNodeElementAction<PhpClass, ?> [] getCreateNewNodeElementActions() {
    return myNodeElementActions;
  }
}
