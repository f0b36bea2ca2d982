package com.jetbrains.php.settingsSummary.util;

import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PHP's part in a connection type that another plugin adds (e.g. Docker Compose): how an
 * interpreter on such a connection is named, presented and checked. The credentials come as the
 * connection type keeps them.
 */
public interface PhpCredentialsContribution<T> extends CredentialsLanguageContribution<T> {
  @NotNull
  String getConnectionPresentableName(Object credentials);

  @NotNull
  String suggestName(Object credentials, @Nullable PhpInfo phpInfo);

  /**
   * The problem with the credentials, or null when there is none.
   */
  @Nullable
  String validate(Object credentials);
}
