/*
 * Defines the platform SDK type for local PHP interpreters. Candidate home paths come from
 * scanning each PATH directory for the PHP executable. A home is valid when
 * PhpCommandSettingsBuilder can resolve a PHP binary from it. Creating an SDK through the generic
 * SDK UI only shows a warning that points to project settings. Extra SDK data is written only when
 * it is PhpSdkAdditionalData. On load, remote home paths go to the remote interpreter manager when
 * one exists, and other paths go to PhpSdkAdditionalData.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.projectRoots.AdditionalDataConfigurable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkModel;
import com.intellij.openapi.projectRoots.SdkModificator;
import com.intellij.openapi.projectRoots.SdkType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSdkType extends SdkType {
  private static final Logger LOG = Logger.getInstance(PhpSdkType.class.getName());
  /**
   * The bundle text is read once when the class loads and serves as both the type name and the
   * presentable name.
   */
  private static final String PHP_INTERPRETER = PhpBundle.message("PhpInterpreter.php.sdk.type");

  public static PhpSdkType getInstance() {
    return findInstance(PhpSdkType.class);
  }

  /**
   * The constructor is private, and getInstance obtains the registered instance through
   * SdkType.findInstance.
   */
  private PhpSdkType() {
    super(PHP_INTERPRETER);
  }

  @Nullable
  public String suggestHomePath() {
    // No single default is offered; candidates come only from suggestHomePaths.
    return null;
  }

  @NotNull
  public Collection<String> suggestHomePaths() {
    // The results are collected in a set, so the same binary reached twice yields one suggestion;
    // their order follows the set rather than PATH.
    Set<VirtualFile> binaries = findInstalledPhpBinaries();
    if (binaries.isEmpty()) return Collections.emptyList();
    List<String> suggestions = ContainerUtil.newArrayList();
    for (VirtualFile binary : binaries) {
      suggestions.add(binary.getPresentableUrl());
    }
    return suggestions;
  }

  @NotNull
  private static Set<VirtualFile> findInstalledPhpBinaries() {
    String envPath = System.getenv("PATH");
    Set<VirtualFile> phpBinaries = new HashSet<VirtualFile>();
    // Only direct children of each PATH entry named PHP_EXECUTABLE count, and entries missing from
    // the local file system are skipped.
    for (String path : StringUtil.split(envPath, File.pathSeparator)) {
      VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
      if (virtualFile != null) {
        VirtualFile phpBinary = virtualFile.findChild(PhpProjectConfigurationFacade.PHP_EXECUTABLE);
        if (phpBinary != null) {
          phpBinaries.add(phpBinary);
        }
      }
    }
    return phpBinaries;
  }

  public boolean isValidSdkHome(String path) {
    return getPhpBinary(path) != null;
  }

  @Nullable
  public static VirtualFile getPhpBinary(@Nullable String phpHome) {
    // An ExecutionException from the lookup is logged at debug level and turned into null, so
    // callers see only found or not found.
    try {
      return PhpCommandSettingsBuilder.findPhpBinary(phpHome);
    }
    catch (ExecutionException e) {
      LOG.debug(e.getMessage());
      return null;
    }
  }

  public String suggestSdkName(String currentSdkName, String sdkHome) {
    // The current name is kept and the home path is ignored.
    return currentSdkName;
  }

  public boolean supportsCustomCreateUI() {
    return true;
  }

  public void showCustomCreateUI(@NotNull SdkModel sdkModel,
                                 @NotNull JComponent parentComponent,
                                 @NotNull Consumer<Sdk> sdkCreatedCallback) {
    // No SDK is created here, and sdkCreatedCallback is not called.
    Messages.showWarningDialog(parentComponent,
                               PhpBundle.message("PhpInterpreter.configuration.in.project.settings.message"),
                               PhpBundle.message("PhpInterpreter.configuration.in.project.settings.title"));
  }

  @Nullable
  public AdditionalDataConfigurable createAdditionalDataConfigurable(@NotNull SdkModel sdkModel,
                                                                     @NotNull SdkModificator sdkModificator) {
    return null;
  }

  public void saveAdditionalData(@NotNull SdkAdditionalData additionalData, @NotNull Element additional) {
    // Additional data of any other type is not written.
    if (additionalData instanceof PhpSdkAdditionalData) {
      ((PhpSdkAdditionalData)additionalData).save(additional);
    }
  }

  public SdkAdditionalData loadAdditionalData(@NotNull final Sdk currentSdk, final Element additional) {
    // If the remote manager is null, a remote home falls through to the local PhpSdkAdditionalData
    // load.
    if (RemoteSdkCredentialsHolder.isRemoteSdk(currentSdk.getHomePath())) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        return manager.loadRemote(currentSdk, additional);
      }
    }
    return PhpSdkAdditionalData.load(additional);
  }

  @NotNull
  public String getPresentableName() {
    return PHP_INTERPRETER;
  }
}
