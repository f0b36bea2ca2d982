package com.jetbrains.php.config;

/**
 * Marks a settings page that is shown under the project's PHP settings page.
 */
public interface PhpProjectConfigurableMarker {
}
