package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The PHP CS Fixer options: so far only the rule sets a project may choose from.
 */
public final class PhpCSFixerOptionsPanel {
  private static final String[] RULE_SETS = {"PSR1", "PSR2", "PSR12", "PER-CS", "Symfony", "PhpCsFixer", "DoctrineAnnotation"};

  private PhpCSFixerOptionsPanel() {
  }

  /** The rule sets PHP CS Fixer brings along, by name without the leading "@". */
  public static String @NotNull [] getInstalledStandards(@NotNull Project project,
                                                         @Nullable PhpCSFixerConfiguration configuration,
                                                         @Nullable JComponent parent) {
    return RULE_SETS.clone();
  }
}
