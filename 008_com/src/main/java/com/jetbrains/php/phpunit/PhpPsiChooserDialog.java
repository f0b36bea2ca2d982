/*
 * Abstract modal chooser that lists PSI elements sorted case-insensitively by name and returns the
 * one the user picks. Subclasses supply the elements, a lookup by name and the display name.
 * Callers must call initialization before showing the dialog: it fills the list, preselects an
 * element, builds the UI through init(), and ties the OK button to whether anything is selected.
 * getSelectedElement then returns the choice.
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
   * Must stay declared above myListModel, because field initializers run in order and the model
   * captures this comparator. It calls the abstract getElementName, which only runs once elements
   * are added during initialization, after subclass construction.
   */
  private final Comparator<DialogElement> ELEMENTS_NAME_COMPARATOR = new Comparator<DialogElement>() {
    @Override
    public int compare(DialogElement element1, DialogElement element2) {
      return getElementName(element1).compareToIgnoreCase(getElementName(element2));
    }
  };

  private final SortedListModel<DialogElement> myListModel = new SortedListModel<DialogElement>(ELEMENTS_NAME_COMPARATOR);
  private final JList myList = new JBList(myListModel);
  private final JPanel myWholePanel = new JPanel(new BorderLayout());

  public abstract Collection<DialogElement> getList();
  public abstract DialogElement getInstanceByName(String name);

  public PhpPsiChooserDialog(JComponent parent, String title) {
    super(parent, false);
    setTitle(title);
  }

  protected abstract String getElementName(@NotNull DialogElement element);

  /**
   * Only elements for which filter returns true are listed. initialSelection is resolved through
   * getInstanceByName and preselected if it is in the filtered list.
   */
  public void initialization(Condition<DialogElement> filter, @Nullable String initialSelection) {
    createList(getList(), filter);

    myWholePanel.add(ScrollPaneFactory.createScrollPane(myList));
    myList.setCellRenderer(new ColoredListCellRenderer() {
      protected void customizeCellRenderer(
        JList list,
        Object value,
        int index,
        boolean selected,
        boolean hasFocus
      ) {
        DialogElement element = (DialogElement)value;
        append(getElementName(element));
      }
    });
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    new DoubleClickListener() {
      protected boolean onDoubleClick(MouseEvent e) {
        close(OK_EXIT_CODE);
        return true;
      }
    }.installOn(myList);
    // Returns -1 when the name is empty, unknown, or refers to an element the filter removed, and
    // then nothing is selected.
    int index = getIndexToSelect(initialSelection);
    if (index == -1) {
      myList.clearSelection();
    }
    else {
      ScrollingUtil.selectItem(myList, index);
    }
    // Called only after the panel holds the list, because DialogWrapper.init builds the dialog
    // from createCenterPanel.
    init();

    // The listener is attached after the initial selection is made, so the explicit call below
    // sets the OK button's first state.
    myList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateOkAction();
      }
    });

    updateOkAction();
  }

  private void updateOkAction() {
    // OK is enabled exactly when some row is selected.
    setOKActionEnabled(myList.getSelectedIndex() != -1);
  }

  private int getIndexToSelect(@Nullable String name) {
    if (StringUtil.isEmpty(name)) return -1;
    final DialogElement element = getInstanceByName(name);
    if (element == null) return -1;
    // indexOf works in the sorted model, so the index matches the displayed order.
    return myListModel.indexOf(element);
  }

  private void createList(Collection<DialogElement> elements, Condition<DialogElement> filter) {
    for (DialogElement element : elements) {
      if (filter.value(element)) {
        myListModel.add(element);
      }
    }
  }

  @Override
  protected JComponent createCenterPanel() {
    return myWholePanel;
  }

  public DialogElement getSelectedElement() {
    // Returns null when nothing is selected.
    return (DialogElement)myList.getSelectedValue();
  }
}
