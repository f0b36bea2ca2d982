/*
 * Supplies PHP remote-interpreter services for Docker and Docker Compose connections, choosing the
 * plain-Docker or Compose variant by comparing the SDK data's connection type with the two
 * credentials-type singletons. Runners come from getInstance, while helpers, coverage managers,
 * file transfer, error detectors and forms are built on each call. getSdkProperties turns image or
 * service names into a key map. getRemoteHost works out which address a container should use to
 * reach the host: a fixed name on Mac and Windows; otherwise the docker0 address for Unix-socket
 * daemons, then the first suitable interface, then a fixed fallback.
 */
package com.jetbrains.php.remote.docker;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.DockerComposeCredentialsCase;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerCredentialsCase;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsType;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.debug.PhpDebugErrorDetector;
import com.jetbrains.php.phpunit.coverage.PhpCoverageResultManager;
import com.jetbrains.php.remote.PhpRemoteProcessManager;
import com.jetbrains.php.remote.PhpRemoteProcessRunner;
import com.jetbrains.php.remote.docker.compose.PhpDockerComposeInterpreterForm;
import com.jetbrains.php.remote.docker.compose.PhpDockerComposeRemoteProcessRunner;
import com.jetbrains.php.remote.docker.compose.PhpDockerComposeTypeData;
import com.jetbrains.php.remote.docker.phpunit.coverage.PhpDockerCoverageResultManager;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkTypeData;
import com.jetbrains.php.remote.interpreter.ui.PhpInplaceEditRemoteSdkForm;
import com.jetbrains.php.remote.interpreter.ui.PhpInplaceInterpreterForm;
import com.jetbrains.php.remote.interpreter.ui.PhpRemoteInterpreterComponent;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpDockerRemoteProcessRunner
 */
public class PhpDockerRemoteProcessManager extends PhpRemoteProcessManager {
  private static final Logger LOG = Logger.getInstance(PhpDockerRemoteProcessRunner.class);

  /**
   * Probed first on other hosts, and left out of the general interface scan so it is never picked
   * by that second pass.
   */
  private static final String DOCKER_NETWORK = "docker0";

  /**
   * Last-resort value from getRemoteHost when neither docker0 nor any other interface yields an
   * address.
   */
  private static final String DEFAULT_REMOTE_HOST = "10.0.2.2";

  /**
   * Returned by getRemoteHost on Mac and Windows without probing any interface.
   */
  public static final String DOCKER_DEFAULT_REMOTE_HOST = "host.docker.internal";

  @Override
  public boolean accepts(@NotNull PhpRemoteSdkAdditionalData data) {
    // Identity comparison against the singletons, so only connection types that are exactly Docker
    // or Docker Compose are accepted.
    return data.getRemoteConnectionType() == DockerCredentialsType.getInstance() || data.getRemoteConnectionType() == DockerComposeCredentialsType.getInstance();
  }

  @Override
  @NotNull
  public PhpRemoteProcessRunner getRemoteProcessRunner(@NotNull PhpRemoteSdkAdditionalData data) {
    // Compose connections get the Compose runner, and every other accepted type, plain Docker,
    // falls through to the Docker runner.
    if (data.getRemoteConnectionType() == DockerComposeCredentialsType.getInstance()) {
      return PhpDockerComposeRemoteProcessRunner.getInstance();
    }
    else {
      return PhpDockerRemoteProcessRunner.getInstance();
    }
  }

  @Override
  @NotNull
  public PhpSdkHelpersManager getSdkHelpersManager(@NotNull PhpRemoteSdkAdditionalData data) {
    return new PhpDockerHelpersManager(data);
  }

  @Override
  @NotNull
  public PhpCoverageResultManager getCoverageResultManager(@NotNull PhpRemoteSdkAdditionalData data) {
    return new PhpDockerCoverageResultManager(data);
  }

  @Override
  @NotNull
  public PhpSdkFileTransfer getSdkFileTransfer(@NotNull PhpRemoteSdkAdditionalData data) {
    return new PhpDockerSdkFileTransfer();
  }

  @Nullable
  @Override
  public PhpDebugErrorDetector newErrorDetector(@NotNull Project project, @NotNull PhpRemoteSdkAdditionalData data) {
    return new PhpDockerDebugErrorDetector(project);
  }

  @Override
  @NotNull
  public PhpInplaceInterpreterForm newSdkForm(@NotNull Project project,
                                              @NotNull PhpRemoteSdkAdditionalData data,
                                              @NotNull PhpRemoteInterpreterComponent component) {
    if (data.getRemoteConnectionType() == DockerComposeCredentialsType.getInstance()) {
      return new PhpDockerComposeInterpreterForm(project, data, component);
    }
    else {
      // Plain Docker uses the generic in-place form, which, unlike the Compose form, is not given
      // the SDK data.
      return new PhpInplaceEditRemoteSdkForm(project, component);
    }
  }

  @Nullable
  @Override
  public PhpRemoteSdkTypeData loadDataType(@NotNull PhpRemoteSdkAdditionalData data, @Nullable Element type) {
    // Only Compose connections load extra type data, so plain Docker always yields null here.
    if (data.getRemoteConnectionType() == DockerComposeCredentialsType.getInstance()) {
      return PhpDockerComposeTypeData.load(type);
    }

    return null;
  }

