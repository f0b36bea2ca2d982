/*
 * Builds a remote PHPUnit run configuration from the element at the caret or from a selected
 * directory, but only when the project has at least one web server configured.
 * setupConfigurationFromContext first resolves the location to a PHP file or a directory. It then
 * takes the first server found suitable for that path and narrows the element with
 * PhpUnitRuntimeConfigurationProducer.findTestElement. Finally it writes scope, path and class or
 * method names into the configuration settings and names the configuration.
 * isConfigurationFromContext always returns false, so no existing configuration is ever matched to
 * a context.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitRuntimeConfigurationProducer;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.util.Collection;
import java.util.Collections;

/**
 * Helper class for implementing "Run test(s)" in the context menu of a PHPUnit testcase.
 */
public class PhpUnitRemoteRuntimeConfigurationProducer extends RunConfigurationProducer<PhpUnitRemoteRunConfiguration> {

  public PhpUnitRemoteRuntimeConfigurationProducer() {
    super(PhpUnitRemoteRunConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(PhpUnitRemoteRunConfiguration configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    // Stops early when the project has no servers at all. Later code picks a server only from
    // those found suitable for the file.
    if (WebServersConfigManager.getInstance(context.getProject()).getServers(false).isEmpty()) {
      return false; // no servers configured
    }

    final Location location = context.getLocation();
    if (!(location instanceof PsiLocation)) {
      return false;
    }

    VirtualFile file;
    PsiElement element = location.getPsiElement();

    // An element inside a file is accepted only if that file has a virtual file of PHP type. The
    // whole file becomes the provisional source element, and the narrower test element replaces it
    // at the end.
    if (element.getContainingFile() != null) {
      file = element.getContainingFile().getVirtualFile();
      if (file == null || !FileTypeManager.getInstance().isFileOfType(file, PhpFileType.INSTANCE)) {
        return false;
      }
      sourceElement.set(element.getContainingFile());
    }
    else if (element instanceof PsiDirectory) {
      file = ((PsiDirectory)element).getVirtualFile();
      sourceElement.set(element);
    }
    else {
      return false;
    }

    // The lookup uses the local presentable path. The first suitable server wins, and when none
    // matches, the server id and name are stored as null instead of failing.
    final Collection<WebServerConfig> servers = PublishConfig.getInstance(location.getProject()).
      findSuitableServers(Collections.singletonList(file.getPresentableUrl()), true, true, false);
    final WebServerConfig server = servers.isEmpty() ? null : servers.iterator().next();

    // find test element
    element = PhpUnitRuntimeConfigurationProducer.findTestElement(element);
    if (element == null) {
      return false;
    }

    // set configuration properties
    PhpUnitRemoteConfigurationSettings params = configuration.getSettings();
    params.setServerId(server != null ? server.getId() : null);
    params.setServerName(server != null ? server.getName() : null);

    // Each branch sets scope and path from the element's virtual file. For example, a caret in
    // testFoo of class FooTest in /p/FooTest.php gives Scope.Method, path /p/FooTest.php, method
    // testFoo and method class FooTest. If the virtual file is null, the scope is left as it was
    // and setup still returns true.
    if (element instanceof PhpFile) {
      final VirtualFile virtualFile = ((PhpFile)element).getVirtualFile();
      if (virtualFile != null) {
        params.setScope(PhpUnitRemoteConfigurationSettings.Scope.File);

        params.setPath(
          virtualFile.getPresentableUrl());
      }
    }
    else if (element instanceof PhpClass) {
      final VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
      if (virtualFile != null) {
        params.setScope(PhpUnitRemoteConfigurationSettings.Scope.Class);

        params.setPath(
          virtualFile.getPresentableUrl());

        params.setClassName(((PhpClass)element).getName());
      }
    }
    else if (element instanceof PsiDirectory) {
      final VirtualFile virtualFile = ((PsiDirectory)element).getVirtualFile();
      params.setScope(PhpUnitRemoteConfigurationSettings.Scope.Directory);
      params.setPath(
        virtualFile.getPresentableUrl());
    }
    else if (element instanceof Method) {
      final VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
      final PhpClass containingClass = ((Method)element).getContainingClass();
      // A method whose containing class is null gets no scope or names written, yet setup still
      // succeeds.
      if (virtualFile != null && containingClass != null) {
        params.setScope(PhpUnitRemoteConfigurationSettings.Scope.Method);

        params.setPath(
          virtualFile.getPresentableUrl());

        params.setMethodName(((Method)element).getName());
        params.setMethodClassName(containingClass.getName());
      }
    }
    else {
      return false;
    }

    // The narrowed test element replaces the file or directory set earlier. The name is suggested
    // only after the settings above are filled in, since suggestedName is built from them.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  @Override
  public boolean isConfigurationFromContext(PhpUnitRemoteRunConfiguration configuration,
                                            ConfigurationContext context) {
    // Because this is false, the framework never treats an existing remote configuration as
    // matching the current context.
    return false;
  }
}
