/*
 * Checks when AbstractDatabaseModifier runs its statements, using dynamic proxies in place of the
 * project and the data source. A subclass replaces the executor with one that only records each
 * call and can report one error. A source whose delegate is not a LocalDataSource yields a
 * cancelled result without executing. A local one executes once and completes with null. A
 * reported error makes the result complete exceptionally and shows up in the error handler's
 * summary.
 */
package com.intellij.database.view;

import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.vfs.SearchPath;
import com.intellij.openapi.project.Project;
import org.jetbrains.concurrency.AsyncPromise;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import static org.junit.jupiter.api.Assertions.*;

class AbstractDatabaseModifierTest {
  static DbDataSource source(Object delegate) {
    // Every method of these proxies returns null except the two named in the switch, so only
    // getDelegate and getProject carry values.
    Project project = (Project)Proxy.newProxyInstance(Project.class.getClassLoader(), new Class[]{Project.class}, (p, m, a) -> null);
    return (DbDataSource)Proxy.newProxyInstance(DbDataSource.class.getClassLoader(), new Class[]{DbDataSource.class},
                                                (p, m, a) -> switch (m.getName()) {
                                                  case "getDelegate" -> delegate;
                                                  case "getProject" -> project;
                                                  default -> null;
                                                });
  }

  static class Modifier extends AbstractDatabaseModifier {
    final List<String> log = new ArrayList<>();
    final String error;

    Modifier(DbDataSource source, SearchPath path, String error) {
      super(source, path, "Modify");
      this.error = error;
    }

    @Override
    protected QueryExecutor getExecutor() {
      // The returned promise is always resolved with null, so a failed run can only come from the
      // error added to the errors sink.
      return (indicator, owner, engine, errors) -> {
        log.add("execute");
        if (error != null) errors.addError(error, null);
        AsyncPromise<Void> done = new AsyncPromise<>();
        done.setResult(null);
        return done;
      };
    }
  }

  @Test
  void statementsRunOnlyForLocalDataSourcesAndErrorsFailTheRun() {
    Modifier noLocal = new Modifier(source("remote"), null, null);
    // The delegate here is a plain string, not a LocalDataSource.
    assertTrue(noLocal.runStatements(false).toCompletableFuture().isCancelled());
    assertTrue(noLocal.log.isEmpty());

    Modifier ok = new Modifier(source(new LocalDataSource()), new SearchPath(List.of("public")), null);
    CompletionStage<Void> result = ok.runStatements(false);
    assertNull(result.toCompletableFuture().join());
    assertEquals(List.of("execute"), ok.log);

    Modifier failing = new Modifier(source(new LocalDataSource()), null, "duplicate key");
    // join wraps the exceptional completion in a CompletionException.
    assertThrows(CompletionException.class, () -> failing.runStatements(true).toCompletableFuture().join());
    assertEquals("duplicate key", failing.getErrorHandler().getSummary());
  }
}