  @Nullable
  @Override
  public Element saveDataType(@NotNull String name, @NotNull PhpRemoteSdkAdditionalData data) {
    // Both checks are needed: a Compose connection whose type data is not PhpDockerComposeTypeData
    // yields null, as does any plain Docker connection.
    if (data.getRemoteConnectionType() == DockerComposeCredentialsType.getInstance()) {
      PhpRemoteSdkTypeData typeData = data.getTypeData();
      if (typeData instanceof PhpDockerComposeTypeData) {
        // The element takes the caller's name; save fills it, and its result is what this method
        // returns.
        Element element = new Element(name);
        return ((PhpDockerComposeTypeData)typeData).save(element);
      }

    }

    return null;
  }

  @NotNull
  @Override
  public Map<String, String> getSdkProperties(@NotNull PhpRemoteSdkAdditionalData data) {
    Map<String, String> keyToPattern = new HashMap<>();

    // Only the case matching the connection type runs and fills the map; nullize turns empty names
    // into null so putIfNotNull skips them.
    data.switchOnConnectionType(new DockerCredentialsCase() {
      @Override
      public void process(DockerCredentialsHolder credentials) {
        String imageName = credentials.getImageName();
        ContainerUtil.putIfNotNull("image-name", StringUtil.nullize(imageName), keyToPattern);
        // Example: "php:cli" splits into ["php", "cli"], giving image-name-short "php"; an
        // untagged "php" gives one part, so no short key is added.
        List<String> split = StringUtil.split(imageName, ":");
        if (split.size() > 1) {
          ContainerUtil.putIfNotNull("image-name-short", StringUtil.nullize(split.get(0)), keyToPattern);
        }
      }
    }, new DockerComposeCredentialsCase() {
      @Override
      public void process(DockerComposeCredentialsHolder credentials) {
        ContainerUtil.putIfNotNull("service", StringUtil.nullize(credentials.getComposeServiceName()), keyToPattern);
      }
    });

    return keyToPattern;
  }

  @NotNull
  @Override
  public String getRemoteHost(@NotNull Project project, @NotNull String interpreterName, @NotNull PhpRemoteSdkAdditionalData data) {
    // Interface probing happens only on hosts that are neither Mac nor Windows.
    if (!SystemInfo.isMac && !SystemInfo.isWindows) {
      try {
        RemoteServer<DockerCloudConfiguration> docker = PhpDockerProcessUtil.getAccount(data);
        // docker0 is consulted only when the daemon is reached through a Unix socket; otherwise
        // control goes straight to the general scan.
        if (DockerUtil.isUnixSocket(docker.getConfiguration())) {
          NetworkInterface docker0 = NetworkInterface.getByName(DOCKER_NETWORK);
          if (docker0 == null) {
            // This and the next throw are caught just below, so a missing interface or address
            // only logs a warning and falls through to the scan.
            throw new RemoteSdkException("Could not find " + DOCKER_NETWORK + " network interface");
          }

          @Nullable String address = getNetworkAddress(docker0);
          if (StringUtil.isEmpty(address)) {
            throw new RemoteSdkException("No interface addresses for " + DOCKER_NETWORK + " network interface");
          }

          return address;
        }
      }
      catch (RemoteSdkException | SocketException e) {
        LOG.warn("Failed to find a host from " + DOCKER_NETWORK + " network interface", e);
      }

      try {
        // Interfaces are tried in enumeration order, and the first one that passes accepts and has
        // a non-empty address wins.
        Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
        while (networks.hasMoreElements()) {
          NetworkInterface network = networks.nextElement();
          if (accepts(network)) {
            @Nullable String address = getNetworkAddress(network);
            if (StringUtil.isNotEmpty(address)) {
              return address;
            }
          }
        }
      }
      catch (SocketException e) {
        LOG.warn("Failed to find a local network address", e);
      }

      // Reached when no interface qualifies or enumeration throws.
      return DEFAULT_REMOTE_HOST;
    }
    else {
      return DOCKER_DEFAULT_REMOTE_HOST;
    }
  }

  private static boolean accepts(@NotNull NetworkInterface network) {
    try {
      // isLoopback and isUp can throw SocketException; such an interface is logged and rejected by
      // returning false below.
      return !StringUtil.equalsIgnoreCase(network.getName(), DOCKER_NETWORK) && !network.isLoopback() && network.isUp();
    }
    catch (SocketException e) {
      LOG.warn("Failed to find a local network address", e);
    }

    return false;
  }

  @Nullable
  private static String getNetworkAddress(NetworkInterface network) {
    // Stays null for an interface with no addresses, which callers treat as empty.
    String resultAddress = null;

    for (InterfaceAddress address : network.getInterfaceAddresses()) {
      // An address with a broadcast address wins at once; IPv6 entries have none. Example: an IPv6
      // entry followed by an IPv4 entry with broadcast returns the IPv4 host address.
      if (address.getBroadcast() != null) {
        return address.getAddress().getHostAddress();
      }

      // Without a broadcast address, fall back to the last address seen
      resultAddress = address.getAddress().getHostAddress();
    }

    return resultAddress;
  }
}
