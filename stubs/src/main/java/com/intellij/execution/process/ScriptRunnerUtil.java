// Stand-in for the IDE platform's ScriptRunnerUtil: runs a program and collects the lines of the
// output streams that the caller asks for.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ScriptRunnerUtil {
  /** Keeps the standard output only. */
  public static final Condition<Key> STDOUT_OUTPUT_KEY_FILTER = key -> key == ProcessOutputTypes.STDOUT;

  private ScriptRunnerUtil() {
  }

  public static ScriptOutput executeScriptInConsoleWithFullOutput(String exePath, VirtualFile scriptFile, String workingDirectory,
                                                                  long timeout, Condition<Key> scriptOutputType, String... parameters)
    throws ExecutionException {
    List<String> command = new ArrayList<>();
    command.add(exePath);
    if (scriptFile != null) command.add(scriptFile.getPath());
    command.addAll(List.of(parameters));
    ProcessBuilder builder = new ProcessBuilder(command);
    if (workingDirectory != null) builder.directory(new File(workingDirectory));
    ScriptOutput output = new ScriptOutput();
    try {
      Process process = builder.start();
      process.getOutputStream().close();
      Thread err = read(process.getErrorStream(), scriptOutputType.value(ProcessOutputTypes.STDERR), output);
      Thread out = read(process.getInputStream(), scriptOutputType.value(ProcessOutputTypes.STDOUT), output);
      if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        throw new ExecutionException("Timed out: " + String.join(" ", command));
      }
      out.join();
      err.join();
    }
    catch (IOException e) {
      throw new ExecutionException(e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
    return output;
  }

  private static Thread read(InputStream stream, boolean keep, ScriptOutput output) {
    Thread thread = new Thread(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          if (keep) output.add(line);
        }
      }
      catch (IOException ignored) {
      }
    });
    thread.start();
    return thread;
  }

  /** The kept output lines of a run. */
  public static class ScriptOutput {
    private final List<String> myLines = new ArrayList<>();

    synchronized void add(String line) {
      myLines.add(line);
    }

    public synchronized String[] getOutputToParseArray() {
      return myLines.toArray(new String[0]);
    }

    // The whole kept output as one text.
    public synchronized String getDescriptiveOutput() {
      return String.join("\n", myLines);
    }

    /** The kept output, the lines joined as they came. */
    public synchronized String getFilteredOutput() {
      return String.join("\n", myLines);
    }
  }

  /** True when a program of that name is found in a folder of the PATH. */
  public static boolean isExecutableInPath(String name) {
    String path = System.getenv("PATH");
    if (path == null) return false;
    for (String dir : path.split(File.pathSeparator)) {
      if (!dir.isEmpty() && new File(dir, name).isFile()) return true;
    }
    return false;
  }

  /** Runs the command line and gives what it printed to its standard output. */
  public static String getProcessOutput(com.intellij.execution.configurations.GeneralCommandLine commandLine) throws ExecutionException {
    Process process = commandLine.createProcess();
    try (java.io.InputStream in = process.getInputStream()) {
      String output = new String(in.readAllBytes(), java.nio.charset.Charset.defaultCharset());
      process.waitFor();
      return output;
    }
    catch (java.io.IOException e) {
      throw new ExecutionException(e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ExecutionException(e);
    }
  }

  /** Starts the command line (exe, script, parameters, in the working directory) in a plain process handler. */
  public static OSProcessHandler execute(String exePath, String workingDirectory, VirtualFile scriptFile, String[] parameters)
    throws ExecutionException {
    return execute(exePath, workingDirectory, scriptFile, parameters, null, OSProcessHandler::new);
  }

  /** Builds the command line (exe, script, parameters, in the working directory) and lets the factory start it. */
  public static OSProcessHandler execute(String exePath, String workingDirectory, VirtualFile scriptFile, String[] parameters,
                                         java.nio.charset.Charset charset,
                                         com.intellij.util.ThrowableConvertor<? super com.intellij.execution.configurations.GeneralCommandLine, ? extends OSProcessHandler, ExecutionException> factory)
    throws ExecutionException {
    com.intellij.execution.configurations.GeneralCommandLine commandLine = new com.intellij.execution.configurations.GeneralCommandLine(exePath);
    if (scriptFile != null) commandLine.addParameter(scriptFile.getPath());
    if (parameters != null) commandLine.addParameters(parameters);
    if (workingDirectory != null) commandLine.setWorkDirectory(workingDirectory);
    return factory.convert(commandLine);
  }
}
