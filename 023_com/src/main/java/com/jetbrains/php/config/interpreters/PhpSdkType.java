/*
 * Registers the local PHP interpreter as an SDK type. It proposes interpreter paths by scanning
 * the PATH directories for the PHP executable, plus versioned folders under /usr/local/Cellar on
 * macOS. A home path counts as valid whenever a PHP binary can be resolved from it. Creating an
 * SDK through the generic SDK dialog is declined with a warning that points to project settings,
 * and no extra configurable is offered. Additional data is saved through PhpSdkAdditionalData; on
 * load, remote home paths go to the remote interpreter manager when one exists, and everything
 * else goes to the local loader.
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
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSdkType extends SdkType {
  private static final Logger LOG = Logger.getInstance(PhpSdkType.class);
  /**
   * One localized string serves as both the type name passed to SdkType and the presentable name.
   */
  private static final String PHP_INTERPRETER = PhpBundle.message("PhpInterpreter.php.sdk.type");

  /**
   * Returns the registered instance found by SdkType.findInstance; the private constructor keeps
   * callers from creating their own.
   */
  public static PhpSdkType getInstance() {
    return SdkType.findInstance(PhpSdkType.class);
  }

  private PhpSdkType() {
    super(PHP_INTERPRETER);
  }

  @Override
  @Nullable
  public String suggestHomePath() {
    // Gives no single suggestion; candidate paths come from suggestHomePaths instead.
    return null;
  }

  /**
   * @see SdkType#suggestHomePaths()
   */
  @NotNull
  @Override
  public Collection<String> suggestHomePaths() {
    // Converts each found binary to its presentable path; with nothing found, an empty list is
    // returned directly.
    Set<VirtualFile> binaries = findInstalledPhpBinaries();
    if (binaries.isEmpty()) {
      return Collections.emptyList();
    }

    List<String> suggestions = ContainerUtil.newArrayList();
    for (VirtualFile binary : binaries) {
      suggestions.add(binary.getPresentableUrl());
    }
    return suggestions;
  }

  @NotNull
  private static Set<VirtualFile> findInstalledPhpBinaries() {
    // The tree set is ordered by path, ignoring case. A binary reached twice, whether through PATH
    // entries that differ only in case or on both PATH and under the Cellar, is kept once, and
    // results come back sorted.
    Set<VirtualFile> phpBinaries = ContainerUtil.newTreeSet(Comparator.comparing(VirtualFile::getPath,
                                                                                 String.CASE_INSENSITIVE_ORDER));
    // Each PATH entry is resolved in the local file system. Entries that do not exist are skipped,
    // and only directories that directly hold the PHP executable contribute.
    for (String path : StringUtil.split(System.getenv("PATH"), File.pathSeparator)) {
      VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
      if (virtualFile != null) {
        VirtualFile phpBinary = virtualFile.findChild(PhpProjectConfigurationFacade.PHP_EXECUTABLE);
        if (phpBinary != null) {
          phpBinaries.add(phpBinary);
        }
      }
    }
    if (SystemInfo.isMac) {
      // also look for <Cellar>/php*/<version>/bin/php
      VirtualFile cellar = LocalFileSystem.getInstance().findFileByPath("/usr/local/Cellar/");
      if (cellar != null && cellar.isDirectory()) {
        VirtualFile[] apps = cellar.getChildren();
        if (apps != null) {
          Arrays.stream(apps)
            .filter(app -> app.getName().startsWith("php"))
            .filter(VirtualFile::isDirectory)
            .map(VirtualFile::getChildren)
            .filter(Objects::nonNull)
            .flatMap(Arrays::stream)
            .filter(VirtualFile::isDirectory)
            .map(version -> version.findChild("bin"))
            .filter(Objects::nonNull)
            .filter(VirtualFile::isDirectory)
            .map(version -> version.findChild(PhpProjectConfigurationFacade.PHP_EXECUTABLE))
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(() -> phpBinaries));
        }
      }
    }
    return phpBinaries;
  }

  /**
   * @see SdkType#isValidSdkHome(String)
   */
  @Override
  public boolean isValidSdkHome(String path) {
    // A home is valid exactly when getPhpBinary resolves a binary for it.
    return getPhpBinary(path) != null;
  }

  @Nullable
  public static VirtualFile getPhpBinary(@Nullable String phpHome) {
    // An ExecutionException from the lookup is logged only at debug level and turned into null, so
    // callers just see no binary.
    try {
      return PhpCommandSettingsBuilder.findPhpBinary(phpHome);
    }
    catch (ExecutionException e) {
      LOG.debug(e.getMessage());
      return null;
    }
  }

  /**
   * @see SdkType#suggestSdkName(String, String)
   */
  @Override
  public String suggestSdkName(String currentSdkName, String sdkHome) {
    // Keeps whatever name the SDK already has; the home path plays no part in naming.
    return currentSdkName;
  }

  @Override
  public boolean supportsCustomCreateUI() {
    return true;
  }

  @Override
  public void showCustomCreateUI(@NotNull final SdkModel sdkModel,
                                 @NotNull JComponent parentComponent,
                                 @NotNull final Consumer<Sdk> sdkCreatedCallback) {
    // Only shows a warning and never invokes sdkCreatedCallback, so no SDK is created from this
    // dialog.
    Messages.showWarningDialog(parentComponent, PhpBundle.message("PhpInterpreter.configuration.in.project.settings.message"),
                               PhpBundle.message("PhpInterpreter.configuration.in.project.settings.title"));
  }

  @Override
  @Nullable
  public AdditionalDataConfigurable createAdditionalDataConfigurable(@NotNull SdkModel sdkModel,
                                                                     @NotNull SdkModificator sdkModificator) {
    return null;
  }

  @Override
  public void saveAdditionalData(@NotNull SdkAdditionalData additionalData, @NotNull Element additional) {
    // Only PhpSdkAdditionalData is written; any other additional data type is silently skipped.
    if (additionalData instanceof PhpSdkAdditionalData) {
      ((PhpSdkAdditionalData)additionalData).save(additional);
    }
  }

  @Override
  public SdkAdditionalData loadAdditionalData(@NotNull Sdk currentSdk, Element additional) {
    // Remote home paths go to the remote manager. If no manager is available, they fall through to
    // the local loader like any other path.
    if (RemoteSdkCredentialsHolder.isRemoteSdk(currentSdk.getHomePath())) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        return manager.loadRemote(currentSdk, additional);
      }
    }
    return PhpSdkAdditionalData.load(additional);
  }

  @Override
  @NotNull
  public String getPresentableName() {
    return PHP_INTERPRETER;
  }
}
