/*
 * Plugs Behat into the IDE's Gherkin support so that feature steps can be matched to PHP step
 * definitions. Context files come from BehatContextSearcher, which starts at the Behat context
 * interface. getStepDefinitionContainers passes it a filter that keeps only files in project
 * content, while loadStepsFor searches without that filter. getStepDefinitions scans each file's
 * classes, and processCall turns a method into a BehatStepDefinition when its doc comment carries
 * a step-keyword tag. Behat uses no glue paths, so getGlues always returns an empty set.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.behat.steps.BehatStepDefinition;
import com.jetbrains.php.behat.steps.BehatStepDefinitionCreator;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.BDDFrameworkType;
import org.jetbrains.plugins.cucumber.StepDefinitionCreator;
import org.jetbrains.plugins.cucumber.psi.GherkinFile;
import org.jetbrains.plugins.cucumber.psi.i18n.JsonGherkinKeywordProvider;
import org.jetbrains.plugins.cucumber.steps.AbstractCucumberExtension;
import org.jetbrains.plugins.cucumber.steps.AbstractStepDefinition;

public class BehatExtension extends AbstractCucumberExtension {

  @Override
  public boolean isWritableStepLikeFile(@NotNull final PsiElement child, @NotNull final PsiElement parent) {
    // A file is a writable step file only if it passes isStepLikeFile and is also writable.
    return isStepLikeFile(child, parent) && child.isWritable();
  }

  @Override
  public boolean isStepLikeFile(@NotNull final PsiElement child,
                                @NotNull final PsiElement parent) {
    // Any PHP file whose parent is a directory qualifies. Other file types and other parents are
    // rejected.
    if ((parent instanceof PsiDirectory) && (child instanceof PhpFile)) {
      return true;
    }
    return false;
  }

  @NotNull
  public BDDFrameworkType getStepFileType() {
    // Each call builds a new framework type that wraps the PHP file type.
    return new BDDFrameworkType(PhpFileType.INSTANCE);
  }

  @NotNull
  public StepDefinitionCreator getStepDefinitionCreator() {
    return new BehatStepDefinitionCreator();
  }

  /**
   * Find all the context files of the feature file's project that lie in the project content
   */
  public Collection<? extends PsiFile> getStepDefinitionContainers(@NotNull GherkinFile featureFile) {
    Project project = featureFile.getProject();
    // The filter asks the project file index whether the file's virtual file is in content, so
    // context files outside project content are dropped as they are collected.
    return new BehatContextSearcher(project, file -> ProjectRootManager.getInstance(project).getFileIndex().isInContent(file.getVirtualFile())).findContextFiles();
  }

  /**
   * A null feature file gives an empty list. Otherwise the step definitions from every context
   * file in the project are gathered without the content filter, and the module argument is not
   * consulted.
   */
  public List<AbstractStepDefinition> loadStepsFor(@Nullable PsiFile featureFile, @NotNull Module module) {
    List<AbstractStepDefinition> result = ContainerUtil.newArrayList();

    if (featureFile != null) {
      Set<PsiFile> files = new BehatContextSearcher(featureFile.getProject()).findContextFiles();
      for (PsiFile file : files) {
        Collection<AbstractStepDefinition> definitionsInFile = getStepDefinitions(file);
        result.addAll(definitionsInFile);
      }
    }

    return result;
  }

  protected Collection<AbstractStepDefinition> getStepDefinitions(@NotNull final PsiFile file) {
    List<AbstractStepDefinition> newDefs = new ArrayList<AbstractStepDefinition>();

    // Non-PHP files yield an empty, mutable list rather than null.
    if (!(file instanceof PhpFile)) {
      return newDefs;
    }

    Collection<PhpClass> featureContext = PhpPsiUtil.findAllClasses((PhpFile)file);

    for (PhpClass clazz : featureContext) {
      // Only methods declared in the class itself are examined. Inherited methods are not added
      // here.
      final Method[] methods = clazz.getOwnMethods();
      for (Method method : methods) {
        BehatStepDefinition definition = processCall(method);
        if (definition != null) {
          newDefs.add(definition);
        }
      }
    }
    return newDefs;
  }

  @Nullable
  private static BehatStepDefinition processCall(@NotNull Function function) {
    PhpDocComment comment = function.getDocComment();
    List<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);

    // With no doc tags, for example an undocumented method, the method is not a step definition.
    if (tags.isEmpty()) {
      return null;
    }

    // If any of the tags is a step keyword (Given, When, Then...), we assume it's a step definition
    for (PhpDocTag tag : tags) {
      final String name = tag.getName();
      // Tags are matched by name. "@Given" is trimmed to "Given" and checked against the Gherkin
      // keyword provider. Names without a leading "@" are skipped.
      if (!StringUtil.startsWith(name, "@")) continue;
      if (JsonGherkinKeywordProvider.getKeywordProvider().isStepKeyword(StringUtil.trimStart(name, "@"))) {
        // The first matching tag ends the search, so a method gets one definition even if it has
        // several step tags.
        return new BehatStepDefinition(function);
      }
    }

    return null;
  }

  @Override
  @NotNull
  public Collection<String> getGlues(@NotNull GherkinFile file, Set<String> gluesFromOtherFiles) {
    return Collections.emptySet();
  }
}
