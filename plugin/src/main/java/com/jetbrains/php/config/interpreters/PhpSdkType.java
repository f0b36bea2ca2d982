/*
 * Registers the PHP interpreter as a platform SDK type and answers what the SDK framework asks of
 * it: candidate home paths, home validation, naming and the storage of per-SDK extra data.
 * Candidates come from scanning the directories in the PATH environment variable for the PHP
 * executable name. Extra data is written through PhpSdkAdditionalData.save. It is read back by
 * PhpRemoteInterpreterManager for remote homes, or by PhpSdkAdditionalData.load otherwise.
 * Creating an SDK through the generic create UI is not offered; that UI only shows a warning.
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

  private static final Logger LOG = Logger.getInstance(PhpSdkType.class);

  /**
   * Looks up the registered instance; the private constructor leaves creation to the platform's
   * SdkType registration.
   */
  public static PhpSdkType getInstance() {
    return SdkType.findInstance(PhpSdkType.class);
  }

  /**
   * Localized display name, used both as the type name given to SdkType and as the presentable
   * name.
   */
  private static final String PHP_INTERPRETER = PhpBundle.message("PhpInterpreter.php.sdk.type");

  private PhpSdkType() {
    super(PHP_INTERPRETER);
  }

  @Nullable
  @Override
  public String suggestHomePath() {
    return null;
  }

  @NotNull
  @Override
  public Collection<String> suggestHomePaths() {
    // Returns presentable paths of the executables found, or an empty list when none is on PATH.
    final Set<VirtualFile> pathDirs = findInstalledPhpBinaries();
    if (pathDirs.isEmpty()) {
      final List<String> list = Collections.emptyList();
      if (list == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                      "com/jetbrains/php/config/interpreters/PhpSdkType", "suggestHomePaths"));
      }
      return list;
    }
    final List<String> list = ContainerUtil.newArrayList();
    for (VirtualFile pathDir : pathDirs) {
      list.add(pathDir.getPresentableUrl());
    }
    if (list == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/config/interpreters/PhpSdkType", "suggestHomePaths"));
    }
    return list;
  }

  @NotNull
  private static Set<VirtualFile> findInstalledPhpBinaries() {
    // A set, so a directory listed twice on PATH adds its executable once; for example PATH
    // "/usr/bin:/usr/bin" yields one entry.
    final Set<VirtualFile> phpExecutables = new HashSet<>();
    for (String pathDirName : StringUtil.split(System.getenv("PATH"), File.pathSeparator)) {
      final VirtualFile pathDir = LocalFileSystem.getInstance().findFileByPath(pathDirName);
      // PATH entries that do not resolve to a file, or have no child with the PHP executable name,
      // are skipped.
      if (pathDir != null) {
        final VirtualFile executable = pathDir.findChild(PhpProjectConfigurationFacade.PHP_EXECUTABLE);
        if (executable != null) {
          phpExecutables.add(executable);
        }
      }
    }
    if (phpExecutables == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/config/interpreters/PhpSdkType", "findInstalledPhpBinaries"));
    }
    return phpExecutables;
  }

  /**
   * A home is valid when PhpCommandSettingsBuilder can locate a PHP binary for it.
   */
  @Override
  public boolean isValidSdkHome(String path) {
    return getPhpBinary(path) != null;
  }

  @Nullable
  public static VirtualFile getPhpBinary(@Nullable String phpPath) {
    // Failure to locate the binary arrives as an ExecutionException, which is logged at debug
    // level and turned into null.
    try {
      @SuppressWarnings("deprecation")
      VirtualFile file = PhpCommandSettingsBuilder.findPhpBinary(phpPath);
      return file;
    }
    catch (ExecutionException e) {
      LOG.debug(e.getMessage());
      return null;
    }
  }

  @Override
  public String suggestSdkName(String currentSdkName, String sdkHome) {
    // Keeps the name the SDK already has rather than deriving one from the home path.
    return currentSdkName;
  }

  @Override
  public boolean supportsCustomCreateUI() {
    return true;
  }


  @Override
  public void showCustomCreateUI(SdkModel sdkModel, JComponent parentComponent, Consumer<Sdk> sdkCreatedCallback) {
    // Only warns and points to the project settings; sdkCreatedCallback is never called, so no SDK
    // is created here.
    Messages
      .showWarningDialog(parentComponent, PhpBundle.message("PhpInterpreter.configuration.in.project.settings.message"), PhpBundle.message(
        "PhpInterpreter.configuration.in.project.settings.title"));
  }

  @Nullable
  @Override
  public AdditionalDataConfigurable createAdditionalDataConfigurable(SdkModel sdkModel, SdkModificator sdkModificator) {
    return null;
  }

  @Override
  public void saveAdditionalData(@NotNull SdkAdditionalData additionalData, @NotNull Element additional) {
    if (additionalData == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "additionalData",
        "com/jetbrains/php/config/interpreters/PhpSdkType",
        "saveAdditionalData"));
    }
    if (additional == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "additional",
        "com/jetbrains/php/config/interpreters/PhpSdkType",
        "saveAdditionalData"));
    }
    // Additional data of any other type is left unsaved without an error.
    if (additionalData instanceof PhpSdkAdditionalData) {
      ((PhpSdkAdditionalData)additionalData).save(additional);
    }
  }

  @Override
  public SdkAdditionalData loadAdditionalData(@NotNull Sdk currentSdk, Element additional) {
    if (currentSdk == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "currentSdk",
        "com/jetbrains/php/config/interpreters/PhpSdkType",
        "loadAdditionalData"));
    }
    // A remote home is passed to the remote interpreter manager when one is available; a local
    // home, or a remote one with no manager, falls back to plain local data.
    if (RemoteSdkCredentialsHolder.isRemoteSdk(currentSdk.getHomePath())) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        return manager.loadRemote(currentSdk, additional);
      }
    }
    return PhpSdkAdditionalData.load(additional);
  }

  @Override
  public String getPresentableName() {
    return PHP_INTERPRETER;
  }
}
