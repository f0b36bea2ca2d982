/*
 * Static helpers that map between Drupal hook names, module functions named "<module>_<hook>", and
 * hook documentation functions named "hook_<hook>" in files ending with ".api.php".
 * getPotentialHookName and getHookNameFromDocFunction strip those prefixes to recover a hook name,
 * and getDescriptiveFunctionByHookName adds "hook_" to find the documentation function, doing so
 * only when Drupal support is enabled with a valid version.
 */
package com.jetbrains.php.drupal.hooks;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.drupal.DrupalUtil;
import com.jetbrains.php.drupal.settings.DrupalDataService;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class DrupalHooksUtils {
  /**
   * Prefix of documentation functions, e.g. "hook_menu" documents the hook "menu".
   */
  @NonNls static final String HOOK_FUNCTION_NAME_PREFIX = "hook_";
  /**
   * File name suffix of the Drupal API files that declare the documentation functions.
   */
  @NonNls static final String DRUPAL_HOOK_API_HELPER_EXTENSION = ".api.php";

  private DrupalHooksUtils() {
  }

  @Nullable
  static String getPotentialHookName(PsiElement element, @Nullable Map<VirtualFile, String> moduleNamesCache) {
    if (!(element instanceof Function)) {
      return null;
    }
    PsiFile psiFile = element.getContainingFile();
    String moduleName = DrupalUtil.getModuleName(psiFile.getVirtualFile(), moduleNamesCache);
    if (moduleName == null) {
      return null;
    }
    String moduleNamePrefix = moduleName + "_";
    String functionName = ((Function)element).getName();
    if (!functionName.startsWith(moduleNamePrefix)) {
      return null;
    }
    return functionName.substring(moduleNamePrefix.length());
  }

  /**
   * Returns the first function named hook_<hookName> whose file ends with ".api.php", in the
   * index's order when several exist, or null when none matches or Drupal support is disabled or
   * its version is invalid.
   */
  static Function getDescriptiveFunctionByHookName(String hookName, Project project) {
    DrupalDataService dataService = DrupalDataService.getInstance(project);
    if (!dataService.isEnabled() || !dataService.isVersionValid()) {
      return null;
    }
    String functionName = HOOK_FUNCTION_NAME_PREFIX + hookName;
    Collection<Function> functions = PhpIndex.getInstance(project).getFunctionsByName(functionName);
    for (Function suitableFunction : functions) {
      PsiFile containingFile = suitableFunction.getContainingFile();
      if (containingFile == null) {
        continue;
      }
      String fileName = containingFile.getName();
      if (!fileName.endsWith(DRUPAL_HOOK_API_HELPER_EXTENSION)) {
        continue;
      }
      return suitableFunction;
    }
    return null;
  }

  @Nullable
  public static String getHookNameFromDocFunction(PsiElement element) {
    // Only standalone functions count, so a method named hook_something is never treated as hook
    // documentation.
    if (!(element instanceof Function) || element instanceof Method) {
      return null;
    }
    String functionName = ((Function)element).getName();
    if (!functionName.startsWith(HOOK_FUNCTION_NAME_PREFIX)) {
      return null;
    }
    PsiFile file = element.getContainingFile();
    // Outside a file ending with ".api.php", a hook_ function is not taken as documentation.
    if (file == null || !file.getName().endsWith(DRUPAL_HOOK_API_HELPER_EXTENSION)) {
      return null;
    }
    // The name is returned without the "hook_" prefix.
    return functionName.substring(HOOK_FUNCTION_NAME_PREFIX.length());
  }
}
