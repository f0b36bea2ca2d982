/*
 * Runs the docker-machine executable as "env --shell=bash <machine>", captures its output and
 * turns the DOCKER_HOST and DOCKER_CERT_PATH assignments into a DockerConnectionInfo.
 * getDockerConnectionInfo starts the process and turns a launch failure or a non-zero exit into
 * DockerMachineException. parseEnv is a separate text-only step, so it can be called on output
 * from elsewhere.
 */
package com.intellij.docker.machine;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;

import org.jetbrains.annotations.NotNull;

/**
 * The docker-machine tool: reads a machine's DOCKER_HOST and DOCKER_CERT_PATH from
 * "docker-machine env".
 */
public class DockerMachine {
  /**
   * The shared instance uses the bare executable name rather than a full path.
   */
  private static final DockerMachine CURRENT = new DockerMachine("docker-machine");
  private final String myExecutable;

  DockerMachine(@NotNull String executable) {
    myExecutable = executable;
  }

  public static @NotNull DockerMachine currentDockerMachine() {
    return CURRENT;
  }

  public @NotNull DockerConnectionInfo getDockerConnectionInfo(@NotNull String machineName) throws DockerMachineException {
    GeneralCommandLine commandLine = new GeneralCommandLine().withExePath(myExecutable);
    commandLine.addParameter("env");
    commandLine.addParameter("--shell=bash");
    commandLine.addParameter(machineName);
    ProcessOutput output;
    try {
      output = new CapturingProcessHandler(commandLine).runProcess();
    }
    catch (ExecutionException e) {
      throw new DockerMachineException("Can't run " + myExecutable + ": " + e.getMessage());
    }
    if (output.getExitCode() != 0) {
      // On a non-zero exit, the trimmed stderr becomes the exception message.
      throw new DockerMachineException(output.getStderr().trim());
    }
    return parseEnv(output.getStdout());
  }

  /**
   * Reads lines such as: export DOCKER_HOST="tcp://192.168.99.100:2376"
   */
  static @NotNull DockerConnectionInfo parseEnv(@NotNull String output) {
    String host = null;
    String certPath = null;
    // Splits on LF or CRLF line endings; lines without "=" are skipped, and a key seen twice keeps
    // its last value.
    for (String line : output.split("\r?\n")) {
      String assignment = line.trim().startsWith("export ") ? line.trim().substring("export ".length()) : line.trim();
      int eq = assignment.indexOf('=');
      if (eq < 0) continue;
      String value = assignment.substring(eq + 1).replaceAll("^\"|\"$", "");
      switch (assignment.substring(0, eq)) {
        case "DOCKER_HOST" -> host = value;
        case "DOCKER_CERT_PATH" -> certPath = value;
        default -> { }
      }
    }
    return new DockerConnectionInfo(host, certPath);
  }
}
