/*
 * Manages PHP interpreters reached over remote credentials: SSH, web deployment servers or
 * Vagrant. Callers first check accepts, then ask for the runner, helpers manager, coverage manager
 * and file transfer for the same SDK data. Every one of these except the runner is a new object
 * built around that data; the runner is a single shared instance. It also builds the properties
 * that describe a connection and resolves the host the remote PHP runs on.
 */
package com.jetbrains.php.remote;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.VagrantBasedCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.remote.ext.CaseCollector;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.debug.PhpDebugErrorDetector;
import com.jetbrains.php.phpunit.coverage.PhpCoverageResultManager;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.phpunit.coverage.PhpSshCoverageResultManager;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteSshProcessManager extends PhpRemoteProcessManager {

  @Override
  public boolean accepts(@NotNull PhpRemoteSdkAdditionalData data) {
    return CaseCollector.useRemoteCredentials(data);
  }

  /**
   * Ignores the data and always returns the one shared runner.
   */
  @NotNull
  @Override
  public PhpRemoteProcessRunner getRemoteProcessRunner(@NotNull PhpRemoteSdkAdditionalData data) {
    return PhpRemoteSshProcessRunner.getInstance();
  }

  @NotNull
  @Override
  public PhpSdkHelpersManager getSdkHelpersManager(@NotNull PhpRemoteSdkAdditionalData data) {
    return new PhpRemoteSshHelpersManager(data);
  }

  @NotNull
  @Override
  public PhpCoverageResultManager getCoverageResultManager(@NotNull PhpRemoteSdkAdditionalData data) {
    return new PhpSshCoverageResultManager(data);
  }

  @NotNull
  @Override
  public PhpSdkFileTransfer getSdkFileTransfer(@NotNull PhpRemoteSdkAdditionalData data) {
    return new PhpRemoteSshFileTransfer(data);
  }

  /**
   * This connection kind provides no debug error detector, so callers get null.
   */
  @Nullable
  @Override
  public PhpDebugErrorDetector newErrorDetector(@NotNull Project project, @NotNull PhpRemoteSdkAdditionalData data) {
    return null;
  }

  /**
   * The keys depend on the credential kind: SSH gives "host" and "username", web deployment gives
   * "server-name", and Vagrant gives "machine-name" and "folder". The map may be empty if no case
   * applies.
   */
  @NotNull
  @Override
  public Map<String, String> getSdkProperties(@NotNull PhpRemoteSdkAdditionalData data) {
    final Map<String, String> keyToPattern = new HashMap<String, String>();
    data.switchOnConnectionType(
      new CredentialsCase.Ssh() {
        @Override
        public void process(RemoteCredentialsHolder credentials) {
          // nullize turns an empty string into null, so putIfNotNull leaves out blank values
          // rather than storing empty ones.
          ContainerUtil.putIfNotNull("host", StringUtil.nullize(credentials.getHost()), keyToPattern);
          ContainerUtil.putIfNotNull("username", StringUtil.nullize(credentials.getUserName()), keyToPattern);
        }
      },
      new CredentialsCase.WebDeployment() {
        @Override
        public void process(WebDeploymentCredentialsHolder credentials) {
          ContainerUtil.putIfNotNull("server-name", StringUtil.nullize(credentials.getWebServerConfigName()), keyToPattern);
        }
      },
      new CredentialsCase.Vagrant() {
        @Override
        public void process(VagrantBasedCredentialsHolder credentials) {
          ContainerUtil.putIfNotNull("machine-name", StringUtil.nullize(credentials.getMachineName()), keyToPattern);
          // Only the last part of the Vagrant folder is stored, so "/home/u/boxes/web" gives
          // "web". An empty folder adds no entry.
          final String folder = credentials.getVagrantFolder();
          if (StringUtil.isNotEmpty(folder)) {
            ContainerUtil.putIfNotNull("folder", StringUtil.nullize(PathUtil.getFileName(folder)), keyToPattern);
          }
        }
      }
    );

    return keyToPattern;
  }

  @NotNull
  @Override
  public String getRemoteHost(@NotNull Project project,
                              @NotNull String interpreterName,
                              @NotNull PhpRemoteSdkAdditionalData data) {
    PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
    String ssh = phpInfo == null ? null : phpInfo.getRemoteHost();
    return StringUtil.isNotEmpty(ssh) ? ssh : "127.0.0.1";
  }
}
