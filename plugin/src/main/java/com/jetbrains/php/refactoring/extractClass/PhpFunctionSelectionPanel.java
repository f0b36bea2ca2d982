/*
 * Shows the candidate functions as a checkable member table inside a scroll pane with a titled
 * border, with the given model handed to the table. Top-level functions have no abstract flag,
 * visibility or overrides, so the nested table leaves those columns empty.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.refactoring.ui.AbstractMemberSelectionTable;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.RowIcon;
import com.intellij.ui.ScrollPaneFactory;
import com.jetbrains.php.lang.psi.elements.Function;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A titled, scrolling table of the file's functions the Extract Class dialog offers for extraction.
 */
public class PhpFunctionSelectionPanel extends JPanel {
  public PhpFunctionSelectionPanel(String title, List<PhpFunctionInfo> functionInfos, MemberInfoModel<Function, PhpFunctionInfo> model) {
    super(new BorderLayout());
    setBorder(IdeBorderFactory.createTitledBorder(title, false));
    // The table sits in a scroll pane in the centre of the border layout, so it takes all the
    // panel's space and long lists scroll.
    add(ScrollPaneFactory.createScrollPane(new FunctionTable(functionInfos, model)), BorderLayout.CENTER);
  }

  private static final class FunctionTable extends AbstractMemberSelectionTable<Function, PhpFunctionInfo> {
    FunctionTable(List<PhpFunctionInfo> functionInfos, MemberInfoModel<Function, PhpFunctionInfo> model) {
      // No third argument is given; the overrides below leave the abstract, visibility and
      // override parts of each row empty.
      super(functionInfos, model, null);
    }

    @Override
    protected Object getAbstractColumnValue(PhpFunctionInfo memberInfo) {
      return null;
    }

    @Override
    protected boolean isAbstractColumnEditable(int rowIndex) {
      // The abstract column is never editable, matching its null value above, so no row can be
      // marked abstract.
      return false;
    }

    @Override
    protected void setVisibilityIcon(PhpFunctionInfo memberInfo, RowIcon icon) {
    }

    @Override
    protected Icon getOverrideIcon(PhpFunctionInfo memberInfo) {
      // Every row gets the same empty override icon, because a top-level function overrides
      // nothing.
      return EMPTY_OVERRIDE_ICON;
    }
  }
}
