/*
 * Supplies Codeception-specific answers to the step-definition context contract. It finds the
 * library class \Codeception\Actor through the PHP index, uses it as the context interface, and
 * reports the provider as applicable only when that class is found. It names the default step
 * file, the step directory and the exception used for placeholder steps. generateContent builds
 * PHP text for a new tester class, and tuneGeneratedContent then runs on the created file to add
 * imports, drop the placeholder doc comment and reformat it.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.behat.ContextInterfaceProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CodeceptionContextInterfaceProvider implements ContextInterfaceProvider {
  public static final String CODECEPTION_ACTOR = "\\Codeception\\Actor";
  public static final String ACCEPTANCE_TESTER = "AcceptanceTester";
  public static final String SUPPORT = "_support";
  public static final String INCOMPLETE_TEST_ERROR = "IncompleteTestError";
  /**
   * Both getContextInterface and isApplicable pass this key with the same class name, so their
   * index lookups go through the same cached value.
   */
  @NotNull
  private static final Key<CachedValue<Collection<PhpClass>>> KEY = Key.create("php.codeception.actor");

  @Override
  public @Nullable PhpClass getContextInterface(@NotNull Project project) {
    Collection<PhpClass> newContextInterfaces = PhpIndex.getInstance(project).getLibClassesCached(CODECEPTION_ACTOR, KEY);
    // If several library classes share the name, the first one the index returns is used.
    return newContextInterfaces.isEmpty() ? null : newContextInterfaces.iterator().next();
  }

  @Override
  public boolean isApplicable(@NotNull Project project) {
    return !PhpIndex.getInstance(project).getLibClassesCached(CODECEPTION_ACTOR, KEY).isEmpty();
  }

  @Override
  public int getWeight() {
    return 1;
  }

  @NotNull
  @Override
  public String getDefaultStepFileName() {
    return ACCEPTANCE_TESTER;
  }

  @NotNull
  @Override
  public String getStepDefinitionDirName() {
    return SUPPORT;
  }

  @NotNull
  @Override
  public String getDummyStepException() {
    return INCOMPLETE_TEST_ERROR;
  }

  @NotNull
  @Override
  public String generateContent(@NotNull Project project, @NotNull String name) {
    final StringBuilder content = new StringBuilder()
      .append("/** empty */\nclass ").append(name).append(" extends ")
      .append(PhpLangUtil.toShortName(CODECEPTION_ACTOR))
      .append(" {\n ");
    final Collection<PhpClass> actions = PhpIndex.getInstance(project).getTraitsByName("AcceptanceTesterActions");
    // The trait use line is written only when the index has a trait named AcceptanceTesterActions,
    // and it takes the first match. tuneGeneratedContent repeats the same lookup to import that
    // trait.
    if (!actions.isEmpty()) {
      content.append("use ")
        .append(PhpLangUtil.toShortName(ContainerUtil.getFirstItem(actions).getFQN()))
        .append(";");
    }
    content.append("\n}");
    return content.toString();
  }

  @Override
  public void tuneGeneratedContent(@NotNull Project project, @NotNull PsiFile newFile) {
    if (newFile instanceof PhpFile) {
      PhpAliasImporter.insertUseStatement(CODECEPTION_ACTOR, (PhpFile)newFile);
      final Collection<PhpClass> actions = PhpIndex.getInstance(project).getTraitsByName("AcceptanceTesterActions");
      if (!actions.isEmpty()) {
        PhpAliasImporter.insertUseStatement(ContainerUtil.getFirstItem(actions).getFQN(), (PhpFile)newFile);
      }
      final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)newFile);
      // generateContent declares exactly one class, so the created file is expected to hold only
      // that class.
      assert classes.size() == 1;
      final PhpDocComment comment = classes.iterator().next().getDocComment();
      if (comment != null) {
        comment.delete();
      }
    }
    // Formatting queued by the inserts and the delete above is flushed before the whole file is
    // reformatted.
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(newFile.getViewProvider());
    CodeStyleManager.getInstance(project).reformat(newFile);
  }
}
