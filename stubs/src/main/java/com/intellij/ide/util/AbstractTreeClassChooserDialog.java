// Stand-in for the IDE platform's AbstractTreeClassChooserDialog: picks a class by name or from the project tree; here
// without a tree, the dialog keeps what is selected through select().
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.GlobalSearchScope;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractTreeClassChooserDialog<T extends PsiNamedElement> extends DialogWrapper implements TreeChooser<T> {
  private final Project myProject;
  private final GlobalSearchScope myScope;
  private final Class<T> myElementClass;
  private final Filter<? super T> myClassFilter;
  private T mySelected;

  public AbstractTreeClassChooserDialog(String title, Project project, GlobalSearchScope scope, Class<T> elementClass,
                                        Filter<? super T> classFilter, T initialClass) {
    this(title, project, scope, elementClass, classFilter, null, initialClass, false, true);
  }

  public AbstractTreeClassChooserDialog(String title, Project project, GlobalSearchScope scope, Class<T> elementClass,
                                        Filter<? super T> classFilter, Comparator<?> comparator, T initialClass,
                                        boolean isShowMembers, boolean isShowLibraryContents) {
    // The comparator, isShowMembers and isShowLibraryContents are ignored here, unlike in the
    // platform dialog.
    super(project, true);
    myProject = project;
    myScope = scope;
    myElementClass = elementClass;
    myClassFilter = classFilter != null ? classFilter : element -> true;
    mySelected = initialClass;
    setTitle(title);
  }

  protected Project getProject() {
    return myProject;
  }

  protected GlobalSearchScope getScope() {
    return myScope;
  }

  public Class<T> getElementClass() {
    return myElementClass;
  }

  @SuppressWarnings("unchecked")
  protected Filter<T> getFilter() {
    return (Filter<T>)myClassFilter;
  }

  /** The element that the tree node stands for, or null. */
  protected abstract T getSelectedFromTreeUserObject(DefaultMutableTreeNode node);

  /**
   * No classes are found here; in the platform dialog this method is abstract and subclasses
   * search by name.
   */
  protected List<T> getClassesByName(String name, boolean checkBoxState, String pattern, GlobalSearchScope searchScope) {
    return List.of();
  }

  /** The element now chosen in the dialog, or null. */
  protected T calcSelectedClass() {
    // Gives what select() last kept; the platform dialog reads the choice from its tree or name
    // search.
    return mySelected;
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JPanel();
  }

  @Override
  public T getSelected() {
    return mySelected;
  }

  @Override
  public void select(T element) {
    mySelected = element != null && myClassFilter.isAccepted(element) ? element : null;
  }

  @Override
  public void showDialog() {
    show();
  }

  @Override
  protected void doOKAction() {
    mySelected = calcSelectedClass();
    super.doOKAction();
  }
}
