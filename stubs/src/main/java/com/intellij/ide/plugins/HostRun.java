// Stand-in for the IDE's Run action on a place in the editor, for the example host: "run FILE[:LINE]" asks the registered
// run configuration producers for a configuration made from that place (the file, or on a line the element that a
// registered run line marker marks, as its gutter icon does, else the element that starts the line; "run FOLDER", the
// folder, as the project view's Run on it),
// runs it with the Run executor through the runner registered for it (else the platform's default runner: the
// configuration's state, executed) once the configuration's check finds no error, starts the process, lets the run's
// console print its output (a test console prints the tests with their results) and the exit code; a run that
// cannot start prints its error, as the IDE reports it. "run NAME [URL]" runs the project's stored run configuration of
// that name (as picked in the run configurations list); with a URL, once the process runs, the host opens that page as a
// browser would, prints its status and text, and stops the process as the Stop button does. "run PLACE EXECUTOR_ID" runs it
// with the executor of that id instead of Run: the IDE's Debug or Run with Coverage (after which the covered and uncovered
// lines of each file are printed), or one the plug-ins register (as its action in the configuration's menu does). A debug run
// prints each stop and resumes as "debug" does, and ends a session that outlives its connections once its connection has
// ended or none came in a minute; one that starts no process but listens for debug connections waits for one and prints its
// stops (HostDebug). A run that shows nothing (a web page opened in the browser) ends once its pages have loaded.
package com.intellij.ide.plugins;

