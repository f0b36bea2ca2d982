/*
 * Creates a remote PHPUnit run configuration from an editor or project view context.
 * setupConfigurationFromContext accepts a PHP file or a directory and picks the first deployment
 * server suited to its path. It then narrows the element to a test file, class, directory or
 * method, fills the settings for the matching scope and names the configuration from them.
 * isConfigurationFromContext always declines to match existing configurations.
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

public class PhpUnitRemoteRuntimeConfigurationProducer extends RunConfigurationProducer<PhpUnitRemoteRunConfiguration> {

  public PhpUnitRemoteRuntimeConfigurationProducer() {
    super(PhpUnitRemoteRunConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(final PhpUnitRemoteRunConfiguration configuration,
                                                  final ConfigurationContext context,
                                                  final Ref<PsiElement> sourceElement) {
    // Without any configured deployment server no remote configuration is created.
    if (WebServersConfigManager.getInstance().getServers(false).isEmpty()) {
      return false;
    }

    final Location location = context.getLocation();
    if (!(location instanceof PsiLocation)) {
      return false;
    }

    VirtualFile file;

    PsiElement element = location.getPsiElement();
    // Elements inside a file are accepted only for PHP files. The source element is provisionally
    // the file or directory and is replaced by the narrowed test element once the scope is set.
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
    } else {
      return false;
    }

    // Picks servers suitable for the local path; when none match, the settings get a null server
    // id and name.
    final Collection<WebServerConfig> servers =
      PublishConfig.getInstance(location.getProject()).findSuitableServers(Collections.singletonList(file.getPresentableUrl()), true, true, false);
    final WebServerConfig server = servers.isEmpty() ? null : servers.iterator().next();


    // Narrowing is done by the local PHPUnit producer; a null result means the context holds no
    // test target.
    element = PhpUnitRuntimeConfigurationProducer.findTestElement(element);
    if (element == null) {
      return false;
    }

    PhpUnitRemoteRunConfiguration.Settings params = configuration.getSettings();
    params.setServerId(server != null ? server.getId() : null);
    params.setServerName(server != null ? server.getName() : null);

    // Each branch sets only the fields its scope needs; fields belonging to other scopes keep
    // their previous values.
    if (element instanceof PhpFile) {
      VirtualFile virtualFile = ((PhpFile)element).getVirtualFile();
      if (virtualFile != null) {
        params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.File);
        params.setPath(virtualFile.getPresentableUrl());
      }
    }
    else if (element instanceof PhpClass) {
      VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
      if (virtualFile != null) {
        params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.Class);
        params.setPath(virtualFile.getPresentableUrl());
        params.setClassName(((PhpClass)element).getName());
      }
    }
    else if (element instanceof PsiDirectory) {
      VirtualFile virtualFile = ((PsiDirectory)element).getVirtualFile();
      params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.Directory);
      params.setPath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof Method) {
      VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
      PhpClass containingClass = ((Method)element).getContainingClass();
      // Method scope records the containing class name separately; checkScopeAndOptions resolves
      // it through getMethodClassName.
      if (virtualFile != null && containingClass != null) {
        params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.Method);
        params.setPath(virtualFile.getPresentableUrl());
        params.setMethodName(((Method)element).getName());
        params.setMethodClassName(containingClass.getName());
      }
    } else {
      return false;
    }
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  @Override
  public boolean isConfigurationFromContext(final PhpUnitRemoteRunConfiguration configuration, final ConfigurationContext context) {
    return false;
  }

}
