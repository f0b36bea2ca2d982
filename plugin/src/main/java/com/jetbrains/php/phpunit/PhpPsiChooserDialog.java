/*
 * Builds a dialog with a single-selection list of PSI elements, sorted by name without regard to
 * case. Subclasses supply the candidates, each element's name and a lookup by name for the initial
 * selection. Subclass constructors must call initialization once, after setting their own state.
 * It fills the list through the filter, installs the renderer and double-click confirmation,
 * preselects the named element and calls init. From then on, the OK button is enabled only while
 * something is selected.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.ScrollingUtil;
import com.intellij.ui.SortedListModel;
import com.intellij.ui.components.JBList;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPsiChooserDialog<DialogElement extends PsiElement> extends DialogWrapper {
  /**
   * Ordering goes through the abstract getElementName, so subclasses decide the sort key; case is
   * ignored, e.g. "testB" sorts before "TestC".
   */
  private final Comparator<DialogElement> ELEMENTS_NAME_COMPARATOR = (t1, t2) -> getElementName(t1).compareToIgnoreCase(getElementName(t2));
  private final SortedListModel<DialogElement> myListModel = new SortedListModel<>(ELEMENTS_NAME_COMPARATOR);
  private final JList myList = new JBList(myListModel);
  private final JPanel myWholePanel = new JPanel(new BorderLayout());

  public abstract Collection<DialogElement> getList();

  public abstract DialogElement getInstanceByName(String name);


  public PhpPsiChooserDialog(JComponent parent, String title) {
    super(parent, false);
    setTitle(title);
  }

  protected abstract String getElementName(@NotNull DialogElement element);

  public void initialization(Condition<DialogElement> filter,
                             @Nullable String initialSelection) {
    createList(getList(), filter);
    myWholePanel.add(ScrollPaneFactory.createScrollPane(myList));

    myList.setCellRenderer(new ColoredListCellRenderer() {
      protected void customizeCellRenderer(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {
        DialogElement method = (DialogElement)value;
        append(getElementName(method));
      }
    });
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    new DoubleClickListener() {
      protected boolean onDoubleClick(MouseEvent e) {
        // A double click with nothing selected is reported as unhandled and leaves the dialog
        // open.
        if (myList.getSelectedIndex() == -1) return false;
        close(OK_EXIT_CODE);
        return true;
      }
    }.installOn(myList);

    // The index is -1 when the name is null or empty, or when no element is found for it; then the
    // list starts with no selection.
    int index = getIndexToSelect(initialSelection);
    if (index == -1) {
      myList.clearSelection();
    }
    else {
      ScrollingUtil.selectItem(myList, index);
    }

    // init builds the dialog through createCenterPanel, so the scroll pane must already be in
    // myWholePanel at this point.
    init();

    // The listener is added only after the initial selection, so the explicit updateOkAction call
    // below sets the OK state for that first selection.
    myList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateOkAction();
      }
    });
    updateOkAction();
  }

  private void updateOkAction() {
    setOKActionEnabled(myList.getSelectedIndex() != -1);
  }

  private int getIndexToSelect(@Nullable String name) {
    if (StringUtil.isEmpty(name)) return -1;
    DialogElement m = getInstanceByName(name);
    if (m == null) {
      return -1;
    }
    return myListModel.indexOf(m);
  }

  /**
   * Only elements the filter accepts are added; the sorted model places each one by the name
   * comparator.
   */
  private void createList(Collection<DialogElement> elements, Condition<DialogElement> filter) {
    for (DialogElement e : elements) {
      if (filter.value(e)) {
        myListModel.add(e);
      }
    }
  }

  @Override
  protected JComponent createCenterPanel() {
    return myWholePanel;
  }

  public DialogElement getSelectedElement() {
    return (DialogElement)myList.getSelectedValue();
  }
}
