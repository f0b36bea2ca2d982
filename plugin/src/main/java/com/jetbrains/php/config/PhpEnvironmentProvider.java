package com.jetbrains.php.config;

import com.intellij.ide.environment.EnvironmentKey;

/**
 * The environment values the PHP support reads when the IDE runs without a user to ask.
 */
public final class PhpEnvironmentProvider {

  public static final class Keys {
    /** "true" to run "composer install" on project open without asking. */
    public static final EnvironmentKey COMPOSER_INSTALL_KEY = EnvironmentKey.create("php.composer.install");

    private Keys() {
    }
  }

  private PhpEnvironmentProvider() {
  }
}
