/*
 * Sets the project's PHP language level to a fixed value, whatever problem triggered the fix. Two
 * shared instances cover PHP 5.3 and 5.4, and getInstance maps a requested level onto one of them.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import org.jetbrains.annotations.NotNull;

public class PhpSwitchLanguageLevelQuickFix implements LocalQuickFix {
  private static final LocalQuickFix SET_PHP53 = new PhpSwitchLanguageLevelQuickFix(PhpLanguageLevel.PHP530);
  private static final LocalQuickFix SET_PHP54 = new PhpSwitchLanguageLevelQuickFix(PhpLanguageLevel.PHP540);

  @NotNull
  private final PhpLanguageLevel myLanguageLevel;
  @NotNull
  private final String myName;

  public PhpSwitchLanguageLevelQuickFix(@NotNull PhpLanguageLevel languageLevel) {
    myLanguageLevel = languageLevel;
    // The display name embeds the level's presentable name; getFamilyName returns the same text.
    myName = PhpBundle.message("inspection.language.level.quick.fix.switch.language.level.name.0", myLanguageLevel.getPresentableName());
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // Changes the setting for the whole project, not only for the file that holds the problem.
    PhpProjectConfigurationFacade.getInstance(project).setLanguageLevel(myLanguageLevel);
  }

  public static LocalQuickFix getInstance(@NotNull PhpLanguageLevel languageLevel) {
    // Only PHP530 maps to the 5.3 fix; every other level gets the 5.4 fix.
    switch (languageLevel) {
      case PHP530:
        return SET_PHP53;
      default:
        return SET_PHP54;
    }
  }
}
