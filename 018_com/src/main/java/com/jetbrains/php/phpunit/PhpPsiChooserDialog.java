/*
 * Builds a dialog that lists named PHP elements, sorted by name ignoring case, and lets the user
 * pick one. Subclasses supply the candidates through getList and resolve a preselected name
 * through getInstanceByName. initialization must be called once after construction: it filters and
 * loads the list, sets up the renderer and listeners, applies the preselection and then calls
 * init. The OK action is enabled only while an element is selected, and getSelectedElement returns
 * that choice.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.ListScrollingUtil;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SortedListModel;
import com.intellij.ui.components.JBList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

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

import org.jetbrains.annotations.Nullable;

public abstract class PhpPsiChooserDialog<DialogElement extends PhpNamedElement> extends DialogWrapper {

  /**
   * Orders elements by name, ignoring case, so "abc" sorts before "Bcd"; the model uses it to keep
   * the list sorted as elements are added.
   */
  private final Comparator<DialogElement> ELEMENTS_NAME_COMPARATOR = new Comparator<DialogElement>() {

    public int compare(DialogElement element1, DialogElement element2) {
      return (element1.getName().compareToIgnoreCase(element2.getName()));
    }
  };
  private final SortedListModel<DialogElement> myListModel = new SortedListModel<DialogElement>(ELEMENTS_NAME_COMPARATOR);
  private final JList myList = new JBList(myListModel);
  private final JPanel myWholePanel = new JPanel(new BorderLayout());

  public abstract Collection<DialogElement> getList();

  public abstract DialogElement getInstanceByName(String testClass);

  public PhpPsiChooserDialog(JComponent parent, String title) {
    super(parent, false);
    setTitle(title);
  }

  /**
   * The list, renderer and panel are set up before init() because DialogWrapper's init asks
   * createCenterPanel for the panel; getList must already have what it needs when this runs.
   */
  public void initialization(final Condition<DialogElement> filter, @Nullable String initial) {
    createList(getList(), filter);
    myWholePanel.add(ScrollPaneFactory.createScrollPane(myList));
    myList.setCellRenderer(new ColoredListCellRenderer() {
      protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        //noinspection unchecked
        DialogElement element = ((DialogElement)value);
        // Each row shows only the element's name.
        append(element.getName());                                             
      }
    });
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    new DoubleClickListener() {

      protected boolean onDoubleClick(final MouseEvent e) {
        // Double-click closes with exit code 0, the same code DialogWrapper uses for OK, when an
        // element is selected.
        if (myList.getSelectedIndex() == -1) return false;
        PhpPsiChooserDialog.this.close(0);
        return true;
      }
    }.installOn(myList);

    // When the initial name resolves to a listed element, that element is selected and scrolled
    // into view; otherwise the list starts with no selection.
    int index = getIndexToSelect(initial);
    if (index == -1) {
      myList.clearSelection();
    } else {
      ListScrollingUtil.selectItem(myList, index);
    }
    init();

    // The listener is added after the preselection, so the explicit updateOkAction call below sets
    // the OK state for the starting selection.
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
    // Null or empty names, names that don't resolve, and elements the filter left out (indexOf
    // gives -1) all yield -1.
    if (StringUtil.isEmpty(name)) return -1;
    DialogElement element = getInstanceByName(name);
    if (element == null) return -1;

    return myListModel.indexOf(element);
  }

  private void createList(Collection<DialogElement> elements, Condition<DialogElement> filter) {
    for (final DialogElement element : elements) {
      // Only elements the filter accepts enter the model, which inserts each one in name order.
      if (filter.value(element)) {
        myListModel.add(element);
      }
    }
  }


  protected JComponent createCenterPanel() {
    return myWholePanel;
  }

  public DialogElement getSelectedElement() {
    // Null when nothing is selected.
    return (DialogElement)myList.getSelectedValue();
  }
}
