/*
 * Base action that runs appcfg.py from the configured SDK with the configured Python interpreter
 * and shows its output in a Run tool window console. actionPerformed checks the SDK and Python
 * paths, then takes credentials from the stored configuration or from an account dialog. It builds
 * "python <sdk>/appcfg.py <params>", shows the console, and starts the process. For password login
 * it then writes the password to the process's stdin. Subclasses add the appcfg command by
 * extending getParams, and update enables the action only when the project has an App Engine facet
 * configuration.
 */
package com.jetbrains.php.gae.action;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.ColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.actions.CloseAction;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.gae.AppEnginePhpUtil;
import com.jetbrains.php.gae.facet.AppEnginePhpFacet;
import com.jetbrains.php.gae.facet.AppEnginePhpFacetConfiguration;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class AppEnginePhpAppCfgAction extends AnAction implements DumbAware {
  @NonNls private static final String OPTION_ACCOUNT_EMAIL = "-e";
  @NonNls private static final String OPTION_READ_PASSWORD_FROM_STDIN = "--passin";
  @NonNls private static final String OPTION_NO_CACHE = "--no_cookies";
  @NonNls private static final String OPTION_OAUTH2 = "--oauth2";

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
    if (project == null) return;

    final AppEnginePhpFacetConfiguration config = AppEnginePhpFacet.getConfig(project);
    if (config == null) return;

    // Both checks hit the disk; when either fails, the user may open the settings page, and the
    // action ends either way.
    if (!AppEnginePhpUtil.isAppEngineSdkFolder(config.getSdkFolder())
        || !AppEnginePhpUtil.isValidPythonPath(config.getPythonPath())) {
      int result = Messages.showDialog(project, "Please configure valid App Engine SDK", "Google App Engine for PHP",
                                       new String[]{"Configure", "Cancel"}, 0, UIUtil.getWarningIcon());
      // Index 0 is the "Configure" button.
      if (result == 0) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, "Google App Engine for PHP");
      }
      return;
    }

    final String password;
    // Without stored credentials, the dialog writes into config and returns the entered password;
    // a cancel ends the action before any process is created.
    if (!config.hasCredentials()) {
      final AppEnginePhpAccountDialog dialog = new AppEnginePhpAccountDialog(project);
      dialog.reset(config);
      dialog.show();
      if (dialog.getExitCode() != DialogWrapper.OK_EXIT_CODE) {
        return;
      }
      password = dialog.apply(config);
    }
    else {
      password = config.getPassword();
    }

    try {
      final List<String> params = getParams(project, config);
      // The base getParams never returns null; the check lets an overriding getParams stop the
      // launch.
      if (params == null) return;

      final ColoredProcessHandler process = createProcess(project, config, params);
      // The stdin writer is made before the process starts so the password can be sent right after
      // startNotify.
      final PrintWriter out = new PrintWriter(process.getProcessInput());
      final ConsoleView consoleView = createConsole(project, process);
      Executor executor = DefaultRunExecutor.getRunExecutorInstance();
      DefaultActionGroup actions = new DefaultActionGroup();
      JComponent component = createConsolePanel(consoleView, actions);

      RunContentDescriptor contentDescriptor =
        new RunContentDescriptor(consoleView, process, component, "App Engine: " + AppEnginePhpUtil.APP_CFG);
      // The close action needs the descriptor, so it is added after the descriptor exists; the
      // group was already given to the toolbar, so it still appears there.
      actions.add(new CloseAction(executor, contentDescriptor, project));
      final ExecutionManager executionManager = ExecutionManager.getInstance(project);
      executionManager.getContentManager().showRunContent(executor, contentDescriptor);
      // The console was attached before this call, so it receives the process output from the
      // start.
      process.startNotify();
      // OAuth2 runs get no --passin option, so nothing is written to stdin.
      if (!config.isOAuth2()) {
        sendPassword(out, password);
      }
    }
    catch (Exception ex) {
      Messages.showErrorDialog("Can not start " + AppEnginePhpUtil.APP_CFG + ":" + ex.getMessage(), "Google App Engine for PHP");
    }
  }

  @Override
  public void update(AnActionEvent e) {
    final Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
    e.getPresentation().setEnabled(project != null && AppEnginePhpFacet.getConfig(project) != null);
  }

  private static void sendPassword(PrintWriter pipedOut, String password) {
    // println ends the line so appcfg can read the password as one line, and flush pushes it past
    // the PrintWriter buffer.
    pipedOut.println(password);
    pipedOut.flush();
  }

  private static ColoredProcessHandler createProcess(Project project, @NotNull AppEnginePhpFacetConfiguration config, List<String> params) throws ExecutionException {
    GeneralCommandLine commandLine = createCommandLine(project, config, params);
    final ColoredProcessHandler processHandler = new ColoredProcessHandler(commandLine);
    // Prints a termination message with the exit code to the attached console when the process
    // ends.
    ProcessTerminatedListener.attach(processHandler);
    return processHandler;
  }

  private static GeneralCommandLine createCommandLine(Project project, @NotNull AppEnginePhpFacetConfiguration config, List<String> params) throws ExecutionException {
    GeneralCommandLine result = new GeneralCommandLine();
    // The process runs in the project base folder, so a relative "." argument refers to it.
    result.withWorkDirectory(project.getBaseDir().getPath());
    String pythonPath = config.getPythonPath();
    // An empty interpreter path fails here with a message, which actionPerformed shows in its
    // error dialog.
    if (StringUtil.isEmpty(pythonPath)) {
      throw new ExecutionException("Python interpreter path is not configured");
    }
    result.setExePath(pythonPath);
    // The first argument is the appcfg.py script inside the SDK folder, which the interpreter then
    // runs.
    result.addParameter(AppEnginePhpUtil.buildSystemIndependentPath(config.getSdkFolder(), AppEnginePhpUtil.APP_CFG));
    result.addParameters(params);
    // PYTHONUNBUFFERED set to 1 makes Python write output at once, so progress shows in the
    // console as it happens.
    result.withEnvironment(AppEnginePhpUtil.PYTHONUNBUFFERED, "1");
    return result;
  }

  private static ConsoleView createConsole(Project project, OSProcessHandler processHandler) {
    final TextConsoleBuilder consoleBuilder = TextConsoleBuilderFactory.getInstance().createBuilder(project);
    final ConsoleView console = consoleBuilder.getConsole();
    console.attachToProcess(processHandler);

    return console;
  }

  private static JComponent createConsolePanel(ConsoleView view, ActionGroup actions) {
    final JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(view.getComponent(), BorderLayout.CENTER);
    panel.add(createToolbar(actions), BorderLayout.WEST);

    return panel;
  }

  private static JComponent createToolbar(ActionGroup actions) {
    // The false argument makes the toolbar vertical, matching its WEST placement in the panel.
    final ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("unknown", actions, false);
    return actionToolbar.getComponent();
  }

  /**
   * Returns a new mutable list each call so subclasses can append to it. Password login gives "-e
   * <email> --passin --no_cookies". OAuth2 gives "--oauth2", followed by "--no_cookies" only when
   * no-cache is set.
   */
  protected List<String> getParams(final Project project, final AppEnginePhpFacetConfiguration config) {
    final List<String> result = new ArrayList<String>();
    if (!config.isOAuth2()) {
      result.add(OPTION_ACCOUNT_EMAIL);
      result.add(config.getEmail());
      // --passin makes appcfg read the password from stdin, which sendPassword writes after the
      // process starts.
      result.add(OPTION_READ_PASSWORD_FROM_STDIN);
      result.add(OPTION_NO_CACHE);
    }
    else {
      result.add(OPTION_OAUTH2);
      if (config.isNoCacheOAuth2()) {
        result.add(OPTION_NO_CACHE);
      }
    }
    return result;
  }
}
