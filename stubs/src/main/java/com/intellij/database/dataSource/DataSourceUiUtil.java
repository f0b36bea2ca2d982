// Stand-in for the database plug-in's DataSourceUiUtil: notifications and model refreshes of data sources; here nothing is shown or reloaded.
package com.intellij.database.dataSource;

import com.intellij.database.util.LoaderContext;
import com.intellij.openapi.project.Project;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class DataSourceUiUtil {
  private DataSourceUiUtil() {
  }

  public static void showNotification(Project project, String title, String content, boolean error) {
  }

  public static CompletionStage<Void> performManualSyncTask(LoaderContext context) {
    return CompletableFuture.completedFuture(null);
  }
}
