/*
 * Filters declaration candidates for a PHP element when WordPress support is enabled for the
 * project, dropping any candidate whose containing file path ends with wp-admin/includes/noop.php.
 */
package com.jetbrains.php.wordpress.resolution;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpMultipleDeclarationFilter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WPNoopDeclarationFilter implements PhpMultipleDeclarationFilter {
  private static final String PATH_TO_NOOP_PHP_FILE = "wp-admin/includes/noop.php";

  @Override
  public <E extends PhpNamedElement> Collection<E> filter(@NotNull PsiElement point, Collection<E> candidates) {
    if (!WPDataService.getInstance(point.getProject()).isEnabled()) {
      return candidates;
    }

    // The match is on the path suffix, so the file is recognized wherever the installation sits,
    // e.g. /srv/site/wp-admin/includes/noop.php.
    List<E> candidatesWithoutNoop = ContainerUtil.filter(candidates, c -> !PhpFilePathUtils.getPathToFileContaining(c).endsWith(PATH_TO_NOOP_PHP_FILE));
    // When every candidate comes from that file, the unfiltered collection is returned, so
    // filtering never turns a non-empty collection into an empty one.
    return !candidatesWithoutNoop.isEmpty() ? candidatesWithoutNoop : candidates;
  }
}
