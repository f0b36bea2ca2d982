/*
 * Decides which PSI elements become diagram nodes (PHP classes and directories) and finds them
 * from an action's data context. It lists a class's own fields and methods as the items inside its
 * node, and builds the titles, styled names and tooltips shown for nodes and items. The private
 * presentable-name helpers are reached only through getItemName. Each helper picks bold for nodes
 * or plain for items and adds italic when isPhysical() is false, always in the default title
 * colour. Nodes here never collapse and never contain one another.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlElementManager extends AbstractDiagramElementManager<PsiElement> {

  /**
   * Class nodes get bold text, so they stand apart from the plain member items listed inside them.
   */
  private static SimpleColoredText getClassPresentableName(PhpClass phpClass) {
    // Styles are bit flags, so OR-ing STYLE_ITALIC into the variable keeps the bold bit rather
    // than replacing it.
    var style = SimpleTextAttributes.STYLE_BOLD;
    if (!phpClass.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }
    return new SimpleColoredText(phpClass.getName(), new SimpleTextAttributes(style, DEFAULT_TITLE_ATTR.getFgColor()));
  }

  /**
   * A method item shows its signature from getMethodSignature rather than its bare name.
   */
  private static SimpleColoredText getMethodPresentableName(Method method) {
    var style = SimpleTextAttributes.STYLE_PLAIN;
    if (!method.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }
    var result = new SimpleColoredText();
    result.append(getMethodSignature(method), new SimpleTextAttributes(style, DEFAULT_TITLE_ATTR.getFgColor()));
    return result;
  }

  private static SimpleColoredText getFieldPresentableName(@NotNull Field field) {
    var style = SimpleTextAttributes.STYLE_PLAIN;
    if (!field.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }
    return new SimpleColoredText(field.getName(), new SimpleTextAttributes(style, DEFAULT_TITLE_ATTR.getFgColor()));
  }

  /**
   * Directory nodes use the same bold-plus-italic rule as class nodes.
   */
  private static SimpleColoredText getDirectoryPresentableName(@NotNull PsiDirectory directory) {
    var style = SimpleTextAttributes.STYLE_BOLD;
    if (!directory.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }
    return new SimpleColoredText(directory.getName(), new SimpleTextAttributes(style, DEFAULT_TITLE_ATTR.getFgColor()));
  }

  /**
   * Builds "name(p1, p2)" from parameter names only, with no types or default values; a method foo
   * with parameters x and y gives "foo(x, y)".
   */
  @NlsSafe
  private static String getMethodSignature(@NotNull Method method) {
    var signature = new StringBuilder(method.getName());
    signature.append("(");
    for (var param : method.getParameters()) {
      signature.append(param.getName()).append(", ");
    }
    // Removes the ", " left after the last parameter. The guard matters: for a parameterless foo
    // the buffer is "foo(", and deleting two characters would leave "fo" instead of "foo()".
    if (method.getParameters().length != 0) {
      signature.delete(signature.length() - 2, signature.length());
    }
    signature.append(")");
    return signature.toString();
  }

  /**
   * Only classes and directories become nodes; fields and methods appear as items inside class
   * nodes through getNodeItems.
   */
  @Override
  public boolean isAcceptableAsNode(Object element) {
    return element instanceof PhpClass || element instanceof PsiDirectory;
  }

  /**
   * Returns a single element, and only when the context carries a project. A class or directory is
   * returned as is, and a PHP file yields its first class. A file with no classes, or any other
   * element, gives null.
   */
  @Override
  public PsiElement findInDataContext(DataContext context) {
    var element = CommonDataKeys.PSI_ELEMENT.getData(context);
    var project = CommonDataKeys.PROJECT.getData(context);
    if (project == null) {
      return null;
    }
    if (element instanceof PhpClass) {
      return element;
    }
    else if (element instanceof PsiDirectory) {
      return element;
    }
    else if (element instanceof PhpFile) {
      var classes = PhpPsiUtil.findAllClasses((PhpFile)element);
      if (classes.size() > 0) {
        // Only the first class of the file is used; any other classes in the same file are ignored
        // here.
        return classes.iterator().next();
      }
    }
    return null;
  }

  /**
   * Gathers every class from every selected PHP file. Selected classes or directories are skipped,
   * not added, and an empty selection gives an empty list.
   */
  @Override
  public @NotNull Collection<PsiElement> findElementsInDataContext(DataContext context) {
    List<PsiElement> classes = new ArrayList<>();
    var elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(context);
    if (elements != null) {
      for (var file : elements) {
        if (file instanceof PhpFile) {
          classes.addAll(PhpPsiUtil.findAllClasses((PhpFile)file));
        }
      }
    }
    return classes;
  }

  @Override
  public PsiElement[] getNodeItems(PsiElement psiElement) {
    if (psiElement instanceof PhpClass) {
      List<PsiElement> results = new ArrayList<>();
      // A stale, invalidated class node gets no items instead of having its members read.
      if (!psiElement.isValid()) {
        return PsiElement.EMPTY_ARRAY;
      }
      // Fields are added before methods, so fields come first in the item array; getOwn* leaves
      // inherited members out.
      ContainerUtil.addAll(results, ((PhpClass)psiElement).getOwnFields());
      ContainerUtil.addAll(results, ((PhpClass)psiElement).getOwnMethods());
      return results.isEmpty() ? PsiElement.EMPTY_ARRAY : PsiUtilCore.toPsiElementArray(results);
    }
    else {
      return PsiElement.EMPTY_ARRAY;
    }
  }

  @Override
  public boolean canCollapse(PsiElement element) {
    return false;
  }

  @Override
  public boolean isContainerFor(PsiElement parent, PsiElement child) {
    return false;
  }

  /**
   * Anything that is not a PhpClass is cast to PsiDirectory. This relies on isAcceptableAsNode
   * keeping nodes to those two types, because any other type would throw ClassCastException.
   */
  @Override
  public @Nullable String getElementTitle(PsiElement element) {
    if (element instanceof PhpClass) {
      return ((PhpClass)element).getName();
    }
    return ((PsiDirectory)element).getName();
  }

  @Override
  public SimpleColoredText getItemName(Object element, DiagramState presentation) {
    if (element instanceof Method) {
      return getMethodPresentableName((Method)element);
    }
    else if (element instanceof Field) {
      return getFieldPresentableName((Field)element);
    }
    else if (element instanceof PhpClass) {
      return getClassPresentableName((PhpClass)element);
    }
    else if (element instanceof PsiDirectory) {
      return getDirectoryPresentableName((PsiDirectory)element);
    }
    return null;
  }

  @Override
  public SimpleColoredText getItemType(Object element) {
    return null;
  }

  /**
   * The tooltip is the presentation's text, a space, and its location string. Elements that are
   * neither classes nor directories get an empty string.
   */
  @Override
  public String getNodeTooltip(PsiElement element) {
    ItemPresentation presentation = null;
    if (element instanceof PhpClass) {
      PhpClass klass = (PhpClass)element;
      presentation = PhpPresentationUtil.getClassPresentation(klass);
      // The class presentation is rebuilt with the namespace name joined directly in front of its
      // text, with no separator added here, while keeping its location and the class icon.
      presentation =
        new PresentationData(klass.getNamespaceName() + presentation.getPresentableText(), presentation.getLocationString(), klass.getIcon(),
                             null);
    }
    else if (element instanceof PsiDirectory) {
      presentation = PhpPresentationUtil.getDirectoryPresentation(((PsiDirectory)element));
    }
    if (presentation != null) {
      return presentation.getPresentableText() + " " + presentation.getLocationString();
    }
    return "";
  }

  /**
   * When extra elements are present, the title names a directory: the parent for a directory node,
   * or the directory holding the file for a class node. Otherwise the default title is used.
   */
  @Override
  public String getEditorTitle(PsiElement element, DiagramState presentation, Collection<PsiElement> additionalElements) {
    if (additionalElements != null && additionalElements.size() > 0) {
      PsiDirectory dir;
      if (element instanceof PsiDirectory) {
        dir = ((PsiDirectory)element).getParent();
      }
      else {
        dir = element.getContainingFile().getParent();
      }
      // A directory with no parent, such as a root, falls through to the default title.
      if (dir != null) return PhpBundle.message("display.name.directory.0", dir.getName());
    }
    return super.getEditorTitle(element, presentation, additionalElements);
  }
}
