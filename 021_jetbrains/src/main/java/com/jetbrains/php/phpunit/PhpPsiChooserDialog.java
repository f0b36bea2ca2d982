/*
 * Generic modal chooser that shows named PHP elements in a single-selection list sorted by name. A
 * subclass constructor calls super, sets its own fields and then calls initialization. That call
 * fills the list from getList through the filter, preselects what getInstanceByName finds for the
 * initial name, builds the dialog with init, and keeps OK enabled only while a row is selected.
 * Callers read the choice with getSelectedElement.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.ListScrollingUtil;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SortedListModel;
import com.intellij.ui.components.JBList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.Nullable;

/**
 * Dialog that shows list if php fields, functions, etc. Doesn't depend on what psi elements is shown in list.
 * Subclasses should implements methods getList and getInstanceByName. Method getList can return all elements of list.
 * Implementation of the getInstanceByName method should return instance of DialogElement with certain name or nothing.
 */

abstract public class PhpPsiChooserDialog<DialogElement extends PhpNamedElement> extends DialogWrapper {

  /**
   * Orders by name ignoring case, so "beta" and "Alpha" are listed as Alpha, beta.
   */
  private final Comparator<DialogElement> ELEMENTS_NAME_COMPARATOR = new Comparator<DialogElement>() {
    public int compare(DialogElement element1, DialogElement element2) {
      return element1.getName().compareToIgnoreCase(element2.getName());
    }
  };

  /**
   * The model keeps elements sorted on every add, so list indexes follow the comparator's order,
   * not the order of insertion.
   */
  private final SortedListModel<DialogElement> myListModel = new SortedListModel<DialogElement>(ELEMENTS_NAME_COMPARATOR);
  private final JList myList = new JBList(myListModel);
  private final JPanel myWholePanel = new JPanel(new BorderLayout());

  public abstract Collection<DialogElement> getList();

  public abstract DialogElement getInstanceByName(String name);

  public PhpPsiChooserDialog(JComponent parent, String title) {
    super(parent, false);
    setTitle(title);
  }

  public void initialization(Condition<DialogElement> filter, @Nullable String initialSelection) {
    createList(getList(), filter);
    // The panel must hold the list before init is called below, since init asks createCenterPanel
    // for this panel.
    myWholePanel.add(ScrollPaneFactory.createScrollPane(myList));

    myList.setCellRenderer(new ColoredListCellRenderer() {
      protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        DialogElement element = (DialogElement) value;
        append(element.getName());
      }
    });
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double-click closes the dialog as if OK were pressed, keeping the row that the first
        // click selected.
        if (e.getClickCount() == 2) {
          close(OK_EXIT_CODE);
          e.consume();
        }
      }
    });

    int index = getIndexToSelect(initialSelection);
    if (index == -1) {
      myList.clearSelection();
    }
    else {
      ListScrollingUtil.selectItem(myList, index);
    }

    // The listener is added after the initial selection and init, so the explicit updateOkAction
    // call below sets OK's first state.
    init();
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

  /**
   * Returns -1 for a null or empty name, for a name with no element, or for an element the filter
   * rejected, which is absent from the model.
   */
  private int getIndexToSelect(@Nullable final String name) {
    if (StringUtil.isEmpty(name)) {
      return -1;
    }
    final DialogElement e= getInstanceByName(name);
    if (e == null) {
      return -1;
    }
    return myListModel.indexOf(e);
  }

  private void createList(final Collection<DialogElement> elements,
                          final Condition<DialogElement> filter) {
    for (DialogElement element : elements) {
      // Only elements the filter accepts enter the model, so rejected ones can be neither shown
      // nor preselected.
      if (filter.value(element)) {
        myListModel.add(element);
      }
    }
  }

  protected JComponent createCenterPanel() {
    return myWholePanel;
  }

  /**
   * Returns null when no row is selected.
   */
  public DialogElement getSelectedElement() {
    return (DialogElement)myList.getSelectedValue();
  }
}
