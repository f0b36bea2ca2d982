/*
 * Registers the local PHP interpreter as an SDK type. Home paths are suggested by scanning each
 * PATH directory, and on macOS the /usr/local/Cellar tree, for the PHP executable; a home is valid
 * only when PhpCommandSettingsBuilder can resolve a binary for it. The generic create dialog only
 * shows a warning pointing to project settings, and generic additional data is never loaded.
 * Callers use loadPhpAdditionalData instead, which picks a remote or local loader from the
 * interpreter's home path.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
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
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.util.Consumer;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.remote.PhpUnknownRemoteSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import icons.PhpIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSdkType extends SdkType {
  private static final Logger LOG = Logger.getInstance(PhpSdkType.class);

  /**
   * Returns the instance registered with the platform for this class rather than creating one,
   * which the private constructor also enforces.
   */
  public static PhpSdkType getInstance() {
    return findInstance(PhpSdkType.class);
  }

  private PhpSdkType() {
    // The type name and getPresentableName both come from the same bundle message, so the two
    // always match.
    super(getPhpInterpreter());
  }

  @Override
  public @Nullable String suggestHomePath() {
    // Returning null leaves suggestHomePaths as the only source of candidate homes.
    return null;
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.LocalPHP_interpreter;
  }

  @Override
  public @NotNull Collection<String> suggestHomePaths() {
    // Each suggestion is the binary's presentable URL, so it is the path of the executable itself,
    // not of its directory.
    Set<VirtualFile> binaries = findInstalledPhpBinaries();
    if (binaries.isEmpty()) {
      return Collections.emptyList();
    }
    else {
      List<String> suggestions = new ArrayList<>();
      for (VirtualFile binary : binaries) {
        suggestions.add(binary.getPresentableUrl());
      }
      return suggestions;
    }
  }

  private static @NotNull Set<VirtualFile> findInstalledPhpBinaries() {
    // The comparator orders paths case-insensitively, so one binary reached through differently
    // cased PATH entries, such as /usr/bin/php and /USR/BIN/php, is kept once, and results come
    // back sorted.
    final Set<VirtualFile> phpBinaries = new TreeSet<>(Comparator.comparing(VirtualFile::getPath, String.CASE_INSENSITIVE_ORDER));

    List<String> pathDirs = StringUtil.split(System.getenv("PATH"), File.pathSeparator);
    for (String path : pathDirs) {
      VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
      if (virtualFile != null) {
        // Only a direct child of each PATH directory is checked; subdirectories are not searched.
        VirtualFile phpBinary = virtualFile.findChild(PhpProjectConfigurationFacade.PHP_EXECUTABLE);
        if (phpBinary != null) {
          phpBinaries.add(phpBinary);
        }
      }
    }

    // Walks the layout Cellar/<name starting with php>/<version>/bin/<executable>, dropping any
    // level that is missing or is not a directory.
    if (SystemInfo.isMac) {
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

  @Override
  public boolean isValidSdkHome(String path) {
    return getPhpBinary(path) != null;
  }

  /**
   * Resolution failures are logged at debug level and turned into null, so callers cannot tell a
   * missing binary from a failed lookup.
   */
  public static @Nullable VirtualFile getPhpBinary(@Nullable String phpHome) {
    try {
      return PhpCommandSettingsBuilder.findPhpBinary(phpHome);
    }
    catch (ExecutionException e) {
      LOG.debug(e.getMessage());
      return null;
    }
  }

  @Override
  public @NotNull String suggestSdkName(@Nullable String currentSdkName, String sdkHome) {
    // Keeps any existing name and falls back to "php" only when none was given; the home path is
    // ignored.
    return currentSdkName != null ? currentSdkName : "php";
  }

  @Override
  public boolean supportsCustomCreateUI() {
    return true;
  }

  @Override
  public void showCustomCreateUI(final @NotNull SdkModel sdkModel,
                                 final @NotNull JComponent parentComponent,
                                 final @NotNull Consumer<? super Sdk> sdkCreatedCallback) {
    // Shows the warning without calling sdkCreatedCallback, so no SDK is created from this dialog.
    Messages.showWarningDialog(parentComponent,
                               PhpBundle.message("PhpInterpreter.configuration.in.project.settings.message"),
                               PhpBundle.message("PhpInterpreter.configuration.in.project.settings.title")
    );
  }

  @Override
  public @Nullable AdditionalDataConfigurable createAdditionalDataConfigurable(@NotNull SdkModel sdkModel,
                                                                               @NotNull SdkModificator sdkModificator) {
    // Null means no extra configuration panel is shown for this SDK type.
    return null;
  }

  @Override
  public void saveAdditionalData(final @NotNull SdkAdditionalData additionalData, @NotNull Element additional) {
    // Additional data of any other class is skipped and writes nothing.
    if (additionalData instanceof PhpSdkAdditionalData) {
      ((PhpSdkAdditionalData)additionalData).save(additional);
    }
  }

  @Override
  public @Nullable SdkAdditionalData loadAdditionalData(@NotNull Sdk currentSdk, @NotNull Element additional) {
    // Returns null here; PHP data is instead read through loadPhpAdditionalData, which also takes
    // the interpreter and project.
    return null;
  }

  public @NotNull PhpSdkAdditionalData loadPhpAdditionalData(@NotNull PhpInterpreter interpreter, @NotNull Element additional, @Nullable Project project) {
    // For a remote home, the remote interpreter manager loads the data when it is available;
    // otherwise loading falls back to PhpUnknownRemoteSdkAdditionalData.
    if (isRemoteInterpreterPath(interpreter.getHomePath())) {
      PhpRemoteInterpreterManager helper = PhpRemoteInterpreterManager.getInstance();
      if (helper != null) {
        return helper.loadRemote(project, additional, interpreter);
      }

      return PhpUnknownRemoteSdkAdditionalData.loadRemote(additional);
    }

    return PhpSdkAdditionalData.load(additional);
  }

  private static boolean isRemoteInterpreterPath(@Nullable String interpreter) {
    if (RemoteSdkCredentialsHolder.isRemoteSdk(interpreter)) {
      return true;
    }

    if (StringUtil.isNotEmpty(interpreter) && URLUtil.containsScheme(interpreter)) {
      String protocol = VirtualFileManager.extractProtocol(interpreter);
      return !URLUtil.FILE_PROTOCOL.equals(protocol);
    }

    return false;
  }

  @Override
  public @NotNull String getPresentableName() {
    return getPhpInterpreter();
  }

  @Nls
  private static String getPhpInterpreter() {
    return PhpBundle.message("PhpInterpreter.php.sdk.type");
  }
}
