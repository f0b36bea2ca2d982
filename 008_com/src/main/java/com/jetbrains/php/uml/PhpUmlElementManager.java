/*
 * Supplies PHP classes as nodes of a UML diagram and describes how they are shown. The starting
 * classes come from a data context that holds a class, a PHP file or a directory. Each node lists
 * the class's own fields and then its own methods. Labels are built in the diagram's foreground
 * colour, bold for classes and italic for elements that are not physical. Classes are never
 * collapsed and never contain one another, and the editor title names a directory when several
 * classes are shown together.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUmlElementManager extends AbstractDiagramElementManager<PhpClass> {
  /**
   * One shared colour manager supplies the foreground colour for every label.
   */
  private static final DiagramColorManager COLOR_MGR = new DiagramColorManagerBase();

  public boolean isAcceptableAsNode(final Object element) {
    return element instanceof PhpClass;
  }

  /**
   * Returns null whenever the context has no project, even if it holds a class.
   */
  public PhpClass findInDataContext(final DataContext context) {
    final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(context);
    Project project = CommonDataKeys.PROJECT.getData(context);
    if(project == null) {
      return null;
    }
    if (element instanceof PhpClass) {
      return (PhpClass)element;
    }
    else if (element instanceof PsiDirectory) {
      // A one-slot array lets the anonymous processor hand its result back out.
      final PhpClass[] clazz = new PhpClass[1];
      ((PsiDirectory)element).processChildren(new PsiElementProcessor.FindElement<PsiFileSystemItem>() {
        @Override
        public boolean execute(@NotNull PsiFileSystemItem element) {
          // Only direct children are processed, and non-PHP entries and subdirectories are passed
          // over; returning false stops at the first PHP file that declares a class.
          if(element instanceof PhpFile) {
            final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)element);
            if(classes.size() > 0) {
              clazz[0] = classes.iterator().next();
              return false;
            }
          }
          return true;
        }
      });
      if(clazz[0] != null) {
        return clazz[0];
      }
    }
    else if (element instanceof PhpFile) {
      final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)element);
      if(classes.size() > 0) {
        return classes.iterator().next();
      }
    }
    return null;
  }

  @NotNull
  public Collection<PhpClass> findElementsInDataContext(final DataContext context) {
    List<PhpClass> classes = new ArrayList<PhpClass>();
    final PsiElement[] elements = LangDataKeys.PSI_ELEMENT_ARRAY.getData(context);
    if(elements != null) {
      for(PsiElement element : elements) {
        PsiFile[] files = null;
        if (element instanceof PsiFile) {
          files = new PsiFile[]{(PsiFile)element};
        }
        else if (element instanceof PsiDirectory) {
          files = ((PsiDirectory)element).getFiles();
        }
        if(files != null) {
          for(PsiFile file : files) {
            if(file instanceof PhpFile) {
              classes.addAll(PhpPsiUtil.findAllClasses((PhpFile)file));
            }
          }
        }

      }
    }

    return classes;
  }

  /**
   * An invalid class yields no items; otherwise only the class's own fields come first, then its
   * own methods, and inherited members are not included.
   */
  public PsiElement[] getNodeItems(final PhpClass phpClass) {
    final List<PsiElement> elements = new ArrayList<PsiElement>();
    if (!phpClass.isValid()) {
      return PsiElement.EMPTY_ARRAY;
    }
    ContainerUtil.addAll(elements, phpClass.getOwnFields());
    ContainerUtil.addAll(elements, phpClass.getOwnMethods());
    return elements.isEmpty() ? PsiElement.EMPTY_ARRAY : PsiUtilCore.toPsiElementArray(elements);
  }

  public boolean canCollapse(final PhpClass element) {
    return false;
  }

  public boolean isContainerFor(final PhpClass parent, final PhpClass child) {
    return false;
  }

  @Nullable
  public String getElementTitle(final PhpClass element) {
    return element.getName();
  }

  @Nullable
  public SimpleColoredText getItemName(final Object element, final DiagramState presentation) {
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

  @Nullable
  public SimpleColoredText getItemType(final Object element) {
    return null;
  }

  private static SimpleColoredText getClassPresentableName(final PhpClass phpClass) {
    // Classes are always bold, and italic is added when the class is not physical.
    int style = SimpleTextAttributes.STYLE_BOLD;

    if(!phpClass.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }

    return new SimpleColoredText(phpClass.getName(), new SimpleTextAttributes(style, getFGColor()));
  }

  private static SimpleColoredText getMethodPresentableName(final Method method) {
    int style = 0;

    if(!method.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }

    SimpleColoredText text = new SimpleColoredText();
    text.append(getMethodSignature(method), new SimpleTextAttributes(style, getFGColor()));
    return text;

  }

  private static SimpleColoredText getFieldPresentableName(@NotNull final Field field) {
    int style = 0;

    if(!field.isPhysical()) {
      style |= SimpleTextAttributes.STYLE_ITALIC;
    }


    return new SimpleColoredText(field.getName(), new SimpleTextAttributes(style, getFGColor()));
  }



  /**
   * The same node foreground colour is used for class, method and field labels.
   */
  private static Color getFGColor() {
    return COLOR_MGR.getNodeForegroundColor(false);
  }

  /**
   * The tooltip is the class's presentable text, a space, then its location string.
   */
  public String getNodeTooltip(final PhpClass element) {
    final ItemPresentation presentation = PhpPresentationUtil.getClassPresentation(element);
    return presentation.getPresentableText() + " " + presentation.getLocationString();
  }

  /**
   * Lists only parameter names, without types. For example, foo with parameters a and b gives
   * "foo(a, b, " before the last two characters are trimmed, which leaves "foo(a, b)". With no
   * parameters nothing is trimmed, giving "foo()".
   */
  private static String getMethodSignature(@NotNull Method method) {
    final StringBuilder signature = new StringBuilder(method.getName());
    signature.append("(");
    for(Parameter param : method.getParameters()) {
      signature.append(param.getName());
      signature.append(", ");
    }

    if(method.getParameters().length != 0) {
      signature.delete(signature.length() - 2, signature.length() );
    }

    signature.append(")");
    return signature.toString();
  }

  public String getEditorTitle(final PhpClass element, final DiagramState presentation, Collection<PhpClass> additionalElements) {
    // When other classes are shown alongside this one, the title names the directory of this
    // class's file; otherwise, or when the file has no parent directory, the default title is
    // used.
    if(additionalElements != null && additionalElements.size() > 0) {
      PsiDirectory dir = element.getContainingFile().getParent();
      if(dir != null) {
        return "Directory '" + dir.getName() + "'";
      }
    }
    return super.getEditorTitle(element, presentation, additionalElements);
  }
}
