/*
 * Lets a framework adjust the settings form built for its configuration before the form is shown.
 * The nested decorator sets a fixed download link on the base form and returns that same form,
 * ignoring the project.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;

import org.jetbrains.annotations.NotNull;

public interface PhpTestFrameworkFormDecorator {
  @NotNull
  PhpTestFrameworkConfigurableForm decorate(final Project project, @NotNull PhpTestFrameworkBaseConfigurableForm form);

  public static class PhpDownloadableTestFormDecorator implements PhpTestFrameworkFormDecorator {
    private final String myDownloadLink;

    public PhpDownloadableTestFormDecorator(String downloadLink) {
      myDownloadLink = downloadLink;
    }

    @NotNull
    @Override
    public PhpTestFrameworkConfigurableForm decorate(Project project, @NotNull PhpTestFrameworkBaseConfigurableForm form) {
      form.setDownloadLink(myDownloadLink);
      return form;
    }
  }
}
