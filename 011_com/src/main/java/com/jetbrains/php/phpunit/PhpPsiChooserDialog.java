/*
 * Shows a list of PSI elements that a subclass supplies, keeps only those accepted by a condition,
 * sorts them case-insensitively by display name, and lets the user pick one. Subclasses provide
 * the candidate collection, a lookup from name to element, and the text shown for each element.
 * After construction, the caller must call initialization, which fills the list, preselects the
 * element for the given name if it is present, and finally calls init(). The OK button is enabled
 * only while a row is selected, and getSelectedElement reads the choice once the dialog closes.
 */
package com.jetbrains.php.phpunit;

import com.intellij.build.events.BuildEventsNls;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.ScrollingUtil;
import com.intellij.ui.SortedListModel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.dsl.listCellRenderer.BuilderKt;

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
   * Calls the abstract getElementName, so ordering follows the subclass's display names; names
   * differing only in case, such as "Foo" and "foo", compare as equal.
   */
  private final Comparator<DialogElement> ELEMENTS_NAME_COMPARATOR =
    (o1, o2) -> getElementName(o1).compareToIgnoreCase(getElementName(o2));
  private final SortedListModel<DialogElement> myListModel = new SortedListModel<>(ELEMENTS_NAME_COMPARATOR);
  private final JList<DialogElement> myList = new JBList<>(myListModel);
  private final JPanel myWholePanel = new JPanel(new BorderLayout());

  public abstract Collection<DialogElement> getList();

  public abstract DialogElement getInstanceByName(String name);

  public PhpPsiChooserDialog(JComponent component, @BuildEventsNls.Title String title) {
    super(component, false);
    setTitle(title);
  }

  protected abstract @NlsSafe String getElementName(@NotNull DialogElement element);

  /**
   * Must run once before the dialog is shown; a second call would add the filtered elements again
   * and add a second scroll pane to the panel.
   */
  public void initialization(Condition<DialogElement> condition, @Nullable String selectedElementName) {
    createList(getList(), condition);
    myWholePanel.add(ScrollPaneFactory.createScrollPane(myList));
    myList.setCellRenderer(BuilderKt.textListCellRenderer(element -> getElementName(element)));

    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    new DoubleClickListener() {
      @Override
      protected boolean onDoubleClick(@NotNull MouseEvent event) {
        close(OK_EXIT_CODE);
        return true;
      }
    }.installOn(myList);

    // The result is -1 when the name is null or empty, when getInstanceByName finds nothing, or
    // when the found element was rejected by the condition and so is not in the model.
    final int indexToSelect = getIndexToSelect(selectedElementName);
    if (indexToSelect == -1) {
      myList.clearSelection();
    }
    else {
      ScrollingUtil.selectItem(myList, indexToSelect);
    }
    // init() runs only after the panel is filled and the initial selection is set, because it
    // builds the dialog around the component returned by createCenterPanel.
    init();
    // The listener is attached after the preselection, so the explicit updateOkAction call below
    // sets the initial OK state.
    myList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        updateOkAction();
      }
    });
    updateOkAction();
  }

  private void updateOkAction() {
    setOKActionEnabled(myList.getSelectedIndex() != -1);
  }

  private int getIndexToSelect(@Nullable final String selectedElementName) {
    if (StringUtil.isEmpty(selectedElementName)) {
      return -1;
    }
    DialogElement selectedElement = getInstanceByName(selectedElementName);
    return selectedElement == null ? -1 : myListModel.indexOf(selectedElement);
  }

  /**
   * Elements are added in the order the collection yields them, but the sorted model places each
   * one by the name comparator.
   */
  private void createList(final Collection<DialogElement> elements, Condition<DialogElement> filter) {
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

  /**
   * Returns null when no row is selected.
   */
  public DialogElement getSelectedElement() {
    return myList.getSelectedValue();
  }
}
