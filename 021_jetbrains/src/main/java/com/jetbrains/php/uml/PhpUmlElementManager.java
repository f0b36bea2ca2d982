/*
 * Supplies the PHP class diagram with its nodes and their labels. It turns the current selection
 * (a class, a PHP file or a directory) into one or many PhpClass nodes, lists each node's own
 * fields and methods as its rows, and renders class, field and method names as styled text.
 * Classes print bold and members plain, and anything without a physical file is also italic; every
 * label uses one foreground colour from a shared colour manager. Nodes never collapse and never
 * nest. When more classes accompany a node, the editor title names the directory of that node's
 * file.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramColorManagerBase;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlElementManager extends AbstractDiagramElementManager<PhpClass> {
  /**
   * One colour manager shared by every label; it is only queried, with false, for the node
   * foreground colour.
   */
  private static final DiagramColorManager COLOR_MGR = new DiagramColorManagerBase();

  /**
   * Only PhpClass instances may become diagram nodes; any other object is rejected.
   */
  public boolean isAcceptableAsNode(Object element) {
    return element instanceof PhpClass;
  }

  /**
   * Picks a single class from the focused element. It returns the class itself, or the first class
   * of the first PHP file found among a directory's children, or the first class of a PHP file.
   * The result is null when there is no project or nothing matches.
   */
  @Override
  public PhpClass findInDataContext(DataContext context) {
    PsiElement element = LangDataKeys.PSI_ELEMENT.getData(context);
    Project project = PlatformDataKeys.PROJECT.getData(context);
    // Without a project in the context nothing is returned, even when the focused element is a
    // class.
    if (project == null) return null;

    if (element instanceof PhpClass) {
      return (PhpClass)element;
    }

    if (element instanceof PsiDirectory) {
      // One-element array lets the anonymous processor hand its find back, because it can only
      // capture effectively final locals.
      final PhpClass[] clazz = new PhpClass[1];
      ((PsiDirectory)element).processChildren(new PsiElementProcessor.FindElement<PsiFileSystemItem>() {
            public boolean execute(@NotNull final PsiFileSystemItem element) {
              if (element instanceof PhpFile) {
                Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)element);
                if(classes.size() > 0) {
                  clazz[0] = classes.iterator().next();
                  // Returning false stops the walk at the first PHP file that declares at least
                  // one class; files without classes fall through to true and the walk goes on.
                  return false;
                }
              }
              return true;
            }
          }
      );
      if (clazz[0] != null) {
        return clazz[0];
      }
    }
    else if (element instanceof PhpFile) {
      Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)element);
      if(classes.size() > 0) {
        return classes.iterator().next();
      }
    }
    return null;
  }

  /**
   * Collects classes from every selected item. A PHP file adds all its classes, and a directory
   * adds the classes of its own files, since getFiles lists direct files only. Other elements add
   * nothing, and an empty selection gives an empty list, never null.
   */
  @NotNull
  public Collection<PhpClass> findElementsInDataContext(DataContext context) {
    List<PhpClass> classes = new ArrayList<PhpClass>();
    PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(context);
    if (elements != null) {
      for (PsiElement element : elements) {
        PsiFile[] files = null;
        if (element instanceof PsiFile) {
          files = new PsiFile[] {(PsiFile)element};
        }
        else if (element instanceof PsiDirectory) {
          files = ((PsiDirectory)element).getFiles();
        }
        // Elements that are neither files nor directories leave files null and are skipped.
        if (files == null) continue;
        for (PsiFile file : files) {
          if (file instanceof PhpFile) {
            classes.addAll(PhpPsiUtil.findAllClasses((PhpFile)file));
          }
        }
      }
    }
    return classes;
  }

  /**
   * Rows of a node are the class's own fields first, then its own methods, so inherited members
   * are not shown; a class with neither yields the shared empty array.
   */
  public PsiElement[] getNodeElements(PhpClass phpClass) {
    List<PsiElement> elements = new ArrayList<PsiElement>();
    ContainerUtil.addAll(elements, phpClass.getOwnFields());
    ContainerUtil.addAll(elements, phpClass.getOwnMethods());

    return elements.isEmpty() ? PsiElement.EMPTY_ARRAY : PsiUtilCore.toPsiElementArray(elements);
  }

  /**
   * Nodes cannot be collapsed, and isContainerFor below never draws one class inside another.
   */
  public boolean canCollapse(PhpClass element) {
    return false;
  }

  public boolean isContainerFor(PhpClass parent, PhpClass child) {
    return false;
  }

  @Override
  @Nullable
  public String getElementTitle(PhpClass element) {
    return element.getName();
  }

  /**
   * Dispatches on the element kind to the matching label builder; anything other than a method,
   * field or class gets null.
   */
  public SimpleColoredText getPresentableName(Object element, DiagramState presentation) {
    if (element instanceof Method) {
      return getMethodPresentableName((Method)element);
    }
    else if (element instanceof Field) {
      return getFieldPresentableName((Field)element);
    }
    if (element instanceof PhpClass) {
      return getClassPresentableName((PhpClass)element);
    }
    return null;
  }

  public SimpleColoredText getPresentableType(Object element) {
    return null;
  }

  private static SimpleColoredText getClassPresentableName(PhpClass phpClass) {
    // Italic is OR-ed onto the base style, so a non-physical class is drawn BOLD|ITALIC.
    int style = Font.BOLD;
    if (!phpClass.isPhysical()) {
      style = style | Font.ITALIC;
    }
    return new SimpleColoredText(phpClass.getName(), new SimpleTextAttributes(style, getFGColor()));
  }

  private static SimpleColoredText getMethodPresentableName(Method method) {
    int style = Font.PLAIN;
    if (!method.isPhysical()) {
      style = style | Font.ITALIC;
    }

    SimpleColoredText text = new SimpleColoredText();
    text.append(getMethodSignature(method), new SimpleTextAttributes(style, getFGColor()));
    return text;
  }

  private static SimpleColoredText getFieldPresentableName(@NotNull Field field) {
    int style = Font.PLAIN;
    if (!field.isPhysical()) {
      style = style | Font.ITALIC;
    }
    return new SimpleColoredText(field.getName(), new SimpleTextAttributes(style, getFGColor()));
  }

  private static Color getFGColor() {
    return COLOR_MGR.getNodeForegroundColor(false);
  }

  /**
   * Joins the class presentation's text and its location string with a single space.
   */
  public String getElementDescription(PhpClass element) {
    ItemPresentation presentation = PhpPresentationUtil.getClassPresentation(element);
    return presentation.getPresentableText() + " " + presentation.getLocationString();
  }

  /**
   * Builds a label from parameter names only. For foo with parameters a and b, each name is
   * followed by ", ", giving "foo(a, b, ", and the last two characters are cut before ")" closes
   * it to "foo(a, b)".
   */
  private static String getMethodSignature(@NotNull Method method) {
    StringBuilder signature = new StringBuilder(method.getName());
    signature.append("(");

    for (Parameter param : method.getParameters()) {
      signature.append(param.getName()); // @todo: add something like getPresentableParameterList in intellij project
      signature.append(", ");
    }

    // The cut must only run when a separator was written: for a parameterless foo it would remove
    // "o(" from "foo(" and yield "fo)".
    if (method.getParameters().length != 0)
      signature.delete(signature.length() - 2, signature.length());

    signature.append(")");
    return signature.toString();
  }

  /**
   * When more classes accompany this one, the title names the directory holding this class's file;
   * without such classes, or without a parent directory, the base title is used.
   */
  public String getEditorTitle(PhpClass element, DiagramState presentation, Collection<PhpClass> additionalElements) {
    if(additionalElements != null && additionalElements.size() > 0) {
      PsiDirectory dir = element.getContainingFile().getParent();
      if(dir != null) {
        return "Directory '" + dir.getName() + "'";
      }
    }
    return super.getEditorTitle(element, presentation, additionalElements);
  }
}
