package com.jetbrains.php.behat;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where step definitions of a Gherkin step go and what class holds them, for a tool other than
 * Behat (e.g. Codeception's actor) when its provider applies to the project; providers with a
 * greater weight come first.
 */
public interface ContextInterfaceProvider {
  ExtensionPointName<ContextInterfaceProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.behat.contextInterfaceProvider");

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
}
