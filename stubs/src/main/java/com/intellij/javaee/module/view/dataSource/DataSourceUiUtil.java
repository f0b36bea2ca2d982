// Stand-in for the database plug-in's DataSourceUiUtil: vendor URL templates and data source refresh for the data source dialog;
// the stand-in knows no vendors and reads no database.
package com.intellij.javaee.module.view.dataSource;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;

import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;
import java.util.List;

public final class DataSourceUiUtil {
  public static final Logger LOG = Logger.getInstance(DataSourceUiUtil.class);

  private DataSourceUiUtil() {
  }

  /** A database vendor: the id its driver classes contain and its JDBC URL templates. */
  public static final class VendorInfo {
    public final String id;
    public final List<String> jdbcUrlTemplates;

    public VendorInfo(String id, List<String> jdbcUrlTemplates) {
      this.id = id;
      this.jdbcUrlTemplates = jdbcUrlTemplates;
    }
  }

  public static List<VendorInfo> loadVendorsInfo() {
    return List.of();
  }

  /** The message as it is, with no link to the rest. */
  public static Pair<String, HyperlinkListener> truncatePopupMessageIfNeeded(String message, String title, Icon icon) {
    return Pair.create(message, null);
  }

  /** Reading the data source's tables needs the database engine; the stand-in rejects. */
  public static ActionCallback refreshDatasource(Project project, LocalDataSource dataSource, Condition<Object> condition) {
    return new ActionCallback().setRejected();
  }
}
