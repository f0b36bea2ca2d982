/*
 * Creates Behat context PHP classes and inserts generated step-definition methods into them for
 * Gherkin steps. getDefaultStepDefinitionFolder finds or creates a "bootstrap" directory,
 * createStepDefinitionContainer writes a class there that extends or implements the context root
 * chosen by getContextRoot, and tuneStepDefinitionContainer then adds the import and reformats it.
 * createStepDefinition picks the target class, builds a method from a snippet, imports its class
 * references through the shared resolver and inserts it.
 */
package com.jetbrains.php.behat.steps;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.behat.BehatContextRoot;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.behat.steps.generation.BehatStepDefinitionsFactory;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpAliasImporter;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.AbstractStepDefinitionCreator;
import org.jetbrains.plugins.cucumber.CucumberBundle;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;

public class BehatStepDefinitionCreator extends AbstractStepDefinitionCreator {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.behat.steps.BehatStepDefinitionCreator");

  /**
   * With the default step file name this gives a container file such as "FeatureContext.php".
   */
  private static final String PHP_FILE_EXTENSION = '.' + PhpFileType.INSTANCE.getDefaultExtension();

  // Imports a reference only when its short name resolves to exactly one class
  private static final PhpClassReferenceResolver myReferenceResolver = new PhpClassReferenceResolver() {
    // The fqn argument is replaced by the indexed class's own FQN, and an empty FQN is skipped, so
    // ambiguous or unknown names stay unimported and untouched.
    @Override
    protected void processReference(@NotNull String name, @NotNull String fqn, @NotNull PsiElement identifier) {
      Collection<PhpClass> classes = PhpIndex.getInstance(identifier.getProject()).getClassesByName(name);
      if (classes.size() == 1) {
        String resolvedFqn = classes.iterator().next().getFQN();
        if (StringUtil.isNotEmpty(resolvedFqn)) {
          super.processReference(name, resolvedFqn, identifier);
        }
      }
    }
  };

  @NotNull
  @Override
  public PsiFile createStepDefinitionContainer(@NotNull final PsiDirectory dir, @NotNull final String name) {
    final String fileName = name + PHP_FILE_EXTENSION;

    // An existing file is reused only when it is a PHP file that already declares a class of the
    // requested name; any other existing file makes creation fail with a RuntimeException.
    final PsiFile file = dir.findFile(fileName);
    if (file != null) {
      final String pathToDir = dir.getVirtualFile().getPresentableUrl();
      if (file instanceof PhpFile) {
        final PhpClass clazz = PhpPsiUtil.findClass(((PhpFile)file), aClass -> PhpLangUtil.equalsClassNames(aClass.getName(), name));
        if (clazz != null) {
          LOG.info(BehatBundle.message("php.behat.step.definition.creator.file.already.exists", name, pathToDir));
          return file;
        }
      }
      throw new RuntimeException(BehatBundle.message("php.behat.step.definition.creator.can.not.create.container", name, pathToDir));
    }

    final Project project = dir.getProject();

    final StringBuilder content = new StringBuilder();
    // The placeholder doc comment is deleted again in tuneStepDefinitionContainer; the parent is
    // written by its short name, which resolves once the use statement for the root's FQN is
    // inserted there.
    content.append("/** empty */\nclass ").append(name);
    final BehatContextRoot root = getContextRoot(project);
    if (root.isInterface()) {
      content.append(" implements ");
    }
    else {
      content.append(" extends ");
    }
    content.append(PhpLangUtil.toShortName(root.getFqn()));
    content.append(" {\n}");

    final PhpClass clazz = PhpPsiElementFactory.createPhpPsiFromText(project, PhpClass.class, content.toString());
    final PsiFile newFile = PhpFileCreator.createPhpFileWithContent(project, dir, fileName, clazz);

    // The import, the doc comment removal and the reformatting all change PSI, so they must run
    // inside a write action.
    WriteAction.run(() -> tuneStepDefinitionContainer(project, root, newFile));
    PhpCodeUtil.openRelatedFile(project, newFile);
    return newFile;
  }

