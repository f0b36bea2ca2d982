/*
 * Creates the class a PHPUnit test class targets and, when run on the fly, opens the new file.
 * applyFix finds the enclosing test class, then createTargetClassFile gets the target class name
 * and picks a directory through the two createFileCreationInfo overloads. A test in test source
 * content gets a candidate from the non-test source roots, and any other test uses its own
 * directory. The fix refuses to create a file that already exists, then builds NAME and NAMESPACE
 * template properties and hands creation to PhpCreateClassQuickFix. The myOnTheFly flag, fixed per
 * instance, controls both the error message and the opening of the file.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitTestDescriptor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.PhpDirectoryProvider;

import java.util.List;
import java.util.Properties;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the class that a PHPUnit test targets, in its own file.
 */
public class PhpUnitCreateTargetClassQuickFix extends PhpQuickFixBase {
  /**
   * Shared instances: on the fly, errors are shown and the new file is opened; in batch mode,
   * neither happens.
   */
  public static final PhpUnitCreateTargetClassQuickFix ON_THE_FLY = new PhpUnitCreateTargetClassQuickFix(true);
  public static final PhpUnitCreateTargetClassQuickFix BATCH_MODE = new PhpUnitCreateTargetClassQuickFix(false);

  /**
   * Read in two places: createTargetClassFile uses it to decide whether to report an existing
   * file, and applyFix uses it to decide whether to open the new one.
   */
  protected boolean myOnTheFly;

  /**
   * Protected, so code outside subclasses uses the ON_THE_FLY or BATCH_MODE instances.
   */
  protected PhpUnitCreateTargetClassQuickFix(boolean onTheFly) {
    myOnTheFly = onTheFly;
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    // Both shared instances return this same string, so they share one family name.
    return "Create missing target class";
  }

  protected @NotNull String getActionName() {
    // Passed to createClassInSeparateFile as its action name; being protected, a subclass can
    // replace it.
    return "Create target class quick fix";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // Passing false includes the start element itself, so a descriptor placed on the class still
    // finds it.
    PhpClass testClass = PsiTreeUtil.getParentOfType(descriptor.getStartElement(), PhpClass.class, false);
    // A null result means nothing was created, so nothing is opened; batch mode never opens the
    // file even on success.
    PsiFile createdFile = createTargetClassFile(project, testClass, descriptor);
    if (createdFile != null && myOnTheFly) {
      PhpCodeUtil.openRelatedFile(project, createdFile);
    }
  }

  protected @Nullable PsiFile createTargetClassFile(@NotNull Project project,
                                                    @Nullable PhpClass testClass,
                                                    @NotNull ProblemDescriptor descriptor) {
    // testClass may still be null here; it is dereferenced only after a target name has been
    // found.
    String targetClassName = PhpUnitTestDescriptor.getTargetClassName(testClass);
    // Without a target class name there is nothing to create.
    if (targetClassName == null) {
      return null;
    }

    // For example, target Foo gives Foo.php.
    String targetClassFileName = targetClassName + "." + PhpFileType.INSTANCE.getDefaultExtension();
    // Null when no directory passed path validation: for a test outside test content that is its
    // own directory, and otherwise every suggested path and then the fallback.
    PhpFileCreationInfo info = createFileCreationInfo(project, testClass, targetClassFileName);
    if (info == null) {
      return null;
    }

    // An existing file is never overwritten. Batch mode skips it silently.
    if (info.getBaseDirectory().findFile(targetClassFileName) != null) {
      if (myOnTheFly) {
        showErrorMessage(
          project,
          PhpBundle.message("quickfix.phpunit.create.target.class.error.filename.exists", targetClassFileName),
          descriptor.getStartElement());
      }
      return null;
    }

    // The new class takes the test class's namespace, converted by PhpLangUtil.toName.
    Properties properties = getProperties(project, targetClassName,
                                          PhpLangUtil.toName(testClass.getNamespaceName()));
    // The file is placed at the relative path under the chosen base directory and is rendered from
    // the plain class template using the properties above.
    return PhpCreateClassQuickFix.createClassInSeparateFile(project, properties, info.getRelativePath(),
                                                            info.getBaseDirectory(), getActionName(),
                                                            ClassCreationType.CLASS.getTemplateName());
  }

  private static @Nullable PhpFileCreationInfo createFileCreationInfo(@NotNull Project project,
                                                                      @NotNull PhpClass testClass,
                                                                      @NotNull String targetClassFileName) {
    // The test's own directory is the fallback location.
    String testClassDirectoryPath = testClass.getContainingFile().getContainingDirectory().getVirtualFile().getPath();
    // Computed before the test-content check because both branches can return it; it is null if
    // the test's own directory fails validation.
    PhpFileCreationInfo defaultCreateInfo = createFileCreationInfo(project, testClassDirectoryPath, targetClassFileName);

    // Tests outside test source content always use their own directory.
    if (!ProjectRootManager.getInstance(project).getFileIndex().isInTestSourceContent(testClass.getContainingFile().getVirtualFile())) {
      return defaultCreateInfo;
    }

    // Takes any suggested source directory that passes path validation, else the fallback.
    return StreamEx.of(getSuggestedPaths(project, testClass.getNamespaceName()))
      .map((@NotNull String path) -> createFileCreationInfo(project, path, targetClassFileName))
      .nonNull()
      .findAny()
      .orElse(defaultCreateInfo);
  }

  private static @Nullable PhpFileCreationInfo createFileCreationInfo(@NotNull Project project,
                                                                      @NotNull String path,
                                                                      @NotNull String targetClassFileName) {
    try {
      // A validation failure becomes null, so the stream in the caller drops this candidate and
      // tries the others.
      return PhpFileCreationInfo.generateConfiguration(project, path, targetClassFileName);
    }
    catch (PhpFilePathValidationException e) {
      return null;
    }
  }

  /**
   * Asks the provider for directories that match the namespace in each content source root that is
   * not test content, then canonicalizes every suggested path before it is validated.
   */
  private static @NotNull List<String> getSuggestedPaths(@NotNull Project project, @NotNull String namespaceName) {
    ProjectRootManager rootManager = ProjectRootManager.getInstance(project);
    ProjectFileIndex index = rootManager.getFileIndex();
    PhpDirectoryProvider provider = PhpDirectoryByPsrProvider.getSourceRootProvide();
    return StreamEx.of(rootManager.getContentSourceRoots())
      .filter(root -> !index.isInTestSourceContent(root))
      .flatMap(root -> provider.suggestDirectories(project, namespaceName, root, namespaceName).stream())
      .map(path -> PathUtil.getCanonicalPath(path)).toList();
  }

  /**
   * Starts from the template manager's default properties and sets NAME to the target class name
   * for the class template.
   */
  private static @NotNull Properties getProperties(@NotNull Project project, @NotNull String className, @NotNull String namespaceName) {
    FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
    Properties properties = templateManager.getDefaultProperties();
    properties.setProperty("NAME", className);
    // NAMESPACE is left unset for a class in the global namespace.
    if (!StringUtil.isEmpty(namespaceName)) {
      properties.setProperty("NAMESPACE", namespaceName);
    }
    return properties;
  }
}
