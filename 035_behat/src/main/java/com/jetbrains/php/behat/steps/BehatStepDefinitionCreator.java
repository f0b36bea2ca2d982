/*
 * Creates Behat step definitions for Gherkin steps by choosing or creating the PHP context file
 * and directory, then inserting a generated method into the context class.
 * getDefaultStepDefinitionFolder looks for the provider-chosen steps directory from the feature's
 * directory up to its content root, and creates one beside the feature file if none is found.
 * createStepDefinitionContainer reuses a matching existing file or writes a new class from the
 * context provider's template. createStepDefinition finds the class, builds a snippet whose method
 * name avoids existing names, inserts it with its doc comment, imports class references and opens
 * the result.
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
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.behat.ContextInterfaceProvider;
import com.jetbrains.php.behat.steps.generation.BehatStepDefinitionsFactory;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.AbstractStepDefinitionCreator;
import org.jetbrains.plugins.cucumber.CucumberBundle;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;

public class BehatStepDefinitionCreator extends AbstractStepDefinitionCreator {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.behat.steps.BehatStepDefinitionCreator");
  private static final String PHP_FILE_EXTENSION = "." + PhpFileType.INSTANCE.getDefaultExtension();

  /**
   * Shared resolver that hands a reference on only when the index holds exactly one class with
   * that short name, using that class's FQN. With zero or several matches, or an empty FQN, the
   * reference is skipped and left as written.
   */
  private static final PhpClassReferenceResolver myReferenceResolver = new PhpClassReferenceResolver() {
    @Override
    protected void processReference(@NotNull String name, @NotNull String fqn, @NotNull PsiElement identifier) {
      Collection<PhpClass> classes = PhpIndex.getInstance(identifier.getProject()).getClassesByName(name);
      if (classes.size() == 1) {
        final String resolvedFqn = classes.iterator().next().getFQN();
        if (StringUtil.isNotEmpty(resolvedFqn)) {
          super.processReference(name, resolvedFqn, identifier);
        }
      }
    }
  };

  @NotNull
  @Override
  public PsiFile createStepDefinitionContainer(@NotNull final PsiDirectory dir, @NotNull final String name) {
    // With the PHP default extension, the name "FeatureContext" gives "FeatureContext.php".
    final String contextFileName = name + PHP_FILE_EXTENSION;
    final PsiFile existedFile = dir.findFile(contextFileName);
    if (existedFile != null) {
      String pathToDir = dir.getVirtualFile().getPresentableUrl();
      //check for valid context class
      if (existedFile instanceof PhpFile) {
        // An existing file is reused only if it is a PHP file holding a class whose name matches
        // the container name. Any other file with that name makes this method throw rather than
        // overwrite it.
        PhpClass aClass = PhpPsiUtil.findClass((PhpFile)existedFile, c -> PhpLangUtil.equalsClassNames(c.getName(), name));
        if (aClass != null) {
          LOG.info(BehatBundle.message("php.behat.step.definition.creator.file.already.exists", name, pathToDir));
          return existedFile;
        }
      }

      throw new RuntimeException(BehatBundle.message("php.behat.step.definition.creator.can.not.create.container", name, pathToDir));
    }

    final Project project = dir.getProject();
    final ContextInterfaceProvider provider = ContextInterfaceProvider.chooseContextProvider(project);
    // The provider's generated text is parsed into a class element, which then becomes the content
    // of the new file.
    final PhpClass phpClass = PhpPsiElementFactory.createPhpPsiFromText(project, PhpClass.class, provider.generateContent(project, name));

    final PsiFile psiFile = PhpFileCreator.createPhpFileWithContent(project, dir, contextFileName, phpClass);
    // Tuning runs only once the file exists, and inside a write action because it changes PSI.
    WriteAction.run(() -> provider.tuneGeneratedContent(project, psiFile));

    PhpCodeUtil.openRelatedFile(project, psiFile);
    return psiFile;
  }

  @Nullable
  private static PhpClass findClass(@NotNull Project project, @NotNull PhpFile psiFile) {
    // The class is chosen by count: none gives null, and a single class is returned without
    // checking its interface.
    Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(psiFile);
    if (classes.isEmpty()) {
      return null;
    }
    else if (classes.size() == 1) {
      return classes.iterator().next();
    }

    // With several classes, the first one that is a context class for the chosen provider's
    // interface wins, or null if none is.
    return ContainerUtil.find(classes,
                              c -> BehatUtil.isContextClass(ContextInterfaceProvider.chooseContextProvider(project).getContextInterface(project), c));
  }

  @Override
  public boolean createStepDefinition(@NotNull GherkinStep step, @NotNull PsiFile file) {
    // A non-PHP file returns false, so the caller sees that nothing was created.
    if (!(file instanceof PhpFile)) {
      return false;
    }

    Project project = file.getProject();

    // The editor is captured before any edit so its document can be unblocked after the PSI
    // changes.
    final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    try {
      // Active template sessions in the file are closed first so the inserted method does not
      // collide with one in progress.
      closeActiveTemplateBuilders(file);
      final PhpClass phpClass = findClass(project, (PhpFile)file);
      if (phpClass == null) {
        throw new ExecutionException(BehatBundle.message("php.behat.step.definition.creator.can.not.find.class.in.the.file",
                                                         file.getVirtualFile().getPath()));
      }

      // Holds the lower-cased names of existing methods so the snippet can avoid them. Lookups
      // compare names by value.
      Set<String> ms = new HashSet<>(ContainerUtil.map(phpClass.getMethods(), m -> StringUtil.toLowerCase(m.getName())));
      // The snippet is built against the lower-cased names, so a new method name differs from
      // existing ones regardless of case.
      String stubText = BehatStepDefinitionsFactory.getInstance().makeSnippet(step, ms);
      final Method method = PhpPsiElementFactory.createMethod(project, stubText);
      // References inside the detached method are resolved before insertion, while it has no file
      // context yet.
      myReferenceResolver.processElement(method, false);
      PsiElement element = PhpCodeEditUtil.insertClassMemberWithPhpDoc(phpClass, method, method.getDocComment());

      // Postponed formatting may replace the inserted element, so the restored element is used
      // from here on.
      element = CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(element);
      PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(element);
      if (scopeForUseOperator != null) {
        myReferenceResolver.importReferences(scopeForUseOperator, element);
      }

      if (editor != null) {
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        // The editor's document is unblocked so that opening and navigating to the element works
        // on up-to-date text.
        documentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());
      }
      PhpCodeUtil.openRelatedFile(project, element);
    }
    catch (ExecutionException e) {
      String message = BehatBundle.message("php.behat.step.definition.creator.can.not.generate.caused", e.getMessage());
      BehatUtil.showErrorNotification(project, "", message);
    }
    return true;
  }

  @Override
  public boolean validateNewStepDefinitionFileName(@NotNull Project project, @NotNull String fileName) {
    // Every file name is accepted.
    return true;
  }

  @NotNull
  @Override
  public PsiDirectory getDefaultStepDefinitionFolder(@NotNull GherkinStep step) {
    PsiFile featureFile = step.getContainingFile();
    final PsiDirectory dir = findStepDefinitionDirectory(featureFile);
    if (dir == null) {
      final PsiDirectory featureParentDir = featureFile.getParent();
      // The feature file's parent is assumed to exist, since the new steps directory is created
      // beneath it.
      assert featureParentDir != null;
      final Ref<PsiDirectory> dirRef = new Ref<>();
      // The subdirectory is created inside a named write command, and the Ref carries the result
      // out of the lambda.
      WriteCommandAction.writeCommandAction(step.getProject())
        .withName(CucumberBundle.message("cucumber.quick.fix.create.step.command.name.add"))
        .run(() -> dirRef.set(featureParentDir.createSubdirectory(ContextInterfaceProvider.chooseDirName(step.getProject()))));
      return dirRef.get();
    }
    return dir;
  }

  @Nullable
  private static PsiDirectory findStepDefinitionDirectory(@NotNull PsiFile featureFile) {
    PsiDirectory psiFeatureDir = featureFile.getContainingDirectory();
    assert psiFeatureDir != null;
    VirtualFile featureDir = psiFeatureDir.getVirtualFile();

    Project project = featureFile.getProject();
    final VirtualFile contentRoot = ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(featureDir);
    // Starting in the feature's directory, each ancestor is searched for the steps directory,
    // stopping at the content root. For a feature in root/a/b, root/a/b and then root/a are
    // checked in the loop.
    while (featureDir != null && !Comparing.equal(featureDir, contentRoot)) {
      final VirtualFile stepsDir = featureDir.findChild(ContextInterfaceProvider.chooseDirName(project));
      if (stepsDir != null) break;
      featureDir = featureDir.getParent();
    }
    // After the loop the current directory is checked once more, which covers the content root
    // itself. A null directory, reached when the walk passes above every ancestor, gives null.
    if (featureDir != null) {
      final VirtualFile stepsDir = featureDir.findChild(ContextInterfaceProvider.chooseDirName(project));
      if (stepsDir != null) {
        return featureFile.getManager().findDirectory(stepsDir);
      }
    }
    return null;
  }

  @NotNull
  @Override
  public String getDefaultStepFileName(@NotNull GherkinStep step) {
    // The default file name comes from the project's chosen context provider.
    String name = ContextInterfaceProvider.chooseDefaultStepName(step.getProject());
    return name;
  }
}
