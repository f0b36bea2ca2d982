/*
 * Connects Behat to the Cucumber plugin's step machinery: any PHP file sitting in a directory
 * counts as a step file, context files come from BehatContextSearcher, and each marked method in
 * them becomes a BehatStepDefinition. loadStepsFor gathers definitions from every context file
 * through getStepDefinitions. That method tests each class's own methods with two checks: a PHPDoc
 * tag that names a Gherkin step keyword, or a Behat step attribute. getStepDefinitionContainers
 * uses the same searcher but keeps only files inside project content.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.behat.steps.BehatPatternExtractor;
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
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.BDDFrameworkType;
import org.jetbrains.plugins.cucumber.StepDefinitionCreator;
import org.jetbrains.plugins.cucumber.psi.GherkinFile;
import org.jetbrains.plugins.cucumber.psi.GherkinKeywordProvider;
import org.jetbrains.plugins.cucumber.psi.i18n.JsonGherkinKeywordProvider;
import org.jetbrains.plugins.cucumber.steps.AbstractCucumberExtension;
import org.jetbrains.plugins.cucumber.steps.AbstractStepDefinition;

final class BehatExtension extends AbstractCucumberExtension {
  @Override
  public boolean isWritableStepLikeFile(@NotNull PsiElement child, @NotNull PsiElement parent) {
    //XXX: You can always define steps in writable dir
    return isStepLikeFile(child, parent) && child.isWritable();
  }

  @Override
  public boolean isStepLikeFile(@NotNull final PsiElement child, @NotNull final PsiElement parent) {
    // Only the pairing of a directory parent with a PHP child qualifies, so a PHP file under any
    // other parent element is rejected.
    if (parent instanceof PsiDirectory && child instanceof PhpFile) {
      return true;
    }

    return false;
  }

  @Override
  public @NotNull BDDFrameworkType getStepFileType() {
    // Each call builds a new framework type wrapping the PHP file type.
    return new BDDFrameworkType(PhpFileType.INSTANCE);
  }

  @Override
  public @NotNull StepDefinitionCreator getStepDefinitionCreator() {
    return new BehatStepDefinitionCreator();
  }

  @Override
  public Collection<? extends PsiFile> getStepDefinitionContainers(@NotNull final GherkinFile featureFile) {
    final Project project = featureFile.getProject();
    // The filter drops context files whose virtual file lies outside the project's content roots
    // according to the file index.
    return new BehatContextSearcher(project, file -> {
      return ProjectRootManager.getInstance(project).getFileIndex().isInContent(file.getVirtualFile());
    }).findContextFiles();
  }

  @Override
  public List<AbstractStepDefinition> loadStepsFor(@Nullable final PsiFile featureFile, final @NotNull Module module) {
    final ArrayList<AbstractStepDefinition> definitions = new ArrayList<AbstractStepDefinition>();

    // A null feature file yields an empty list rather than a search.
    if (null != featureFile) {
      // Unlike getStepDefinitionContainers, this searcher is built without the content-root
      // filter.
      Set<PsiFile> files = new BehatContextSearcher(featureFile.getProject()).findContextFiles();

      for (PsiFile file : files) {
        final Collection<AbstractStepDefinition> definitionsInFile = getStepDefinitions(file);
        definitions.addAll(definitionsInFile);
      }
    }

    return definitions;
  }

  private static Collection<AbstractStepDefinition> getStepDefinitions(final @NotNull PsiFile file) {
    final List<AbstractStepDefinition> newDefs = new ArrayList<AbstractStepDefinition>();
    // Non-PHP files contribute no definitions.
    if (!(file instanceof PhpFile)) {
      return newDefs;
    }
    Collection<PhpClass> featureContext = PhpPsiUtil.findAllClasses((PhpFile)file);
    for (PhpClass clazz : featureContext) {
      // Only methods declared in the class itself are scanned, so an inherited step method is
      // found only through its declaring class's file.
      Method[] methods = clazz.getOwnMethods();
      for (Method method : methods) {
        // Either marker is enough, and a method carrying both still yields a single definition
        // because the checks are joined by one condition.
        if (hasBehatStepComment(method) || hasBehatStepAttribute(method)) {
          newDefs.add(new BehatStepDefinition(method));
        }
      }
    }
    return newDefs;
  }

  private static Boolean hasBehatStepAttribute(final @NotNull Function function) {
    // A Ref lets the lambda record a hit, since it cannot assign a local. The result becomes true
    // once the extractor reports at least one step attribute.
    Ref<Boolean> hasBehatStepAttribute = new Ref<Boolean>(false);

    BehatPatternExtractor.processBehatStepAttributes(function, attribute -> {
      hasBehatStepAttribute.set(true);
    });
    
    return hasBehatStepAttribute.get();
  }

  private static boolean hasBehatStepComment(final @NotNull Function function) {
    final PhpDocComment comment = function.getDocComment();
    List<PhpDocTag> tags = PsiTreeUtil.getStubChildrenOfTypeAsList(comment, PhpDocTag.class);

    if (!tags.isEmpty()) {
      // The keyword provider is resolved once, using the first tag as context, and every tag is
      // checked against that one provider.
      final GherkinKeywordProvider provider = JsonGherkinKeywordProvider.getKeywordProvider(tags.get(0));
      for (PhpDocTag tag : tags) {
        final String name = tag.getName();
        // A tag named "@Given" is stripped to "Given" and tested as a step keyword. A name without
        // a leading "@" never matches.
        if (StringUtil.startsWith(name, "@") && provider.isStepKeyword(StringUtil.trimStart(name, "@"))) {
          return true;
        }
      }
    }
    return false;
  }
}