  private static void tuneStepDefinitionContainer(Project project, BehatContextRoot root, PsiFile newFile) {
    if (newFile instanceof PhpFile) {
      PhpAliasImporter.insertUseStatement(root.getFqn(), (PhpFile)newFile);
      Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)newFile);
      // The file was built from text holding a single class, so exactly one class is expected
      // here.
      assert classes.size() == 1;
      final PhpDocComment comment = classes.iterator().next().getDocComment();
      if (comment != null) {
        comment.delete();
      }
    }
    // Pending formatting is flushed first so the full reformat runs on a consistent tree.
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(newFile.getViewProvider());
    CodeStyleManager.getInstance(project).reformat(newFile);
  }

  @NotNull
  private static BehatContextRoot getContextRoot(@NotNull Project project) {
    // Roots are tried in enum order, and the first whose FQN is indexed (as an interface or a
    // class, matching its kind) wins; if none is indexed, CONTEXT_CLASS is the fallback.
    for (BehatContextRoot root : BehatContextRoot.values()) {
      final Collection<PhpClass> contextRoot;
      if (root.isInterface()) {
        contextRoot = PhpIndex.getInstance(project).getInterfacesByFQN(root.getFqn());
      }
      else {
        contextRoot = PhpIndex.getInstance(project).getClassesByFQN(root.getFqn());
      }
      if (!contextRoot.isEmpty()) {
        return root;
      }
    }
    return BehatContextRoot.CONTEXT_CLASS;
  }

  @Nullable
  private static PhpClass findClass(@NotNull Project project, @NotNull PhpFile file) {
    // With no class it returns null, with one class that class, and with several the first context
    // class, falling back to the first class found.
    final Collection<PhpClass> allClasses = PhpPsiUtil.findAllClasses(file);
    if (allClasses.isEmpty()) {
      return null;
    }
    if (allClasses.size() == 1) {
      return allClasses.iterator().next();
    }

    final PhpClass contextInterface = BehatUtil.getContextInterface(project);
    for (PhpClass clazz : allClasses) {
      if (BehatUtil.isContextClass(contextInterface, clazz)) {
        return clazz;
      }
    }
    return allClasses.iterator().next();
  }

  @Override
  public boolean createStepDefinition(@NotNull GherkinStep step, @NotNull PsiFile file) {
    if (!(file instanceof PhpFile)) {
      return false;
    }

    Project project = file.getProject();
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

    try {
      closeActiveTemplateBuilders(file);

      final PhpClass clazz = findClass(project, ((PhpFile)file));
      if (clazz == null) {
        throw new ExecutionException(BehatBundle.message("php.behat.step.definition.creator.can.not.find.class.in.the.file",
                                                         file.getVirtualFile().getPath()));
      }

      // Names are lowercased because PHP method names are case-insensitive; the set tells the
      // snippet factory which method names the class already has.
      final Set<String> methodNames = new THashSet<>();
      final Collection<Method> methods = clazz.getMethods();
      for (Method method : methods) {
        methodNames.add(StringUtil.toLowerCase(method.getName()));
      }

      String snippet = BehatStepDefinitionsFactory.getInstance().makeSnippet(step, methodNames);
      Method method = PhpPsiElementFactory.createMethod(project, snippet);
      // References in the generated method go through the overridden processReference before
      // insertion, and are imported into the enclosing use scope only after it.
      myReferenceResolver.processElement(method, false);
      PsiElement inserted = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, method, method.getDocComment());
      // Postponed formatting can replace the inserted element, so the restored element is used for
      // all later steps.
      inserted = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(inserted);

      PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(inserted);
      if (scope != null) {
        myReferenceResolver.importReferences(scope, inserted);
      }

      // The document is unblocked after the PSI edits so the editor can work on it again.
      if (editor != null) {
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        documentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());
      }

      PhpCodeUtil.openRelatedFile(project, inserted);
    }
    catch (ExecutionException e) {
      String message = BehatBundle.message("php.behat.step.definition.creator.can.not.generate.caused", e.getMessage());
      BehatUtil.showErrorNotification(project, "", message);
    }

    return true;
  }

  @Override
  public boolean validateNewStepDefinitionFileName(@NotNull final Project project, @NotNull String fileName) {
    // Any file name is accepted.
    return true;
  }

  @NotNull
  @Override
  public PsiDirectory getDefaultStepDefinitionFolder(@NotNull GherkinStep step) {
    final PsiFile featureFile = step.getContainingFile();

    final PsiDirectory dir = findStepDefinitionDirectory(featureFile);
    // When no "bootstrap" directory is found, one is created beside the feature file inside an
    // undoable write command.
    if (dir == null) {
      final PsiDirectory featureParentDir = featureFile.getParent();
      assert featureParentDir != null;
      final Ref<PsiDirectory> dirRef = new Ref<>();
      new WriteCommandAction.Simple(step.getProject(), CucumberBundle.message("cucumber.quick.fix.create.step.command.name.add")) {
        @Override
        protected void run() throws Throwable {
          dirRef.set(featureParentDir.createSubdirectory("bootstrap"));
        }
      }.execute();
      return dirRef.get();
    }
    return dir;
  }

  @Nullable
  private static PsiDirectory findStepDefinitionDirectory(@NotNull final PsiFile featureFile) {
    final PsiDirectory psiFeatureDir = featureFile.getContainingDirectory();
    assert psiFeatureDir != null;
    VirtualFile featureDir = psiFeatureDir.getVirtualFile();
    // contentRoot may be null, and then the walk can go up to the file system root. For
    // features/sub/x.feature it checks sub, then features, and stops at the content root.
    final VirtualFile contentRoot = ProjectRootManager.getInstance(featureFile.getProject()).getFileIndex().getContentRootForFile(featureDir);
    // walk up towards the content root until a directory containing "bootstrap" is found
    while (featureDir != null && !Comparing.equal(featureDir, contentRoot) && featureDir.findChild("bootstrap") == null) {
      featureDir = featureDir.getParent();
    }
    // If the walk stopped at the content root without a match, the lookup below finds nothing and
    // null is returned.
    if (featureDir != null) {
      VirtualFile stepsDir = featureDir.findChild("bootstrap");
      if (stepsDir != null) {
        return featureFile.getManager().findDirectory(stepsDir);
      }
    }
    return null;
  }

  @NotNull
  @Override
  public String getDefaultStepFileName(@NotNull GherkinStep step) {
    // Every new container gets this class name, whatever the step.
    return "FeatureContext";
  }
}
