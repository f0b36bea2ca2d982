package com.jetbrains.php.config.servers;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.PhpBundle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A web server that runs the project's PHP code, as named in the project's settings: where it
 * answers (host and port), which debugger it runs, and how its paths map onto local ones.
 */
@Tag("server")
public class PhpServer implements Cloneable {
  private String myId = java.util.UUID.randomUUID().toString();
  private String myName = "";
  private String myHost = "";
  private int myPort = 80;
  private String myDebuggerId;
  private boolean myUsePathMappings;
  private List<PathMappingSettings.PathMapping> myMappings = new ArrayList<>();
  private String myDeploymentServerId;
  private String myValidationDirectory;

  public PhpServer() {
  }

  public PhpServer(@NotNull String name, @NotNull String host, int port, @Nullable String debuggerId, boolean usePathMappings) {
    myName = name;
    myHost = host;
    myPort = port;
    myDebuggerId = debuggerId;
    myUsePathMappings = usePathMappings;
  }

  /** Stays the same through renames; a copy gets a new one. */
  @Attribute("id")
  public @NotNull String getId() {
    return myId;
  }

  public void setId(@NotNull String id) {
    myId = id;
  }

  @Attribute("name")
  public @NotNull String getName() {
    return myName;
  }

  public void setName(@NotNull String name) {
    myName = name;
  }

  @Attribute("host")
  public @NotNull String getHost() {
    return myHost;
  }

  public void setHost(@NotNull String host) {
    myHost = host;
  }

  @Attribute("port")
  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  /** Whether this server is the one at the given host (case-insensitive) and port. */
  public boolean equals(@NotNull String host, int port) {
    return myPort == port && myHost.equalsIgnoreCase(host);
  }

  @Attribute("debugger_id")
  public @Nullable String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebuggerId(@Nullable String debuggerId) {
    myDebuggerId = debuggerId;
  }

  @Attribute("use_path_mappings")
  public boolean isUsePathMappings() {
    return myUsePathMappings;
  }

  public void setUsePathMappings(boolean usePathMappings) {
    myUsePathMappings = usePathMappings;
  }

  /** The mappings from server paths to local ones; they count only while path mappings are used. */
  @Transient
  public @NotNull List<PathMappingSettings.PathMapping> getMappings() {
    return myMappings;
  }

  public void setMappings(@NotNull List<PathMappingSettings.PathMapping> mappings) {
    myMappings = new ArrayList<>(mappings);
  }

  /** Fails when the server can't be reached as written: no host, or a port outside 1..65535. */
  /** The path mappings as they are stored in the workspace file. */
  @Transient
  public @NotNull List<PathMappingSettings.PathMapping> getSerializedMappings() {
    return getMappings();
  }

  public void setSerializedMappings(@NotNull List<PathMappingSettings.PathMapping> mappings) {
    setMappings(mappings);
  }

  /** The id of the deployment server this server is tied to, if any. */
  public @Nullable String getDeploymentServerId() {
    return myDeploymentServerId;
  }

  public void setDeploymentServerId(@Nullable String deploymentServerId) {
    myDeploymentServerId = deploymentServerId;
  }

  /** The local folder the environment validation script was last placed in, if any. */
  public @Nullable String getValidationDirectory() {
    return myValidationDirectory;
  }

  public void setValidationDirectory(@Nullable String validationDirectory) {
    myValidationDirectory = validationDirectory;
  }

  /** The same server (same id) with its own list of mappings. */
  @Override
  public PhpServer clone() {
    PhpServer clone = new PhpServer(myName, myHost, myPort, myDebuggerId, myUsePathMappings);
    clone.myId = myId;
    clone.myMappings = new ArrayList<>(myMappings);
    clone.myDeploymentServerId = myDeploymentServerId;
    clone.myValidationDirectory = myValidationDirectory;
    return clone;
  }

  /** A new server with the same settings and a new id. */
  public PhpServer copy() {
    PhpServer copy = clone();
    copy.myId = java.util.UUID.randomUUID().toString();
    return copy;
  }

  public void checkConfiguration(@NotNull Project project) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(myHost)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.server.error.host.is.empty", myName));
    }
    if (myPort < 1 || myPort > 65535) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.server.error.port.is.invalid", myName, String.valueOf(myPort)));
    }
  }
}
