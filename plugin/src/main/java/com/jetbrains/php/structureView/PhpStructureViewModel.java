/*
 * Supplies the data for the PHP structure view. getRoot wraps the PhpFile in a new
 * PhpStructureViewTreeElement, and the filter and sorter arrays decide what is hidden and how
 * siblings are ordered. The ElementInfoProvider and ExpandInfoProvider methods tell the tree which
 * nodes can expand, which are leaves and which open automatically. The setters replace the filter
 * and sorter arrays, and the getters return those same arrays, not copies.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TextEditorBasedStructureViewModel;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class PhpStructureViewModel extends TextEditorBasedStructureViewModel implements StructureViewModel.ElementInfoProvider, StructureViewModel.ExpandInfoProvider {
  /**
   * Being static, this one list is shared by every model instance, and it holds a single
   * PhpInheritedMembersNodeProvider.
   */
  private final static Collection<NodeProvider> NODE_PROVIDERS = Collections.<NodeProvider>singletonList(new PhpInheritedMembersNodeProvider());
  private final PhpFile mainFile;

  /**
   * Returned to the base class by getSuitableClasses, it limits which PSI elements count as
   * candidates when the editor caret is matched to a tree node.
   */
  private final Class[] myClasses = {PsiNamedElement.class};
  private Filter[] myFilters = {new PhpIncludesFilter(), new PhpFieldsFilter(), new PhpConstantsFilter(),
    new PhpProtectedMembersFilter(), new PhpPrivateMembersFilter()};
  /**
   * The sorters are offered in array order, and PhpMemberKindSorter and PhpNaturalOrderSorter
   * report isVisible false.
   */
  private Sorter[] mySorters = {PhpMemberKindSorter.INSTANCE, PhpVisibilitySorter.INSTANCE, Sorter.ALPHA_SORTER, PhpNaturalOrderSorter.INSTANCE};

  public PhpStructureViewModel(PhpFile mainFile, Editor editor) {
    super(editor, mainFile);
    this.mainFile = mainFile;
  }

  protected PsiFile getPsiFile() {
    return mainFile;
  }

  @Override
  @NotNull
  public StructureViewTreeElement getRoot() {
    return new PhpStructureViewTreeElement(mainFile);
  }

  @NotNull
  public Collection<NodeProvider> getNodeProviders() {
    return NODE_PROVIDERS;
  }

  @NotNull
  public Sorter[] getSorters() {
    return mySorters;
  }

  public void setSorters(Sorter[] sorters) {
    mySorters = sorters;
  }

  @NotNull
  public Filter[] getFilters() {
    return myFilters;
  }

  public void setFilters(Filter[] filters) {
    myFilters = filters;
  }

  @NotNull
  protected Class[] getSuitableClasses() {
    return myClasses;
  }

  /**
   * Classes and files always show an expand control while fields and methods never do, and only
   * files and classes open automatically.
   */
  public boolean isAlwaysShowsPlus(StructureViewTreeElement element) {
    Object value = element.getValue();
    return value instanceof PhpClass || value instanceof PhpFile;
  }

  public boolean isAlwaysLeaf(StructureViewTreeElement element) {
    Object value = element.getValue();
    return value instanceof Field || value instanceof Method;
  }

  public boolean isAutoExpand(@NotNull StructureViewTreeElement element) {
    Object value = element.getValue();
    return value instanceof PhpFile || value instanceof PhpClass;
  }

  public boolean isSmartExpand() {
    return false;
  }
}
