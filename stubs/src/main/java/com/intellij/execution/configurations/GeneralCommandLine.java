// Stand-in for the IDE platform's GeneralCommandLine: executable, arguments, working folder and
// environment of a process, started with ProcessBuilder.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine extends com.intellij.openapi.util.UserDataHolderBase {
  private String myExePath;
  private File myWorkDirectory;
  private final ParametersList myParameters = new ParametersList();
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();

  public GeneralCommandLine() {
  }

  // The executable, then its arguments.
  public GeneralCommandLine(java.util.List<String> command) {
    this(command.toArray(new String[0]));
  }

  public GeneralCommandLine(String... command) {
    if (command.length > 0) myExePath = command[0];
    for (int i = 1; i < command.length; i++) myParameters.add(command[i]);
  }

  public void setExePath(String exePath) {
    myExePath = exePath;
  }

  public void setWorkDirectory(String path) {
    withWorkDirectory(path);
  }

  public String getCommandLineString() {
    return getCommandLineString(myExePath);
  }

  // The command line as text, with the given executable in front.
  public String getCommandLineString(String exePath) {
    // Arguments are joined by single spaces with no quoting, so an argument that contains a space
    // reads back as two. The IDE's version quotes such arguments.
    StringBuilder text = new StringBuilder(exePath);
    for (String parameter : myParameters.getList()) text.append(' ').append(parameter);
    return text.toString();
  }

  public GeneralCommandLine withExePath(String exePath) {
    myExePath = exePath;
    return this;
  }

  public String getExePath() {
    return myExePath;
  }

  public GeneralCommandLine withWorkDirectory(String path) {
    return withWorkDirectory(path == null ? null : new File(path));
  }

  public GeneralCommandLine withWorkDirectory(File directory) {
    myWorkDirectory = directory;
    return this;
  }

  public File getWorkDirectory() {
    return myWorkDirectory;
  }

  public void addParameter(String parameter) {
    myParameters.add(parameter);
  }

  public void addParameters(String... parameters) {
    for (String parameter : parameters) myParameters.add(parameter);
  }

  public void addParameters(List<String> parameters) {
    for (String parameter : parameters) myParameters.add(parameter);
  }

  public ParametersList getParametersList() {
    return myParameters;
  }

  public GeneralCommandLine withEnvironment(String name, String value) {
    myEnvironment.put(name, value);
    return this;
  }

  public GeneralCommandLine withEnvironment(Map<String, String> environment) {
    if (environment != null) myEnvironment.putAll(environment);
    return this;
  }

  public Map<String, String> getEnvironment() {
    return myEnvironment;
  }

  public GeneralCommandLine withWorkingDirectory(java.nio.file.Path directory) {
    return withWorkDirectory(directory == null ? null : directory.toFile());
  }

  /** The command as one line: executable and arguments, space-separated. */
  public String getPreparedCommandLine() {
    List<String> command = new ArrayList<>();
    command.add(myExePath);
    command.addAll(myParameters.getList());
    return String.join(" ", command);
  }

  public Process createProcess() throws ExecutionException {
    List<String> command = new ArrayList<>();
    command.add(myExePath);
    command.addAll(myParameters.getList());
    ProcessBuilder builder = new ProcessBuilder(command).directory(myWorkDirectory);
    // Only the boolean flag decides whether the parent environment is inherited;
    // myParentEnvironmentType is ignored. A null executable fails inside ProcessBuilder.start with
    // a NullPointerException rather than an ExecutionException, unlike the IDE's version, which
    // checks for it first.
    if (!myPassParentEnvironment) builder.environment().clear();
    builder.environment().putAll(myEnvironment);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
  }

  public GeneralCommandLine withParameters(String... parameters) {
    for (String parameter : parameters) addParameter(parameter);
    return this;
  }

  public GeneralCommandLine withParameters(java.util.List<String> parameters) {
    for (String parameter : parameters) addParameter(parameter);
    return this;
  }

  private java.nio.charset.Charset myCharset = java.nio.charset.StandardCharsets.UTF_8;
  private boolean myPassParentEnvironment = true;

  /** The charset of the process's output. */
  public GeneralCommandLine withCharset(java.nio.charset.Charset charset) {
    myCharset = charset;
    return this;
  }

  public java.nio.charset.Charset getCharset() {
    return myCharset;
  }

  /** Whether the process inherits this process's environment besides its own variables. */
  public void setPassParentEnvironment(boolean passParentEnvironment) {
    myPassParentEnvironment = passParentEnvironment;
  }

  public boolean isPassParentEnvironment() {
    return myPassParentEnvironment;
  }

  /** Which environment of the parent process the child inherits. */
  public enum ParentEnvironmentType {NONE, SYSTEM, CONSOLE}

  private ParentEnvironmentType myParentEnvironmentType = ParentEnvironmentType.CONSOLE;

  /**
   * This field and myPassParentEnvironment are independent here. In the IDE,
   * setPassParentEnvironment sets the parent environment type, and isPassParentEnvironment reads
   * it back.
   */
  public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) {
    myParentEnvironmentType = type;
    return this;
  }

  public ParentEnvironmentType getParentEnvironmentType() {
    return myParentEnvironmentType;
  }
}
