// Stand-in for the persistence plug-in's FiltersAndOrderingDialog: the filter and sort order a user sets per result column.
package com.intellij.persistence.run.ui;

public class FiltersAndOrderingDialog {
  /** One column's settings: its filter condition and its place in the sort order (negative: descending; 0: none). */
  public static class Params {
    public boolean enabled = true;
    public String filter;
    public int order;
  }
}
