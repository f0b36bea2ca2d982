/*
 * Shared helpers for the PHP hierarchy views: choosing node sort order, finding the function the
 * user points at, walking a class's supertypes to find where a method is declared, and naming the
 * file that holds an element. getComparator follows the project-wide hierarchy sort setting.
 * getFunction turns an action's data context into a Function, using the selected PSI element or
 * else the caret. The method lookups match by name only. findBaseMethodInClass and
 * findSuperClassesForMethod find nothing for a base method that is static, private or outside a
 * class.
 */
package com.jetbrains.php.hierarchy;

import com.intellij.ide.hierarchy.HierarchyBrowserManager;
import com.intellij.ide.util.treeView.AlphaComparator;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHierarchyUtils {
  /**
   * Keeps nodes in ascending index order when alphabetical sorting is off.
   */
  private static final Comparator<NodeDescriptor> NODE_DESCRIPTOR_COMPARATOR = new Comparator<NodeDescriptor>() {
    public int compare(final NodeDescriptor o1, final NodeDescriptor o2) {
      return o1.getIndex() - o2.getIndex();
    }
  };

  public static Comparator<NodeDescriptor> getComparator(Project myProject) {
    final HierarchyBrowserManager.State state = HierarchyBrowserManager.getInstance(myProject).getState();
    if (state.SORT_ALPHABETICALLY) {
      return AlphaComparator.INSTANCE;
    }
    return NODE_DESCRIPTOR_COMPARATOR;
  }

  /**
   * True only for a method inside a class that is neither static nor private, so both public and
   * protected instance methods qualify.
   */
  public static boolean canBeOverriddenOrOverridding(final Method method) {
    final PhpClass parentClass = method.getContainingClass();
    final PhpModifier.Access access = method.getAccess();
    return parentClass != null &&
           !method.isStatic() && access != PhpModifier.Access.PRIVATE;
  }

  @Nullable
  public static Method findBaseMethodInClass(final Method baseMethod, final PhpClass aClass, final boolean checkBases) {
    if (baseMethod == null) return null;
    if (!canBeOverriddenOrOverridding(baseMethod)) return null;
    Method method = aClass.findMethodByName(baseMethod.getNameCS());
    if (method != null && method.getContainingClass() != aClass) {
      method = null;
    }
    if (method == null && checkBases) {
      return findMethodInSuperClasses(aClass, baseMethod);
    }
    return method;
  }

  @Nullable
  public static Method findMethodInSuperClasses(PhpClass aClass, Method lookInSupers) {
    PhpClass[] classes = aClass.getSupers();
    if (classes.length == 0) {
      return null;
    }

    for(PhpClass c:classes) {
      if (c != null) {
        Method m = c.findMethodByName(lookInSupers.getNameCS());
        if (m != null) return m;
      }
    }
    for(PhpClass c:classes) {
      if (c != null) {
        Method m = findMethodInSuperClasses(c, lookInSupers);
        if (m != null) return m;
      }
    }

    return null;
  }

  private static boolean cannotBeOverridding(@NotNull final Method method) {
    final PhpClass parentClass = method.getContainingClass();
    return parentClass == null ||
           method.equals(parentClass.getConstructor()) ||
           method.isStatic() ||
           method.getAccess().isPrivate() ||
           method.getAccess().isProtected();
  }

  @Nullable
  private static Function getPhpFunction(final PsiElement element) {
    // Takes the nearest enclosing Function or FunctionReference, counting the element itself. A
    // reference is resolved, and anything that does not resolve to a Function gives null.
    PhpPsiElement parser = element == null ? null : (PhpPsiElement) PsiTreeUtil
                  .getNonStrictParentOfType(element, FunctionReference.class, Function.class);
                Function candidate = null;
                if (parser instanceof Function) {
                  candidate = (Function) parser;
                } else if (parser instanceof FunctionReference) {
                  final PsiElement psiElement = ((PsiReference)parser).resolve();
                  if (psiElement instanceof Function) {
                    candidate = (Function) psiElement;
                  }
                }
                return candidate;

  }


  @Nullable
  public static Function getFunction(DataContext dataContext) {
    // The selected PSI element is tried first; the editor caret is used only if that yields no
    // function.
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return null;
    PsiElement elementAt = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    Function func = getPhpFunction(elementAt);
    if (func != null) {
      return func;
    }

    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) return null;

    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    // Committing makes the PSI match the current editor text, so the caret offset lands on the
    // right element.
    documentManager.commitAllDocuments();
    PsiFile psiFile = documentManager.getPsiFile(editor.getDocument());
    if (psiFile instanceof PhpFile) {
      final int offset = editor.getCaretModel().getOffset();
      elementAt = psiFile.findElementAt(offset);
    }
    return getPhpFunction(elementAt);
  }


  public static List<PhpClass> findSuperClassesForMethod(PhpClass phpClass, Method base) {
    List<PhpClass> result = new ArrayList<PhpClass>();
        if ((phpClass == null) || (base == null) || !phpClass.isValid()) return result;

        while (phpClass != null) {
          PhpClass nextSuper = null;

          PhpClass[] phpClasses = phpClass.getSupers();
          // firstly try the superclass
          for (PhpClass c : phpClasses) {
            if (c != null && !c.isInterface()) {
              nextSuper = c;
              break;
            }
          }

          // if it doesn't declare the method, take any super that does
          if (nextSuper == null || findBaseMethodInClass(base, nextSuper, false) == null) {
            nextSuper = null;
            for (PhpClass c : phpClasses) {
              if (c != null && findBaseMethodInClass(base, c, false) != null) {
                nextSuper = c;
                break;
              }
            }
          }

          // Stopping on a class already in the list keeps a cyclic supertype graph from looping
          // forever.
          if (nextSuper == null || result.contains(nextSuper)) {
            break;
          }
          result.add(nextSuper);
          phpClass = nextSuper;
        }
    return result;
  }

  @NotNull
  public static String getFileNameContainingElement(@NotNull final PsiElement element) {
    final ProjectFileIndex index = ProjectRootManager.getInstance(element.getProject()).getFileIndex();
    final PsiFile containingFile = element.getContainingFile();
    if (containingFile == null) {
      return "";
    }
    final VirtualFile contentRoot = containingFile.getVirtualFile();
    if (contentRoot == null) {
      return "";
    }
    final VirtualFile contentSourceRoot = index.getContentRootForFile(contentRoot);
    if (contentSourceRoot != null) {
      return StringUtil.notNullize(VfsUtilCore.getRelativePath(contentRoot, contentSourceRoot, File.separatorChar), "");
    }

    return contentRoot.getPresentableUrl();
  }


}