import com.intellij.coverage.CoverageDataManager;
import com.intellij.coverage.CoverageExecutor;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.ConfigurationFromContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.junit.RuntimeConfigurationProducer;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.rt.coverage.data.LineData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class HostRun {
  private HostRun() {
  }

  /** Runs the configuration made for FILE[:LINE] and prints its output and exit code; gives the exit code. */
  public static int run(@NotNull String place, @NotNull ClassLoader loader) throws Exception {
    return run(place, null, loader);
  }

  /** As run(place), where place may also name a stored run configuration; option is a page to open while it runs (http://,
   * https://) or the id of the executor to run it with. */
  public static int run(@NotNull String place, @Nullable String option, @NotNull ClassLoader loader) throws Exception {
    String url = option != null && option.matches("https?://.*") ? option : null;
    Executor executor = option == null || url != null ? DefaultRunExecutor.getRunExecutorInstance() : executor(option);
    int colon = place.lastIndexOf(':');
    boolean withLine = colon > 0 && place.substring(colon + 1).matches("\\d+");
    Path file = Path.of(withLine ? place.substring(0, colon) : place).toAbsolutePath();
    if (!Files.exists(file)) {
      // As in the IDE, the stored configurations are those of the open project: the folder the host runs in, unless one is.
      if (!List.of(ProjectManager.getInstance().getOpenProjects()).contains(ExampleHost.project())) ExampleHost.open(List.of("."));
      RunnerAndConfigurationSettings stored = RunManager.getInstance(ExampleHost.project()).findConfigurationByName(place);
      if (stored == null) throw new IllegalArgumentException("No file and no stored run configuration " + place);
      return run(stored, executor, loader, url == null ? atStops(executor) : handler -> open(url, handler));
    }
    PsiFile psiFile = ExampleHost.openFile(file);
    // As the project view's Run on a folder: the folder's PsiDirectory is the place.
    PsiElement folder = Files.isDirectory(file) ? PsiManager.getInstance(ExampleHost.project())
      .findDirectory(LocalFileSystem.getInstance().findFileByPath(file.toString().replace('\\', '/'))) : null;
    if (psiFile == null && folder == null) throw new IllegalArgumentException("No file of a known language: " + place);
    PsiElement element = folder != null ? folder : withLine ? elementAtLine(psiFile, Integer.parseInt(place.substring(colon + 1)), loader) : psiFile;
    RunnerAndConfigurationSettings settings = configuration(new ConfigurationContext(element), loader);
    if (settings == null) throw new IllegalArgumentException("No run configuration can be made from " + place);
    return run(settings, executor, loader, atStops(executor));
  }

  /** What is done while the process runs: under Debug, each stop of the session printed and resumed as "debug" does, and
   * the session ended once its connection has ended (or none came). */
  private static @NotNull Consumer<ProcessHandler> atStops(@NotNull Executor executor) {
    if (!executor.getId().equals(DefaultDebugExecutor.EXECUTOR_ID)) return handler -> { };
    Runnable atStops = HostDebug.atStops(ExampleHost.project(), List.of()), end = HostDebug.endAfterConnection(ExampleHost.project());
    return handler -> {
      atStops.run();
      end.run();
    };
  }

  /** The executor of that id: the IDE's own (Run, Debug, Run with Coverage), else one the plug-ins register. */
  private static @NotNull Executor executor(@NotNull String id) {
    List<Executor> executors = new java.util.ArrayList<>(List.of(DefaultRunExecutor.getRunExecutorInstance(),
                                                                 DefaultDebugExecutor.getDebugExecutorInstance(), new CoverageExecutor()));
    executors.addAll(ExtensionPointName.<Executor>create("com.intellij.executor").getExtensionList());
    for (Executor executor : executors) {
      if (executor.getId().equals(id)) return executor;
    }
    throw new IllegalArgumentException("No executor " + id);
  }

  /** Runs the configuration with the executor as the IDE does, printing what the run's console shows; while the process
   * runs, whileRunning is run every 100 ms. Gives the exit code. */
  public static int run(@NotNull RunnerAndConfigurationSettings settings, @NotNull Executor executor, @NotNull ClassLoader loader,
                 @NotNull Runnable whileRunning) throws Exception {
    return run(settings, executor, loader, handler -> whileRunning.run());
  }

  /** As above, handing the running process to whileRunning every 100 ms. */
  static int run(@NotNull RunnerAndConfigurationSettings settings, @NotNull Executor executor, @NotNull ClassLoader loader,
                 @NotNull Consumer<ProcessHandler> whileRunning) throws Exception {
    System.out.println(executor.getStartActionText(settings.getName()) + " (" + settings.getConfiguration().getType().getDisplayName() + ")");
    // As the IDE before a run: a configuration error stops it (the IDE opens the configuration to be edited); warnings don't.
    try {
      settings.getConfiguration().checkConfiguration();
    }
    catch (RuntimeConfigurationError e) {
      System.out.println("Error running '" + settings.getName() + "': " + e.getMessage());
      return 1;
    }
    catch (RuntimeConfigurationException ignored) {
    }
    ProgramRunner<?> runner = runner(executor, settings, loader);
    ExecutionEnvironment environment = new ExecutionEnvironment(executor, runner, settings.getConfiguration(), ExampleHost.project());
    CompletableFuture<RunContentDescriptor> started = new CompletableFuture<>();
    environment.setCallback(new ProgramRunner.Callback() {
      @Override
      public void processStarted(RunContentDescriptor descriptor) {
        started.complete(descriptor);
      }

      @Override
      public void processNotStarted(Throwable error) {
        started.completeExceptionally(error);
      }
    });
    RunContentDescriptor descriptor;
    try {
      runner.execute(environment);
      descriptor = started.get();
    }
    catch (com.intellij.execution.ExecutionException | java.util.concurrent.ExecutionException e) {
      // As the IDE reports a run that could not start.
      Throwable error = e instanceof java.util.concurrent.ExecutionException && e.getCause() != null ? e.getCause() : e;
      System.out.println("Error running '" + settings.getName() + "': " + error.getMessage());
      return 1;
    }
    ProcessHandler handler = descriptor == null ? null : descriptor.getProcessHandler();
    // A debug run that only listens for debug connections (as PHP Remote Debug's zero configuration does) starts no process:
    // as with "listen", its stops are printed once the user's script connects.
    if (handler == null && executor.getId().equals(DefaultDebugExecutor.EXECUTOR_ID)) return HostDebug.awaitSession(ExampleHost.project());
    // A run that shows nothing (a page opened in the browser) ends once its pages have loaded.
    if (descriptor == null) return awaitPages(0);
    if (handler == null) throw new IllegalStateException("The run started no process");
    AtomicInteger exitCode = new AtomicInteger();
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(ProcessEvent event) {
        exitCode.set(event.getExitCode());
      }
    });
    // As the run's tab, its console shows the process's end; under Debug the handler stands for the session, and the debug
    // runner has the console show the end of the script's process.
    if (!executor.getId().equals(DefaultDebugExecutor.EXECUTOR_ID)) ProcessTerminatedListener.attach(handler);
    handler.startNotify();
    while (!handler.waitFor(100)) whileRunning.accept(handler);
    if (executor.getId().equals(CoverageExecutor.EXECUTOR_ID)) printCoverage();
    return awaitPages(exitCode.get());
  }

  /** Waits (up to 10 s) for the pages the run opened in the browser to load; gives the exit code. */
  private static int awaitPages(int exitCode) {
    com.intellij.ide.browsers.BrowserLauncher.getInstance().awaitPages(10_000);
    return exitCode;
  }

  /** As the Coverage tool window and the editor's gutter show the run's coverage: per file, its covered and uncovered lines. */
  private static void printCoverage() {
    CoverageSuitesBundle bundle = CoverageDataManager.getInstance(ExampleHost.project()).getCurrentSuitesBundle();
    if (bundle == null) {
      System.out.println("No coverage data");
      return;
    }
    Path base = Path.of(ExampleHost.project().getBasePath());
    new java.util.TreeMap<>(bundle.getCoverageData().getClasses()).forEach((name, data) -> {
      List<Integer> covered = new java.util.ArrayList<>(), uncovered = new java.util.ArrayList<>();
      for (Object line : data.getLines()) {
        if (line instanceof LineData lineData) (lineData.getHits() > 0 ? covered : uncovered).add(lineData.getLineNumber());
      }
      Path file = Path.of(name);
      System.out.println((file.startsWith(base) ? base.relativize(file) : file) + ": covered " + covered + " uncovered " + uncovered);
    });
  }

  /** Opens the page once the process serves it (trying for up to 10 s from the start), prints its status and text, and stops
   * the process. */
  private static void open(@NotNull String url, @NotNull ProcessHandler handler) {
    if (handler.isProcessTerminated() || handler.isProcessTerminating()) return;
    HttpClient client = HttpClient.newHttpClient();
    for (long start = System.currentTimeMillis(); ; ) {
      try {
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        System.out.println("GET " + url + ": " + response.statusCode());
        System.out.println(response.body());
        break;
      }
      catch (java.io.IOException e) {
        if (System.currentTimeMillis() - start > 10_000 || handler.waitFor(100)) {
          System.out.println("GET " + url + ": " + e);
          break;
        }
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    handler.destroyProcess();
  }

  /** The element on the line (counted from 1) that a registered run line marker marks, else the one that starts the line (its
   * first non-blank character). */
  private static @NotNull PsiElement elementAtLine(@NotNull PsiFile psiFile, int line, @NotNull ClassLoader loader) {
    String text = psiFile.getText();
    int offset = 0;
    for (int i = 1; i < line && offset >= 0; i++) offset = text.indexOf('\n', offset) + 1;
    while (offset < text.length() && Character.isWhitespace(text.charAt(offset))) offset++;
    PsiElement element = psiFile.findElementAt(offset);
    if (element == null) throw new IllegalArgumentException("No line " + line + " in " + psiFile.getName());
    int end = text.indexOf('\n', offset);
    List<Element> contributors = ExampleHost.descriptorEntries(loader, "runLineMarkerContributor");
    for (PsiElement leaf = element; leaf != null && leaf.getTextRange().getStartOffset() < (end < 0 ? text.length() : end);
         leaf = PsiTreeUtil.nextLeaf(leaf)) {
      for (Element entry : contributors) {
        if (!entry.getAttribute("language").equals(leaf.getLanguage().getID())) continue;
        Object contributor = ExampleHost.create("runLineMarkerContributor", entry.getAttribute("implementationClass"), "", loader).instanceOrFail();
        if (((com.intellij.execution.lineMarker.RunLineMarkerContributor)contributor).getInfo(leaf) != null) return leaf;
      }
    }
    return element;
  }

  /** The configuration the registered producers make for the context; where several do, the one made from the innermost
   * element (a test method before its class, a class before its file), then the first registered. */
  static RunnerAndConfigurationSettings configuration(@NotNull ConfigurationContext context, @NotNull ClassLoader loader) {
    RunnerAndConfigurationSettings best = null;
    PsiElement bestSource = null;
    for (Element entry : ExampleHost.descriptorEntries(loader, "runConfigurationProducer")) {
      Object producer = ExampleHost.create("runConfigurationProducer", entry.getAttribute("implementation"), "", loader).instanceOrFail();
      RunnerAndConfigurationSettings settings = null;
      PsiElement source = null;
      if (producer instanceof RunConfigurationProducer<?> configurationProducer) {
        ConfigurationFromContext made = configurationProducer.createConfigurationFromContext(context);
        if (made != null) {
          settings = made.getConfigurationSettings();
          source = made.getSourceElement();
        }
      }
      else if (producer instanceof RuntimeConfigurationProducer runtimeProducer) {
        RuntimeConfigurationProducer made = runtimeProducer.createProducer(context.getLocation(), context);
        if (made != null) {
          settings = made.getConfiguration();
          source = made.getSourceElement();
        }
      }
      if (settings == null) continue;
      if (best == null || source != null && bestSource != null && PsiTreeUtil.isAncestor(bestSource, source, true)) {
        best = settings;
        bestSource = source;
      }
    }
    return best;
  }

  /** The registered runner that runs the configuration with the executor, else for Run the platform's default runner, which
   * gets the configuration's state and executes it. */
  private static @NotNull ProgramRunner<?> runner(@NotNull Executor executor, @NotNull RunnerAndConfigurationSettings settings,
                                                  @NotNull ClassLoader loader) {
    for (Element entry : ExampleHost.descriptorEntries(loader, "programRunner")) {
      ExampleHost.Loaded loaded = ExampleHost.create("programRunner", entry.getAttribute("implementation"), "", loader);
      if (loaded.ok() && ((ProgramRunner<?>)loaded.instance()).canRun(executor.getId(), settings.getConfiguration())) {
        return (ProgramRunner<?>)loaded.instance();
      }
    }
    // As the IDE's default runner, which leaves out the configurations that suppress the plain Run action.
    if (!executor.getId().equals(DefaultRunExecutor.EXECUTOR_ID) ||
        settings.getConfiguration() instanceof com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction) {
      throw new IllegalArgumentException("No runner runs '" + settings.getName() + "' with " + executor.getId());
    }
    return new GenericProgramRunner<RunnerSettings>() {
      @Override
      public String getRunnerId() {
        return "Default";
      }

      @Override
      public boolean canRun(String executorId, com.intellij.execution.configurations.RunProfile profile) {
        return true;
      }

      @Override
      protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment)
        throws com.intellij.execution.ExecutionException {
        return com.intellij.execution.runners.RunContentKt.showRunContent(state.execute(environment.getExecutor(), this), environment);
      }
    };
  }
}
