/*
 * Editor action that runs every statement of an SQL file against a chosen local data source and
 * shows the output in a Run tool window console. actionPerformed splits the file into statements
 * on the calling thread, lets the user pick a data source, then creates the console with
 * addConsole and runs runStatements on a pooled thread. One StatusBarProgress per console is
 * shared by that run, the Stop and Rerun buttons, the dispose hook and the descriptor's reuse
 * check, so cancelling it from any of them ends the loop before its next statement.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.actions.CloseAction;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.StatusBarProgress;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.DatabaseIcons;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.ScriptModel;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.components.JBList;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

public class RunSqlScriptAction extends DumbAwareAction
{
  /**
   * Shown and enabled only for a file whose type's default extension is "sql" and only when the
   * project has at least one local data source, so actionPerformed can assume a file and a
   * non-empty data source list.
   */
  @Override
  public void update(final AnActionEvent e) {
    final PsiFile file = LangDataKeys.PSI_FILE.getData(e.getDataContext());
    final VirtualFile vFile = file != null ? file.getVirtualFile() : null;
    final boolean enabled = vFile != null && "sql".equals(vFile.getFileType().getDefaultExtension()) && !getDataSources(file.getProject()).isEmpty();
    if (enabled) {
      e.getPresentation().setText("Run \"" + file.getName() + "\"...");
    }
    e.getPresentation().setEnabled(enabled);
    e.getPresentation().setVisible(enabled);
  }

  /**
   * Statements are read before the data source is chosen, so an empty script shows its warning and
   * stops without asking for a data source.
   */
  public void actionPerformed(final AnActionEvent e) {
    final PsiFile file = LangDataKeys.PSI_FILE.getData(e.getDataContext());
    assert file != null;
    final Project project = file.getProject();
    final String[] statements = getStatements(file, project);
    if (statements.length == 0) return;
    // Runs once per chosen data source: each run gets its own progress indicator and console tab.
    chooseDataSourceAndRun(e.getDataContext(), new Processor<LocalDataSource>() {
      public boolean process(final LocalDataSource dataSource) {
        final StatusBarProgress progress = new StatusBarProgress();
        final ConsoleView consoleView = addConsole(project, file, dataSource, progress);
        final OutputHandler.ConsoleOutput reporter = OutputHandler.ConsoleOutput.createHandler(consoleView);
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
          public void run() {
            // runProcess makes progress the current indicator on the pooled thread for the whole
            // run, which is what isRunning, checkCanceled and the toolbar buttons rely on.
            ProgressManager.getInstance().runProcess(new Runnable() {
              public void run() {
                runStatements(project, dataSource, statements, reporter, progress);
              }
            }, progress);
          }
        });
        return true;
      }
    });
  }

  /**
   * Parses the current document text, not the saved file, and returns one string per statement;
   * with no statements it shows a warning and returns an empty array, which callers treat as "do
   * nothing".
   */
  private static String[] getStatements(final PsiFile file, final Project project) {
    final ScriptModel scriptModel = JdbcConsole.createScriptModel(file);
    final Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    // The script model splits statements only after it is given the document, so the count below
    // would be wrong without this call.
    scriptModel.documentChanged(document);
    final int count = scriptModel.getStatementsCount();
    if (count == 0) {
      Messages.showWarningDialog(project, "No statements found in: " + file.getName(), "Run Script");
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }
    final String[] statements = new String[count];
    for (int i = 0; i < statements.length; i++) {
      statements[i] = scriptModel.getStatementText(i, false);
    }
    return statements;
  }

  /**
   * Builds a console tab with a toolbar of Rerun, Stop, Close and the console's own actions, all
   * bound to this file, data source and progress indicator, and shows it in the Run tool window.
   */
  public static ConsoleView addConsole(final Project project, final PsiFile file, final LocalDataSource dataSource, final ProgressIndicator progress) {
    final ConsoleView consoleView = TextConsoleBuilderFactory.getInstance().createBuilder(project).getConsole();
    final DefaultActionGroup toolbarActions = new DefaultActionGroup();
    final JComponent consoleComponent = new JPanel(new BorderLayout());
    consoleComponent.add(consoleView.getComponent(), BorderLayout.CENTER);
    // The false argument makes the toolbar vertical, matching its WEST placement beside the
    // console.
    consoleComponent.add(ActionManager.getInstance().createActionToolbar("unknown", toolbarActions, false).getComponent(), BorderLayout.WEST);
    // While a run is in progress this tab cannot be reused, so another run opens a new tab instead
    // of replacing a live one.
    final RunContentDescriptor descriptor = new RunContentDescriptor(consoleView, null, consoleComponent, file.getName()) {
      public boolean isContentReuseProhibited() {
        return progress.isRunning();
      }
    };
    // Closing the console cancels a run still in progress, so the pooled thread stops at its next
    // statement.
    Disposer.register(consoleView, new Disposable() {
      public void dispose() {
        if (progress.isRunning()) {
          progress.cancel();
        }
      }
    });
    final Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    // Rerun uses the same data source and progress indicator, and is disabled while a run is
    // active or once the file is no longer valid.
    toolbarActions.add(new DumbAwareAction("Rerun", null, IconLoader.getIcon("/actions/refreshUsages.png")) {
      @Override
      public void update(final AnActionEvent e) {
        e.getPresentation().setEnabled(file.isValid() && !progress.isRunning());
      }

      public void actionPerformed(final AnActionEvent e) {
        // Statements are read again so edits made since the last run take effect.
        final String[] statements = getStatements(file, project);
        if (statements.length == 0) return;
        consoleView.clear();
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
          public void run() {
            ProgressManager.getInstance().runProcess(new Runnable() {
              public void run() {
                runStatements(project, dataSource, statements, OutputHandler.ConsoleOutput.createHandler(consoleView), progress);
              }
            }, progress);
          }
        });
      }
    });
    // Cancelling only sets the indicator's flag; the statement being executed finishes, and
    // runStatements stops before the next one.
    toolbarActions.add(new DumbAwareAction("Stop", null, IconLoader.getIcon("/actions/suspend.png")) {
      @Override
      public void update(final AnActionEvent e) {
        e.getPresentation().setEnabled(progress.isRunning());
      }

      public void actionPerformed(final AnActionEvent e) {
        progress.cancel();
        consoleView.print("Execution aborted", ConsoleViewContentType.ERROR_OUTPUT);
      }
    });
    toolbarActions.add(new CloseAction(executor, descriptor, project));
    for (AnAction anAction : consoleView.createConsoleActions()) {
      toolbarActions.add(anAction);
    }
    ExecutionManager.getInstance(project).getContentManager().showRunContent(executor, descriptor);
    return consoleView;
  }

  /**
   * Executes the statements in order on one Statement and reports each to the console; an SQL
   * error in one statement is reported and the loop goes on with the next.
   */
  private static void runStatements(final Project project,
                             final LocalDataSource dataSource,
                             final String[] statements,
                             final OutputHandler.ConsoleOutput reporter,
                             final ProgressIndicator progress) {
    Connection connection = null;
    try {
      progress.setFraction(0.0);
      connection = dataSource.getConnection(project);
      if (connection == null) {
        reporter.error("Unable to acquire connection", null);
        return;
      }
      final Statement statement = connection.createStatement();
      for (int i = 0, statementsLength = statements.length; i < statementsLength; i++) {
        progress.checkCanceled();
        final String sql = statements[i];
        reporter.printInput(sql);
        // Progress is set before each statement, so four statements show 0, 0.25, 0.5 and 0.75.
        progress.setFraction(((double)i)/statementsLength);
        try {
          final long t0 = System.currentTimeMillis();
          statement.execute(sql);
          final ResultSet set = statement.getResultSet();
          // The time covers execute and getResultSet; a query prints only its time and its result
          // set is closed unread, while an update prints its row count.
          final long dt = System.currentTimeMillis() - t0;
          if (set != null) {
            reporter.print("Executed in " + dt + " ms");
            set.close();
          }
          else {
            reporter.print(statement.getUpdateCount() + " row(s) affected in " + dt + " ms");
          }
        }
        catch (SQLException e) {
          JdbcEngine.handleException(e, statement, reporter, "");
        }
      }
      statement.close();
    }
    catch (ProcessCanceledException ignore) {
    }
    catch (Exception e1) {
      // Cancellation from checkCanceled arrives as ProcessCanceledException and ends the run
      // silently above; any other failure, such as connecting, is reported here.
      reporter.error(null, e1);
    }
    finally {
      if (connection != null) {
        // The connection goes back through the data source's releaseConnection rather than being
        // closed here.
        dataSource.releaseConnection(project, connection);
      }
    }
  }

  /**
   * With exactly one local data source the processor runs at once with no popup; otherwise a
   * name-sorted, filterable list is shown and the processor runs with the chosen item.
   */
  private static void chooseDataSourceAndRun(DataContext context, final Processor<LocalDataSource> processor) {
    List<LocalDataSource> dataSources = getDataSources(PlatformDataKeys.PROJECT.getData(context));
    if (dataSources.size() == 1) {
      processor.process(dataSources.get(0));
      return;
    }
    // Sorts the list from getDataSources in place by name for display order.
    Collections.sort(dataSources, new Comparator<LocalDataSource>() {
      @Override
      public int compare(final LocalDataSource o1, final LocalDataSource o2) {
        return o1.getName().compareTo(o2.getName());
      }
    });
    final JList list = new JBList(dataSources.toArray());
    list.setCellRenderer(new ColoredListCellRenderer() {
      protected void customizeCellRenderer(final JList list, final Object value, final int index, final boolean selected, final boolean hasFocus) {
        setIcon(DatabaseIcons.DB_ICON);
        append(((LocalDataSource)value).getName());
      }
    });
    // The popup's filter matches on the data source name, the same text the renderer shows.
    new PopupChooserBuilder(list)
      .setTitle("Choose Data Source")
      .setMovable(true)
      .setItemChoosenCallback(new Runnable() {
      public void run() {
        final LocalDataSource value = (LocalDataSource)list.getSelectedValue();
        processor.process(value);
      }
    }).setFilteringEnabled(new Function<Object, String>() {
      public String fun(final Object o) {
        return ((LocalDataSource)o).getName();
      }
    }).createPopup().showInBestPositionFor(context);
  }

  /**
   * Keeps only the project's data sources that are LocalDataSource instances, since only those can
   * provide connections here.
   */
  private static List<LocalDataSource> getDataSources(Project project) {
    return ContainerUtil.findAll(DataSourceManager.getInstance(project).getDataSources(), LocalDataSource.class);
  }
}
