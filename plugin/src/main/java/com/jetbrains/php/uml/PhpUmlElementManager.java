/*
 * Tells the diagram framework which PHP classes a user action points at, which rows a class node
 * shows and how rows and titles are drawn. A single selection resolves to a class directly, or to
 * the first class found in a selected PHP file or directory. A multi-selection collects every
 * class from the selected files and from the files directly inside selected directories. A node
 * lists the class's own fields and then its own methods. All rows use the default node foreground
 * color, the class name is bold, and any non-physical element is italic.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.AbstractDiagramElementManager;
import com.intellij.diagram.DiagramColorManager;
import com.intellij.diagram.DiagramColorManagerBase;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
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
   * A plain default color manager used only to pick the foreground color, separate from the
   * provider's own color manager.
   */
  private static final DiagramColorManager COLOR_MGR = new DiagramColorManagerBase();

  public PhpUmlElementManager() {
  }

  @Override
  public boolean isAcceptableAsNode(Object element) {
    return element instanceof PhpClass;
  }

  @Override
  public PhpClass findInDataContext(DataContext context) {
    final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(context);
    final Project project = CommonDataKeys.PROJECT.getData(context);
    // Without a project in the context nothing is resolved, even when a class is selected.
    if (project == null) {
      return null;
    }
    if (element instanceof PhpClass) {
      return (PhpClass)element;
    }
    if (element instanceof PsiDirectory) {
      // A one-element array lets the anonymous processor hand its result back out.
      final PhpClass[] clazz = new PhpClass[1];
      ((PsiDirectory)element).processChildren(new PsiElementProcessor.FindElement<PsiFileSystemItem>() {
        @Override
        public boolean execute(@NotNull PsiFileSystemItem element) {
          if (element instanceof PhpFile) {
            Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(((PhpFile)element));
            if (classes.size() > 0) {
              clazz[0] = classes.iterator().next();
              // Returning false stops the directory walk at the first PHP file that declares any
              // class; files without classes are passed over.
              return false;
            }
          }
          return true;
        }
      });
      // If no child file yields a class, control falls through and the method returns null.
      if (clazz[0] != null) {
        return clazz[0];
      }
    } else if (element instanceof PhpFile) {
      Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(((PhpFile)element));
      if (classes.size() > 0) {
        return classes.iterator().next();
      }
    }
    return null;
  }

  @NotNull
  @Override
  public Collection<PhpClass> findElementsInDataContext(DataContext context) {
    List<PhpClass> classes = new ArrayList<PhpClass>();
    PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(context);

    if (elements != null) {
      for (PsiElement element : elements) {
        // A directory contributes only its own files, not those in subdirectories; selected
        // elements that are neither files nor directories add nothing.
        PsiFile[] files = null;
        if (element instanceof PsiFile) {
          files = new PsiFile[] {((PsiFile)element)};
        } else if (element instanceof PsiDirectory) {
          files = ((PsiDirectory)element).getFiles();
        }
        if (files != null) {
          for (PsiFile file : files) {
            if (file instanceof PhpFile) {
              classes.addAll(PhpPsiUtil.findAllClasses((PhpFile)file));
            }
          }
        }
      }
    }
    //noinspection ConstantConditions
    if (classes == null) {
      throw new IllegalStateException(String.format(
        "@NotNull method %s.%s must not return null",
        "com/jetbrains/php/uml/PhpUmlElementManager",
        "findElementsInDataContext"
      ));
    }
    return classes;
  }

  @Override
  public PsiElement[] getNodeItems(PhpClass phpClass) {
    List<PsiElement> elements = new ArrayList<PsiElement>();
    // A class that is no longer valid, such as one deleted after the diagram was built, shows no
    // rows, so stale PSI is never read.
    if (!phpClass.isValid()) {
      return PsiElement.EMPTY_ARRAY;
    }
    // Fields are added before methods, so the node lists them first; only the class's own members
    // are read, and inherited ones are left out.
    ContainerUtil.addAll(elements, phpClass.getOwnFields());
    ContainerUtil.addAll(elements, phpClass.getOwnMethods());
    return elements.isEmpty() ? PsiElement.EMPTY_ARRAY : PsiUtilCore.toPsiElementArray(elements);
  }

  @Override
  public boolean canCollapse(PhpClass element) {
    return false;
  }

  @Override
  public boolean isContainerFor(PhpClass parent, PhpClass child) {
    return false;
  }

  @Nullable
  public String getElementTitle(PhpClass element) {
    return element.getName();
  }

  @Override
  public SimpleColoredText getItemName(Object element, DiagramState presentation) {
    // Picks the rendering by element kind; any other kind yields null.
    if (element instanceof Method) {
      return getMethodPresentableName((Method)element);
    }
    else if (element instanceof Field) {
      return getFieldPresentableName((Field)element);
    }
    else if (element instanceof PhpClass) {
      return getClassPresentableName((PhpClass)element);
    }
    return null;
  }

  @Override
  public SimpleColoredText getItemType(Object element) {
    return null;
  }

  private static SimpleColoredText getClassPresentableName(PhpClass phpClass) {
    // The style values are bit flags OR-ed together, so a non-physical class is drawn bold italic.
    int style = Font.BOLD;
    if (!phpClass.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }
    return new SimpleColoredText(
      phpClass.getName(),
      new SimpleTextAttributes(style, getFGColor())
    );
  }

  private static SimpleColoredText getMethodPresentableName(Method method) {
    int style = Font.PLAIN;
    if (!method.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }
    SimpleColoredText text = new SimpleColoredText();
    text.append(getMethodSignature(method), new SimpleTextAttributes(style, getFGColor()));
    return text;
  }

  private static SimpleColoredText getFieldPresentableName(@NotNull Field field) {
    int style = Font.PLAIN;
    if (!field.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }
    return new SimpleColoredText(
      field.getName(),
      new SimpleTextAttributes(style, getFGColor())
    );
  }

  private static Color getFGColor() {
    return COLOR_MGR.getNodeForegroundColor(false);
  }

  public String getNodeTooltip(PhpClass element) {
    ItemPresentation presentation = PhpPresentationUtil.getClassPresentation(element);
    return presentation.getPresentableText() + " " + presentation.getLocationString();
  }

  private static String getMethodSignature(@NotNull Method method) {
    StringBuilder signature = new StringBuilder(method.getName());
    signature.append("(");
    // Only parameter names are written, without types or default values, each followed by a comma
    // and a space.
    for (Parameter param : method.getParameters()) {
      signature.append(param.getName());
      signature.append(", ");
    }
    // For a method foo with parameters named a and b, the builder holds "foo(a, b, " before this
    // step and "foo(a, b)" after it; with no parameters nothing is deleted, which gives "foo()".
    if (method.getParameters().length != 0) {
      signature.delete(signature.length() - 2, signature.length());
    }
    signature.append(")");
    return signature.toString();
  }

  @Override
  public String getEditorTitle(PhpClass element, DiagramState presentation, Collection<PhpClass> elements) {
    // When the diagram was opened for a collection of elements, the editor is titled after the
    // element's directory; if the file has no parent directory, the default title is used.
    if (elements != null && elements.size() > 0) {
      PsiDirectory dir = element.getContainingFile().getParent();
      if (dir != null) {
        return "Directory '" + dir.getName() + "'";
      }
    }
    return super.getEditorTitle(element, presentation, elements);
  }
}
