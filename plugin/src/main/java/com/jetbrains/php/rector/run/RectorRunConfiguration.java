/*
 * Runs Rector in dry-run mode as a PHP run configuration and turns its JSON report into IDE patch
 * changes. getState returns a state whose execute starts the process through RectorExecutor and
 * attaches a capturing listener. When the process ends, stdout is parsed by getFileDiffs,
 * toIntellijCompatiblePatch, parseFilePatches and getChanges, and the result is published on
 * RectorChangesListener.TOPIC. Each run's outcome (cancelled, succeeded or failed to parse) is
 * logged to usage statistics, and a parse failure also raises an error notification. In
 * integration tests no console is built, and published changes are dumped to a patch file in the
 * project directory.
 */
package com.jetbrains.php.rector.run;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.Platform;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.CapturingProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.diff.impl.patch.FilePatch;
import com.intellij.openapi.diff.impl.patch.PatchReader;
import com.intellij.openapi.diff.impl.patch.PatchSyntaxException;
import com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.vcs.changes.patch.AbstractFilePatchInProgress;
import com.intellij.openapi.vcs.changes.patch.MatchPatchPaths;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.rector.RectorBundle;
import com.jetbrains.php.rector.RectorChangesListener;
import com.jetbrains.php.rector.RectorExecutor;
import com.jetbrains.php.rector.RectorFileDiffInfo;
import com.jetbrains.php.rector.statistics.RectorUsagesCollector;
import com.jetbrains.php.rector.ui.RectorConsoleProgress;
import com.jetbrains.php.run.PhpRunConfiguration;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class RectorRunConfiguration extends PhpRunConfiguration<RectorRunConfigurationOptions> {
  private static final Logger LOG = Logger.getInstance(RectorRunConfiguration.class);
  /**
   * Shared result for a report without a "file_diffs" key, so parseFilePatches sees length 0 and
   * skips the patch reader.
   */
  private static final RectorFileDiffInfo[] EMPTY_RECTOR_DIFF_ARRAY = new RectorFileDiffInfo[0];

  /**
   * Unified diff header prefixes that toIntellijCompatiblePatch uses to rewrite Rector's "---
   * Original" and "+++ New" headers.
   */
  @NonNls private static final String UNIFIED_DIFF_BEFORE_PREFIX = "--- ";
  @NonNls private static final String UNIFIED_DIFF_AFTER_PREFIX = "+++ ";


  @SuppressWarnings("unused")
  protected RectorRunConfiguration(@NotNull Project project,
                                   @NotNull ConfigurationFactory factory,
                                   @Nullable String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected RectorRunConfigurationOptions createSettings() {
    // Returns the options already held by the superclass instead of building a new instance.
    return getOptions();
  }

  @NotNull
  @Override
  protected RectorRunConfigurationOptions getOptions() {
    // The cast holds because the factory declares RectorRunConfigurationOptions as its options
    // class.
    return (RectorRunConfigurationOptions) super.getOptions();
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new RectorConfigurationSettingsEditor(getProject(), getOptions());
  }


  @Override
  @Nullable
  public String suggestedName() {
    // With paths ["src/Foo.php", "tests"], the name is the bundle message built from "Foo.php" and
    // 1 extra path; a single path gives just its file name; an empty list gives null.
    List<String> paths = getOptions().getPathsToProcess();

    if (!paths.isEmpty()) {
      String firstPath = paths.get(0);
      if (paths.size() > 1) {
        return RectorBundle.message("rector.run.multiple.paths", PathUtil.getFileName(firstPath), paths.size() - 1);
      }
      return PathUtil.getFileName(firstPath);
    }

    return null;
  }

  @Nullable
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    return new RunProfileState() {
      @Override
      public @NotNull ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {

        Project project = environment.getProject();
        VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
        // The project directory is the base path for RectorExecutor and, in tests, the location of
        // the patch dump.
        assert projectDir != null;


        RectorExecutor rectorExecutor = new RectorExecutor(projectDir.getPath());
        // The handler runs Rector as a dry run, so proposed edits arrive as diffs in stdout rather
        // than being written to files.
        ProcessHandler processHandler = rectorExecutor.createDryRunRectorHandler(project, RectorRunConfiguration.this, getOptions());

        //initialize rector changes
        processHandler.addProcessListener(new CapturingProcessAdapter() {
          @Override
          public void startNotified(@NotNull ProcessEvent event) {
            super.startNotified(event);
            LOG.debug("start notified");
          }

          @Override
          public void processTerminated(@NotNull final ProcessEvent event) {
            // The captured stdout and stderr are read only after termination, so they hold the
            // whole run's output.
            ProcessOutput output = getOutput();

            LOG.debug("process terminated with exit code = " + event.getExitCode());
            if (!output.getStderr().isEmpty()) {
              LOG.debug("stderr = " + output.getStderr());
            }
            // A cancelled run is neither parsed nor published.
            if (output.isCancelled()) {
              // Process was canceled by user
              RectorUsagesCollector.EXECUTION_FINISHED.log(RectorUsagesCollector.RectorFinishedType.CANCELLED);
            }
            else {
              try {
                LOG.debug("stdout = " + output.getStdout());

                List<AbstractFilePatchInProgress.PatchChange> changes = parseChanges(project, output);
                LOG.debug("publish rector changes");
                // syncPublisher calls every subscriber on this thread before continuing, so the
                // test dump subscriber has finished writing by the next line.
                project.getMessageBus().syncPublisher(RectorChangesListener.TOPIC).setRectorChanges(changes);


                // Changes are published first; the exit code only decides whether a finished run
                // is logged as cancelled or succeeded.
                if (isProcessTerminatedByUser(event.getExitCode())) {
                  RectorUsagesCollector.EXECUTION_FINISHED.log(RectorUsagesCollector.RectorFinishedType.CANCELLED);
                }
                else {
                  RectorUsagesCollector.EXECUTION_FINISHED.log(RectorUsagesCollector.RectorFinishedType.SUCCEED);
                }
              }
              catch (JsonProcessingException | PatchSyntaxException e) {
                // Output could not be parsed
                LOG.debug(e);
                String stderr = output.getStderr();
                // Joins stderr and the parse error, for example "<stderr>; <parse message>", or
                // uses the parse message alone when stderr is empty. No changes are published in
                // this case.
                sendErrorNotification(project, stderr.isEmpty() ? e.getMessage() : stderr + "; " + e.getMessage());
                RectorUsagesCollector.EXECUTION_FINISHED.log(RectorUsagesCollector.RectorFinishedType.FAILED);
              }
            }
          }
        });

        // In integration tests the subscription is made before the process starts, so the later
        // publish from processTerminated reaches it and writes the dump.
        if (ApplicationManagerEx.isInIntegrationTest()) {
          LOG.debug("subscribe to rector changes update");
          project.getMessageBus().connect().subscribe(RectorChangesListener.TOPIC, (changes) -> {
            writeRectorChangesToFile(project, projectDir.toNioPath(), changes);
          });
          return new DefaultExecutionResult(processHandler);
        }

        // Attaching the console and progress before returning means output is shown from the first
        // line the process prints.
        ConsoleViewImpl console = new ConsoleViewImpl(project, false);
        console.attachToProcess(processHandler);
        RectorConsoleProgress.install(console, processHandler);

        return new DefaultExecutionResult(new RectorExecutionConsoleWrapper(project, console), processHandler);
      }
    };


  }

  /**
   * Called only for runs that were not reported as cancelled and whose output parsed, to decide
   * which finish type they are logged as.
   */
  private static boolean isProcessTerminatedByUser(int exitCode) {
    final Platform platform = Platform.current();

    // Exit codes of a process stopped by the user: STATUS_CONTROL_C_EXIT on Windows, SIGINT/SIGKILL elsewhere
    return platform == Platform.WINDOWS ? exitCode == -1073741510 : exitCode == 130 || exitCode == 137;
  }

  private static void writeRectorChangesToFile(Project project, Path projectPath, List<AbstractFilePatchInProgress.PatchChange> changes) {
    // The dump always goes to the same file in the project root; newBufferedWriter truncates it,
    // so each run replaces the previous dump.
    try (Writer writer = Files.newBufferedWriter(projectPath.resolve("rector_changes_dump.patch"))) {
      final List<? extends FilePatch> patches = ContainerUtil.map(changes, it -> it.getPatchInProgress().getPatch());
      LOG.debug("dumping patches");
      // Patch paths are written relative to projectPath, with "\n" as the line separator.
      UnifiedDiffWriter.write(project, projectPath, patches, writer, "\n", null, null);
    }
    catch (IOException e) {
      // A write failure is logged and not rethrown, so the rest of the publish continues.
      LOG.error(e);
    }
  }

  /**
   * Any exception from this pipeline propagates to processTerminated, which reports the run as
   * failed.
   */
  @VisibleForTesting
  public static @NotNull List<AbstractFilePatchInProgress.PatchChange> parseChanges(Project project, ProcessOutput output)
    throws JsonProcessingException, PatchSyntaxException {
    RectorFileDiffInfo[] fileDiffs = getFileDiffs(output);
    List<FilePatch> patches = parseFilePatches(fileDiffs);
    return getChanges(project, patches);
  }

  private static @NotNull List<AbstractFilePatchInProgress.PatchChange> getChanges(Project project, List<FilePatch> patches) {
    // Matches each parsed patch path against the project's files, producing patches in progress
    // that each yield one change.
    List<AbstractFilePatchInProgress<?>> matchedPatches = new MatchPatchPaths(project).execute(patches, true);
    return ContainerUtil.map(matchedPatches, AbstractFilePatchInProgress::getChange);
  }

  private static List<FilePatch> parseFilePatches(RectorFileDiffInfo[] fileDiffs) throws PatchSyntaxException {
    List<FilePatch> patches;
    // An empty report skips PatchReader and yields an empty change list, which is still published.
    if (fileDiffs.length != 0) {
      // The per-file diffs are joined with no separator, so one PatchReader parses all files'
      // patches in a single pass.
      PatchReader patchReader = new PatchReader(String.join("", ContainerUtil.map(fileDiffs, it -> toIntellijCompatiblePatch(it))));
      patchReader.parseAllPatches();
      patches = patchReader.getAllPatches();
    }
    else {
      patches = Collections.emptyList();
    }
    return patches;
  }

  private static RectorFileDiffInfo[] getFileDiffs(ProcessOutput output) throws JsonProcessingException {
    RectorFileDiffInfo[] fileDiffs;
    final ObjectMapper mapper = new ObjectMapper();
    // Malformed JSON in stdout throws JsonProcessingException, which parseChanges passes to its
    // caller.
    JsonNode result = mapper.readTree(output.getStdout());
    if (result.has("file_diffs")) {
      // Maps the "file_diffs" array element by element onto RectorFileDiffInfo objects.
      fileDiffs = mapper.treeToValue(result.path("file_diffs"), RectorFileDiffInfo[].class);
    }
    else {
      fileDiffs = EMPTY_RECTOR_DIFF_ARRAY;
    }
    return fileDiffs;
  }

  private static @NotNull String toIntellijCompatiblePatch(@NotNull RectorFileDiffInfo diffInfo) {
    String diff = diffInfo.diff;
    // For file "src/Foo.php", "--- Original" becomes "--- a/src/Foo.php" and "+++ New" becomes
    // "+++ b/src/Foo.php", which gives the patch reader a real path for each patch. replace
    // rewrites every occurrence in the diff.
    String fixedDiff = diff.replace(UNIFIED_DIFF_BEFORE_PREFIX + "Original", UNIFIED_DIFF_BEFORE_PREFIX + "a/" + diffInfo.file);
    fixedDiff = fixedDiff.replace(UNIFIED_DIFF_AFTER_PREFIX + "New", UNIFIED_DIFF_AFTER_PREFIX + "b/" + diffInfo.file);
    return fixedDiff;
  }

  private static void sendErrorNotification(@NotNull Project project, @NlsContexts.NotificationContent String content) {
    Notification notification =
      new Notification("RectorRunError", RectorBundle.message("notification.rector.run.error"), content, NotificationType.ERROR);
    // The notification is tied to the project and uses the bundle's error title.
    Notifications.Bus.notify(notification, project);
  }
}
