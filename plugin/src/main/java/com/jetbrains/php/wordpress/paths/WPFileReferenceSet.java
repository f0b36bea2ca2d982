/*
 * Supplies extra base directories for resolving file paths written in PHP arguments to WordPress
 * functions. getDynamicPaths collects each ancestor directory of the file holding the argument,
 * then gives PhpFilePathUtils a callback for elements in the path expression. For template or
 * stylesheet directory calls the callback returns those ancestors; for plugins_url it builds
 * plugin directories under each ancestor from the call's own arguments. The remaining helpers
 * evaluate call arguments to strings and join path pieces.
 */
package com.jetbrains.php.wordpress.paths;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;
import com.jetbrains.php.lang.psi.elements.impl.PhpFileReferenceSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPFileReferenceSet extends PhpFileReferenceSet {
  public WPFileReferenceSet(@NotNull PsiElement element, @Nullable PhpPsiElement argument,
                            @Nullable PsiReferenceProvider provider) {
    super(element, argument, provider);
  }

  @Override
  protected @NotNull List<String> getDynamicPaths() {
    return returnDynamicPartOfThePath(argument);
  }

  private static @NotNull List<String> returnDynamicPartOfThePath(PhpPsiElement psiElement) {
    List<String> paths = new ArrayList<>();
    String currentPath = PhpFilePathUtils.getPathToFileContaining(psiElement);
    // Each pass strips the last segment, so "/a/b/c.php" adds "/a/b", "/a" and then "", after
    // which the empty length ends the loop.
    while (currentPath.length() > 0) {
      int lastIndexOfSlash = currentPath.lastIndexOf('/');

      if (lastIndexOfSlash == -1) {
        break;
      }

      // get up one directory
      currentPath = currentPath.substring(0, lastIndexOfSlash);
      paths.add(currentPath);
    }

    Function<PsiElement, List<String>> overrideValueSupplier = getOverrideValueSupplier(paths);
    return ContainerUtil.notNullize(
      PhpFilePathUtils.getDynamicPaths(psiElement, () -> PhpFilePathUtils.getFileNames(psiElement, overrideValueSupplier)));
  }

  private static @NotNull Function<PsiElement, List<String>> getOverrideValueSupplier(List<String> paths) {

    // Method references are excluded, so only plain function calls match; any other element gets
    // null, meaning no override.
    return element -> {
      if (element instanceof FunctionReference functionCall && !(element instanceof MethodReference)) {
        String name = functionCall.getName();
        if (PhpLangUtil.equalsFunctionNames("get_template_directory_uri", name) ||
            PhpLangUtil.equalsFunctionNames("get_template_directory", name) ||
            PhpLangUtil.equalsFunctionNames("get_stylesheet_directory_uri", name) ||
            PhpLangUtil.equalsFunctionNames("get_stylesheet_directory", name)) {
          return paths;
        }
        else if (PhpLangUtil.equalsFunctionNames(name, "plugins_url")) {
          // Builds root, plugin folder, first argument, then an ancestor prefix; e.g. ancestor
          // "/site", first argument "js/a.js" and second "/x/main.php" give
          // "/site/wp-content/plugins/x/js/a.js".
          return Stream.of("/wp-content/plugins", "/wp-content/mu-plugins")
            .flatMap(plugins -> appendPluginDirs(functionCall, plugins))
            .flatMap(plugins -> appendPaths(functionCall, plugins))
            .flatMap(plugins -> paths.stream().map(path -> concatPaths(path, plugins)))
            .collect(Collectors.toList());
        }
      }
      return null;
    };
  }

  private static @NotNull Stream<String> appendPaths(FunctionReference functionCall, String plugins) {

    List<String> evaluate = evaluate(functionCall.getParameter(0));
    // With no value for the first argument, the plugin root alone stays a candidate.
    if (evaluate.isEmpty()) {
      return Stream.of(plugins);
    }

    return evaluate.stream().map(path -> concatPaths(plugins, path));
  }

  /**
   * Drops one trailing slash from f and one leading slash from s so a single slash joins them;
   * "/site/" and "/wp" give "/site/wp".
   */
  private static @NotNull String concatPaths(String f, String s) {
    //todo normalize paths
    return StringUtil.trimEnd(f, '/') + "/" + StringUtil.trimStart(s, "/");
  }

  private static @NotNull Stream<String> appendPluginDirs(FunctionReference functionCall, String plugins) {
    // The second argument names a file, so getDir reduces each value to its folder.
    List<String> evaluate = evaluate(functionCall.getParameter(1));
    if (evaluate.isEmpty()) {
      return Stream.of(plugins);
    }
    return evaluate.stream().map(WPFileReferenceSet::getDir).map(pluginDir -> concatPaths(plugins, pluginDir));
  }

  private static @NotNull List<String> evaluate(@Nullable PsiElement element) {
    // A missing argument yields an empty list, making the callers keep the path unchanged.
    if (element == null) {
      return Collections.emptyList();
    }
    return PhpFilePathUtils.evaluate(element, null, false);
  }

  private static String getDir(String plugin) {
    int lastSlash = plugin.lastIndexOf('/');
    if (lastSlash >= 0) { // may legitimately fail if the plugin dir itself is specified, not one of its files
      return plugin.substring(0, lastSlash);
    }
    return plugin;
  }
}
