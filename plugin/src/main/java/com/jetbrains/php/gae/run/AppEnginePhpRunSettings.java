package com.jetbrains.php.gae.run;

import com.jetbrains.php.run.PhpRunConfigurationSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of an App Engine development server run: where dev_appserver listens, what it is given
 * and the environment it starts with. The defaults are the server's own (localhost:8080), so the
 * run configuration passes no host or port flag for them.
 */
public class AppEnginePhpRunSettings implements PhpRunConfigurationSettings {
  private String myWorkingDirectory;
  private String myHost = "localhost";
  private int myPort = 8080;
  private String myParameters;
  private String myYamlFiles;
  // Only read by the migration that turns it into a --php_executable_path parameter.
  private String myPhpCgiPath;
  private Map<String, String> myEnvs = new LinkedHashMap<>();
  private boolean myPassParentEnvs = true;

  @Override
  @Nullable
  public String getWorkingDirectory() {
    return myWorkingDirectory;
  }

  @Override
  public void setWorkingDirectory(@NotNull String workingDirectory) {
    myWorkingDirectory = workingDirectory;
  }

  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  @Nullable
  public String getParameters() {
    return myParameters;
  }

  public void setParameters(@Nullable String parameters) {
    myParameters = parameters;
  }

  @Nullable
  public String getYamlFiles() {
    return myYamlFiles;
  }

  public void setYamlFiles(@Nullable String yamlFiles) {
    myYamlFiles = yamlFiles;
  }

  @Nullable
  public String getPhpCgiPath() {
    return myPhpCgiPath;
  }

  public void setPhpCgiPath(@Nullable String phpCgiPath) {
    myPhpCgiPath = phpCgiPath;
  }

  @NotNull
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public void setEnvs(@NotNull Map<String, String> envs) {
    myEnvs = envs;
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
  }
}
