package com.jetbrains.php.run.deploymentAware.phpunit;

import javax.swing.JPanel;

/**
 * The part of a PHPUnit settings form that tells where the tests run (e.g. the interpreter), shown
 * above the PHPUnit paths.
 */
public interface PhpUnitContextConfigurationForm {
  JPanel getMainComponent();
}
