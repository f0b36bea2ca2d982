// Stand-in for the IDE platform's AbstractMemberSelectionTable: the table of class members a refactoring dialog offers for choosing (holds them; draws nothing of its own).
package com.intellij.refactoring.ui;

import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.classMembers.MemberInfoChangeListener;
import com.intellij.refactoring.classMembers.MemberInfoModel;
import com.intellij.ui.RowIcon;
import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;
import javax.swing.JTable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractMemberSelectionTable<T, M extends MemberInfoBase<T>> extends JTable {
  protected static final Icon EMPTY_OVERRIDE_ICON = EmptyIcon.create(16);

  protected List<M> myMemberInfos;
  protected MemberInfoModel<T, M> myMemberInfoModel;
  protected final String myAbstractColumnHeader;
  private final List<MemberInfoChangeListener<T, M>> myListeners = new ArrayList<>();

  /**
   * No table model or columns are set up, so the table shows nothing; the platform's table builds
   * checkbox, member and abstract columns from these member infos.
   */
  public AbstractMemberSelectionTable(Collection<M> memberInfos, MemberInfoModel<T, M> memberInfoModel, String abstractColumnHeader) {
    myMemberInfos = new ArrayList<>(memberInfos);
    myMemberInfoModel = memberInfoModel;
    myAbstractColumnHeader = abstractColumnHeader;
  }

  protected abstract Object getAbstractColumnValue(M memberInfo);

  protected abstract boolean isAbstractColumnEditable(int rowIndex);

  protected abstract void setVisibilityIcon(M memberInfo, RowIcon icon);

  protected abstract Icon getOverrideIcon(M memberInfo);

  public void setMemberInfos(Collection<M> memberInfos) {
    myMemberInfos = new ArrayList<>(memberInfos);
  }

  public MemberInfoModel<T, M> getMemberInfoModel() {
    return myMemberInfoModel;
  }

  public void setMemberInfoModel(MemberInfoModel<T, M> memberInfoModel) {
    myMemberInfoModel = memberInfoModel;
  }

  /**
   * Listeners are kept but never called here; the platform's table notifies them when a member's
   * checkbox changes.
   */
  public void addMemberInfoChangeListener(MemberInfoChangeListener<T, M> listener) {
    myListeners.add(listener);
  }

  /** The checked members that the model lets be chosen. */
  public Collection<M> getSelectedMemberInfos() {
    List<M> result = new ArrayList<>();
    for (M info : myMemberInfos) {
      if (info.isChecked() && (myMemberInfoModel == null || myMemberInfoModel.isMemberEnabled(info))) result.add(info);
    }
    return result;
  }

  /** The members' state changed outside the table; it only redraws. */
  public void fireExternalDataChange() {
    repaint();
  }
}
