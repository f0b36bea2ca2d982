/*
 * Switches the project's PHP language level to one fixed level when applied. Instances are shared:
 * getInstance returns one cached fix per level from a static map, under the class lock. The
 * display name is built once in the constructor from a bundle message holding the level's
 * presentable name. The fix changes project configuration, not the file, so it asks for no element
 * to be made writable.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSwitchLanguageLevelQuickFix implements LocalQuickFix {
  /**
   * Written only inside the synchronized getInstance, so the map is filled under the class lock.
   */
  static final HashMap<PhpLanguageLevel, PhpSwitchLanguageLevelQuickFix> fixCache = new HashMap<>();

  private final @NotNull PhpLanguageLevel myLanguageLevel;
  private final @NotNull String myName;

  public PhpSwitchLanguageLevelQuickFix(@NotNull PhpLanguageLevel languageLevel) {
    myLanguageLevel = languageLevel;
    myName = PhpBundle.message("inspection.language.level.quick.fix.switch.language.level.name.0", myLanguageLevel.getPresentableName());
  }

  @Override
  public @NotNull String getFamilyName() {
    return myName;
  }

  @Override
  public @Nullable PsiElement getElementToMakeWritable(@NotNull PsiFile file) {
    // Null, because the fix edits project settings and no file needs to become writable.
    return null;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PhpProjectConfigurationFacade.getInstance(project).setLanguageLevel(myLanguageLevel);
  }

  /**
   * Synchronized so the lookup and insert happen together, and a level gets one shared instance.
   */
  public static synchronized LocalQuickFix getInstance(@NotNull PhpLanguageLevel languageLevel) {
    PhpSwitchLanguageLevelQuickFix fix = fixCache.get(languageLevel);
    if(fix == null) {
      fix = new PhpSwitchLanguageLevelQuickFix(languageLevel);
      fixCache.put(languageLevel, fix);
    }
    return fix;
  }
}
