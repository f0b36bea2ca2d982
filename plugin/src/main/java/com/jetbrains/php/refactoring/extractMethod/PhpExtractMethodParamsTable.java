package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.ui.table.JBTable;

import javax.swing.table.TableModel;

/**
 * The extract-method dialog's table of parameters (pass or not, name, type), over the dialog's
 * parameters model.
 */
public class PhpExtractMethodParamsTable extends JBTable {
  public PhpExtractMethodParamsTable(TableModel model) {
    super(model);
  }
}
