/*
 * Adds a Select-In target that opens the database view tool window on the database element
 * matching the current editor context. Extensions registered under the extension point each map a
 * context to a DbElement, and askProviders reduces their answers to one. canSelect uses that
 * answer to enable the target, and selectIn passes the same answer to DatabaseView.select.
 */
package com.intellij.database.view;

import com.intellij.database.DatabaseMessages;
import com.intellij.database.psi.DbElement;
import com.intellij.ide.SelectInContext;
import com.intellij.ide.SelectInTarget;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelectInDatabaseView implements SelectInTarget, DumbAware {
  /**
   * Localized label, also returned by toString as the target's display name.
   */
  @NonNls public static final String DATABASE = DatabaseMessages.message("select.in.database.view");

  public static final ExtensionPointName<Function<SelectInContext, DbElement>> EXTENSION_POINT_NAME =
    ExtensionPointName.create("com.intellij.database.selectInProvider");

  @Override
  public String toString() {
    return DATABASE;
  }

  @Nullable
  public static DbElement askProviders(@NotNull SelectInContext context) {
    // Providers that return null are ignored. Example: if one provider returns a schema and a
    // later one returns a table inside it, isAncestor(schema, table, true) holds and the table
    // wins. An unrelated later answer does not replace the current one.
    DbElement result = null;
    for (Function<SelectInContext, DbElement> provider : EXTENSION_POINT_NAME.getExtensions()) {
      DbElement element = provider.fun(context);
      // prefer the most nested element among the providers' answers
      if (element != null && (result == null || PsiTreeUtil.isAncestor(result, element, true))) {
        result = element;
      }
    }
    return result;
  }

  public boolean canSelect(SelectInContext context) {
    final VirtualFile file = context.getVirtualFile();
    // Directories are rejected before any provider is asked, so every other check runs all
    // providers.
    return !file.isDirectory() && askProviders(context) != null;
  }

  public void selectIn(SelectInContext context, final boolean requestFocus) {
    DbElement element = askProviders(context);
    if (element != null) {
      DatabaseView.select(element, requestFocus);
    }
  }

  public String getToolWindowId() {
    return ToolWindowId.DATABASE_VIEW;
  }

  public String getMinorViewId() {
    return null;
  }

  public float getWeight() {
    // Position of this target among the other Select-In targets.
    return 4.5f;
  }
}
