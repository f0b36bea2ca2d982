package com.jetbrains.php.behat;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpAliasImporter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where step definitions of a Gherkin step go and what class holds them: Behat's context class by
 * default, or another tool's (e.g. Codeception's actor) when its provider applies to the project.
 * Of the applicable providers the one with the greatest weight is chosen.
 */
public interface ContextInterfaceProvider {
  ExtensionPointName<ContextInterfaceProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.behat.contextInterfaceProvider");

  /** Behat's own: a FeatureContext in "bootstrap", extending or implementing Behat's context root. */
  ContextInterfaceProvider BEHAT = new ContextInterfaceProvider() {
    @Override
    public @Nullable PhpClass getContextInterface(@NotNull Project project) {
      return BehatUtil.getContextInterface(project);
    }

    @Override
    public boolean isApplicable(@NotNull Project project) {
      return true;
    }

    @Override
    public int getWeight() {
      return 0;
    }

    @Override
    public @NotNull String getDefaultStepFileName() {
      return "FeatureContext";
    }

    @Override
    public @NotNull String getStepDefinitionDirName() {
      return BehatUtil.BOOTSTRAP_DIR_NAME;
    }

    @Override
    public @NotNull String getDummyStepException() {
      return "PendingException";
    }

    @Override
    public @NotNull String generateContent(@NotNull Project project, @NotNull String name) {
      BehatContextRoot root = getContextRoot(project);
      return "/** empty */\nclass " + name + (root.isInterface() ? " implements " : " extends ") +
             PhpLangUtil.toShortName(root.getFqn()) + " {\n}";
    }

    @Override
    public void tuneGeneratedContent(@NotNull Project project, @NotNull PsiFile newFile) {
      if (newFile instanceof PhpFile) {
        PhpAliasImporter.insertUseStatement(getContextRoot(project).getFqn(), (PhpFile)newFile);
        Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)newFile);
        assert classes.size() == 1;
        PhpDocComment comment = classes.iterator().next().getDocComment();
        if (comment != null) {
          comment.delete();
        }
      }
      PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(newFile.getViewProvider());
      CodeStyleManager.getInstance(project).reformat(newFile);
    }

    /** The first context root the index holds; the last one when it holds none. */
    private @NotNull BehatContextRoot getContextRoot(@NotNull Project project) {
      PhpIndex index = PhpIndex.getInstance(project);
      BehatContextRoot[] roots = BehatContextRoot.values();
      for (BehatContextRoot root : roots) {
        Collection<PhpClass> found = root.isInterface() ? index.getInterfacesByFQN(root.getFqn()) : index.getClassesByFQN(root.getFqn());
        if (!found.isEmpty()) {
          return root;
        }
      }
      return roots[roots.length - 1];
    }
  };

  @Nullable PhpClass getContextInterface(@NotNull Project project);

  boolean isApplicable(@NotNull Project project);

  int getWeight();

  @NotNull String getDefaultStepFileName();

  @NotNull String getStepDefinitionDirName();

  /** The exception class a generated, not yet written step throws. */
  @NotNull String getDummyStepException();

  /** The text of the class that holds the step definitions, named {@code name}. */
  @NotNull String generateContent(@NotNull Project project, @NotNull String name);

  /** Adds imports to the file made from {@link #generateContent} and reformats it. */
  void tuneGeneratedContent(@NotNull Project project, @NotNull PsiFile newFile);

  static @NotNull ContextInterfaceProvider chooseContextProvider(@NotNull Project project) {
    ContextInterfaceProvider chosen = BEHAT;
    for (ContextInterfaceProvider provider : EP_NAME.getExtensionList()) {
      if (provider.getWeight() > chosen.getWeight() && provider.isApplicable(project)) {
        chosen = provider;
      }
    }
    return chosen;
  }

  static @NotNull String chooseDirName(@NotNull Project project) {
    return chooseContextProvider(project).getStepDefinitionDirName();
  }

  static @NotNull String chooseDefaultStepName(@NotNull Project project) {
    return chooseContextProvider(project).getDefaultStepFileName();
  }
}
