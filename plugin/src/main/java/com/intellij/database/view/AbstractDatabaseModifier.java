/*
 * Runs statements against a data source in the background and then resynchronizes it.
 * runStatements picks the current progress indicator or creates a background one.
 * runStatementsInner builds a request owner and JdbcEngine, routes engine errors into a shared
 * ErrorHandler and schedules the subclass's QueryExecutor, optionally after a schema switch. When
 * the requests finish, a step on the event thread disposes the owner, runs the sync and shows any
 * error summary. It then fails the stage if anything went wrong. Once the sync completes, the
 * database view selects the element the loader context marks for focus.
 */
package com.intellij.database.view;

import com.intellij.database.DataBus;
import com.intellij.database.console.JdbcEngine;
import com.intellij.database.dataSource.AsyncUtil;
import com.intellij.database.dataSource.DataSourceUiUtil;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.datagrid.DataAuditor;
import com.intellij.database.datagrid.DataProducer;
import com.intellij.database.datagrid.DataRequest;
import com.intellij.database.model.DasColumn;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasSchemaChild;
import com.intellij.database.model.DasTableKey;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.ErrorHandler;
import com.intellij.database.util.LoaderContext;
import com.intellij.database.util.ObjectPaths;
import com.intellij.database.vfs.SearchPath;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.util.ObjectUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public abstract class AbstractDatabaseModifier {

  /**
   * Subclasses run their statements through the given engine, report problems to the given handler
   * and settle the promise when finished.
   */
  public interface QueryExecutor {
    Promise<Void> execute(@NotNull ProgressIndicator indicator, @NotNull DataRequest.OwnerEx owner, @NotNull DataProducer engine, @NotNull ErrorHandler errorHandler);
  }

  /**
   * Null when the data source delegate is not a LocalDataSource; runStatements then returns a
   * cancelled stage without running anything.
   */
  @Nullable
  private final LocalDataSource myLocalDataSource;
  @NotNull
  protected DbDataSource myDataSource;
  @NotNull
  private final LoaderContext myContext;
  @NotNull
  private final String myTitle;
  @Nullable
  private final SearchPath mySearchPath;

  /**
   * Both the engine auditor and the executor add errors here. The shown code never clears it, so
   * errors collected in one run are still present in the next.
   */
  private final ErrorHandler myErrorHandler = new ErrorHandler();

  protected AbstractDatabaseModifier(@NotNull DbDataSource dataSource, @Nullable SearchPath searchPath, @NotNull String title) {
    myDataSource = dataSource;
    mySearchPath = searchPath;
    myTitle = title;

    Object delegate = dataSource.getDelegate();
    myLocalDataSource = ObjectUtils.tryCast(delegate, LocalDataSource.class);
    // A fresh LocalDataSource stands in when there is no local one, so myContext is never null.
    myContext = new LoaderContext(dataSource.getProject(), myLocalDataSource == null ? new LocalDataSource() : myLocalDataSource);
  }

  @NotNull
  public DbDataSource getDataSource() {
    return myDataSource;
  }

  @NotNull
  public LoaderContext getContext() {
    return myContext;
  }

  @NotNull
  public ErrorHandler getErrorHandler() {
    return myErrorHandler;
  }

  @NotNull
  public CompletionStage<Void> runStatements(boolean nonModalSync) {
    if (myLocalDataSource == null) return AsyncUtil.cancelled();
    ProgressIndicator indicator = ProgressIndicatorProvider.getGlobalProgressIndicator();
    if (indicator == null) {
      ProgressIndicatorEx backgroundIndicator = AsyncUtil.createBackgroundIndicator(myDataSource.getProject(), myTitle);
      return AsyncUtil.runTask(() -> runStatementsInner(nonModalSync, backgroundIndicator), backgroundIndicator);
    }
    else {
      return runStatementsInner(nonModalSync, indicator);
    }
  }

  @NotNull
  protected CompletionStage<Void> runStatementsInner(boolean nonModalSync, final ProgressIndicator indicator) {
    Project project = myDataSource.getProject();

    DataRequest.OwnerEx owner = DataRequest.newOwnerEx(myDataSource.getProject());
    JdbcEngine engine;
    try {
      engine = new JdbcEngine(myDataSource.getProject(), DataBus.shortCircuit(owner.getMessageBus()), myContext.getDataSource(), null, true);
      // The engine is registered under the owner, so disposing the owner also releases the engine.
      Disposer.register(owner, engine);
      owner.getMessageBus().addAuditor(new DataAuditor.Adapter() {
        @Override
        public void error(@NotNull DataRequest.Context context, @Nullable String message, @Nullable Throwable error) {
          myErrorHandler.addError(message, error);
        }
      });
      // The completion step runs on the event thread whether the requests succeeded or failed, so
      // the owner is disposed and the sync runs in both cases.
      return scheduleRequests(indicator, owner, engine).handleAsync((result, failure) -> {
        Disposer.dispose(owner);
        // With nonModalSync, the sync waits until no modal dialog is showing; otherwise it runs
        // under the same indicator.
        if (nonModalSync) {
          ApplicationManager.getApplication().invokeLater(() -> AbstractDatabaseModifier.this.runSync(), ModalityState.NON_MODAL);
        } else {
          AsyncUtil.underProgress((Runnable)() -> AbstractDatabaseModifier.this.runSync(), indicator);
        }
        if (!myErrorHandler.getSummary().isEmpty()) {
          DataSourceUiUtil.showNotification(project, "", myErrorHandler.getSummary(), true);
        }
        // Both a failed stage and errors reported through the auditor become a
        // ProcessCanceledException, so callers see a cancellation rather than the original error.
        if (failure != null || myErrorHandler.hasErrors()) {
          throw new ProcessCanceledException();
        }
        return result;
      }, AsyncUtil.EDT_EXECUTOR);
    }
    catch (Throwable t) {
      // If setup throws before the request chain exists, the owner is still disposed before the
      // error is rethrown.
      Disposer.dispose(owner);
      throw t;
    }
  }


  @NotNull
  private static CompletionStage<Void> wrap(@NotNull Promise<Void> res) {
    CompletableFuture<Void> result = new CompletableFuture<>();
    res.done((Void x) -> completeResult(result, x));
    res.rejected((Throwable x) -> failResult(result, x));
    return result;
  }

  @NotNull
  public CompletionStage<Void> scheduleRequests(@NotNull ProgressIndicator indicator,
                                                @NotNull DataRequest.OwnerEx owner,
                                                @NotNull JdbcEngine engine) {
    Promise<Void> res;
    if (mySearchPath == null) {
      res = getExecutor().execute(indicator, owner, engine, myErrorHandler);
    }
    else {
      // The schema switch runs first, and the executor starts only after its promise resolves. The
      // continuation is attached before the request is handed to the engine.
      DataRequest request = DataRequest.newSchemaSwitchRequest(owner, mySearchPath, false);
      res = request.getPromise().thenAsync((Void x) -> executeWithProgress(indicator, owner, engine, x));
      engine.processRequest(request);
    }
    return wrap(res);
  }

  public void runSync() {
    Project project = myDataSource.getProject();
    // The element is selected once the manual sync has finished, whether or not it succeeded.
    DataSourceUiUtil.performManualSyncTask(myContext).whenCompleteAsync((x, e) -> {
      DatabaseView view = DatabaseView.getDatabaseView(project);
      view.selectElement(getElement());
    }, AsyncUtil.EDT_EXECUTOR);
  }

  @Nullable
  private DbElement getElement() {
    DasObject info = getDasObject(myContext.getElementToFocus());
    return info == null ? null : DbSqlUtil.findElement(myDataSource, ObjectPaths.of(info));
  }

  @Nullable
  private static DasObject getDasObject(@Nullable Object object) {
    return object instanceof DasSchemaChild ? (DasObject)object :
           object instanceof DasColumn ? ((DasColumn)object).getTable() :
           object instanceof DasTableKey ? ((DasTableKey)object).getTable() :
           null;
  }

  @NotNull
  protected abstract QueryExecutor getExecutor();

  private static void failResult(CompletableFuture<Void> result, Throwable x) {
    result.completeExceptionally(x);
  }

  private Promise executeWithProgress(@NotNull ProgressIndicator indicator,
                                      @NotNull DataRequest.OwnerEx owner,
                                      @NotNull JdbcEngine engine,
                                      Void x) {
    return AsyncUtil.underProgress((Computable<Promise<Void>>)() -> getExecutor().execute(indicator, owner, engine, myErrorHandler), indicator);
  }

  private static void completeResult(CompletableFuture<Void> result, Void x) {
    result.complete(x);
  }
}
