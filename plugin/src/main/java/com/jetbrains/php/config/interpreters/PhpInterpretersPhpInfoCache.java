/*
 * Declares the contract of a PhpInfo cache keyed by interpreter name: reading the whole map,
 * storing or removing one entry, refreshing an entry for a project with an optional parent
 * component, and clearing it. getInstance delegates to PhpInterpretersPhpInfoCacheImpl with a null
 * project.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpInterpretersPhpInfoCache {
  /** The application-level cache (the one of the default project). */
  static PhpInterpretersPhpInfoCache getInstance() {
    return PhpInterpretersPhpInfoCacheImpl.getInstance(null);
  }

  @NotNull
  Map<String, PhpInfo> getPhpInfoCache();

  void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo);

  @Nullable
  PhpInfo getPhpInfo(@Nullable String interpreterName);

  @Nullable
  PhpInfo updateAnGet(@NotNull Project project, @Nullable String name, @Nullable JComponent ui);

  void clear();
}
