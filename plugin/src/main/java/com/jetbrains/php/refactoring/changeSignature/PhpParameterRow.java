/*
 * Exposes one PHP parameter table item as a three-column row: column 0 is the type code fragment,
 * column 1 the parameter name with its initializer text, and column 2 the default value fragment,
 * while any other column gives null.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.util.ui.table.JBTableRow;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import org.jetbrains.annotations.Nullable;

class PhpParameterRow implements JBTableRow {
  final PhpParameterTableModelItem phpItem;

  PhpParameterRow(PhpParameterTableModelItem phpItem) {
    this.phpItem = phpItem;
  }

  @Override
  public @Nullable Object getValueAt(int column) {
    Object value;
    switch (column) {
      case 0:
        value = phpItem.typeCodeFragment;
        break;
      case 1:
        value = PhpFunctionCodeGenerator.getParameterNameWithInitializer(phpItem.parameter, phpItem.parameter.getName());
        break;
      case 2:
        value = phpItem.defaultValueCodeFragment;
        break;
      default:
        value = null;
    }
    return value;
  }
}
