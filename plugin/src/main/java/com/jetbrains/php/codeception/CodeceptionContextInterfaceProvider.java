/*
 * Adapts the step-definition tooling from the imported behat package to Codeception. It applies
 * only when the project index holds \Codeception\Actor, which also serves as the context
 * interface. New step classes default to AcceptanceTester under _support, and IncompleteTestError
 * is the dummy-step exception. generateContent first builds the class text with short names and a
 * placeholder doc comment. tuneGeneratedContent then runs on the created file to import those
 * names, delete the placeholder and reformat.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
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

public class CodeceptionContextInterfaceProvider implements ContextInterfaceProvider {

  public static final String CODECEPTION_ACTOR = "\\Codeception\\Actor";
  public static final String ACCEPTANCE_TESTER = "AcceptanceTester";
  public static final String SUPPORT = "_support";
  public static final String INCOMPLETE_TEST_ERROR = "IncompleteTestError";


  @Nullable
  @Override
  public PhpClass getContextInterface(@NotNull Project project) {
    final Collection<PhpClass> newContextInterfaces = PhpIndex.getInstance(project).getClassesByFQN(CODECEPTION_ACTOR);
    // When several classes share this FQN, the first one the index returns is used.
    return newContextInterfaces.isEmpty() ? null : newContextInterfaces.iterator().next();
  }

  @Override
  public boolean isApplicable(@NotNull Project project) {
    // Uses the same index lookup as getContextInterface, so the provider is applicable exactly
    // when a context interface can be returned.
    return !PhpIndex.getInstance(project).getClassesByFQN(CODECEPTION_ACTOR).isEmpty();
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
    StringBuilder builder = new StringBuilder();
    builder.append("/** empty */\nclass ").append(name).append(" extends ").append(PhpLangUtil.toShortName(CODECEPTION_ACTOR)).append(" {\n ");

    // The trait is looked up by short name; when none exists the class body stays empty.
    Collection<PhpClass> actions = PhpIndex.getInstance(project).getTraitsByName("AcceptanceTesterActions");
    if (!actions.isEmpty()) {
      builder.append("use ").append(PhpLangUtil.toShortName(ContainerUtil.getFirstItem(actions).getFQN())).append(";");
    }
    builder.append("\n}");
    return builder.toString();
  }

  @Override
  public void tuneGeneratedContent(@NotNull Project project, @NotNull PsiFile newFile) {

    if (newFile instanceof PhpFile) {
      // Importing the actor lets the short "Actor" in the generated extends clause resolve.
      PhpAliasImporter.insertUseStatement(CODECEPTION_ACTOR, (PhpFile) newFile);
      final Collection<PhpClass> actionTraits = PhpIndex.getInstance(project).getTraitsByName("AcceptanceTesterActions");
      if (!actionTraits.isEmpty()) {
        // Imports the full name of the first trait found, matching the short "use" line written by
        // generateContent.
        PhpAliasImporter.insertUseStatement(ContainerUtil.getFirstItem(actionTraits).getFQN(), (PhpFile) newFile);
      }

      Collection<PhpClass> psiClasses = PhpPsiUtil.findAllClasses((PhpFile) newFile);
      // The generated text declares exactly one class, so this is the only class expected in the
      // file.
      assert psiClasses.size() == 1;
      PhpClass phpClass = psiClasses.iterator().next();
      PhpDocComment comment = phpClass.getDocComment();
      if (comment != null) {
        comment.delete();
      }
    }
    // Pending formatting from the PSI edits above is flushed before the full reformat; non-PHP
    // files skip the edits but are still reformatted.
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(newFile.getViewProvider());
    CodeStyleManager.getInstance(project).reformat(newFile);
  }
}
