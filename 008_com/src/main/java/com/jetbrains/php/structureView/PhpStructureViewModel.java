/*
 * Supplies the structure view of a PHP file. The root element wraps the file, and one node
 * provider adds inherited members. Filters and sorters are held in arrays that callers may replace
 * through setters. The element-info methods tell the tree which nodes always get an expand marker
 * (classes and files) and which are never expanded (fields and methods). Only PsiNamedElement
 * instances count as suitable when the base class matches the editor caret to a tree element.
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

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpStructureViewModel extends TextEditorBasedStructureViewModel implements StructureViewModel.ElementInfoProvider {

  /**
   * Static, so every model instance shares this one list, and getNodeProviders returns the same
   * list each time.
   */
  private static final Collection<NodeProvider> NODE_PROVIDERS = Arrays.<NodeProvider>asList(new PhpInheritedMembersNodeProvider());
  private final PhpFile mainFile;
  /**
   * Returned by getSuitableClasses, so the base class only considers named PSI elements when it
   * picks the element under the caret.
   */
  private final Class[] myClasses = new Class[]{PsiNamedElement.class};

  /**
   * getFilters returns this array itself, not a copy, and setFilters replaces the whole array.
   */
  private Filter[] myFilters = new Filter[]{
    new PhpIncludesFilter(),
    new PhpFieldsFilter(),
    new PhpConstantsFilter(),
    new PhpProtectedMembersFilter(),
    new PhpPrivateMembersFilter()
  };

  /**
   * Sorters are offered in this order; setSorters swaps the whole array.
   */
  private Sorter[] mySorters = new Sorter[]{
    PhpMemberKindSorter.INSTANCE,
    PhpVisibilitySorter.INSTANCE,
    Sorter.ALPHA_SORTER,
    PhpNaturalOrderSorter.INSTANCE
  };

  public PhpStructureViewModel(final PhpFile mainFile, Editor editor) {
    // The file goes to the base class and is also kept here, so getPsiFile and getRoot return the
    // PHP-typed file.
    super(editor, mainFile);
    this.mainFile = mainFile;
  }

  protected PsiFile getPsiFile() {
    return mainFile;
  }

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

  public boolean isAlwaysShowsPlus(StructureViewTreeElement StructureViewTreeElement) {
    final Object val = StructureViewTreeElement.getValue();
    // A class or file shows an expand marker even before its children are built.
    return val instanceof PhpClass || val instanceof PhpFile;
  }

  public boolean isAlwaysLeaf(StructureViewTreeElement element) {
    final Object val = element.getValue();
    return (val instanceof Field || val instanceof Method);
  }
}
