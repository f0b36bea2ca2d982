/*
 * Static helpers for the PHP hierarchy views. They pick the node order from the user's sort
 * setting and find where a method is declared in a class or its supers. They also resolve the
 * function under the caret or selection, list the chain of super classes that declare a method,
 * and build a short file label for an element. findSuperClassesForMethod relies on
 * findBaseMethodInClass, which relies on canBeOverriddenOrOverriding and findMethodInSuperClasses;
 * getFunction feeds both of its lookups through getPhpFunction.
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
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHierarchyUtils {
  private static final Comparator<NodeDescriptor> NODE_DESCRIPTOR_COMPARATOR = new Comparator<NodeDescriptor>() {
    @Override
    public int compare(NodeDescriptor o1, NodeDescriptor o2) {
      // Orders nodes by ascending index, so indices 2 and 5 give -3 and the node with index 2
      // comes first.
      return o1.getIndex() - o2.getIndex();
    }
  };

  public static Comparator<NodeDescriptor> getComparator(final Project project) {
    HierarchyBrowserManager.State state = HierarchyBrowserManager.getInstance(project).getState();
    boolean isSortAlphabetically = state.SORT_ALPHABETICALLY;
    return isSortAlphabetically ? AlphaComparator.INSTANCE : NODE_DESCRIPTOR_COMPARATOR;
  }

  @Nullable
  public static Method findBaseMethodInClass(Method baseMethod, PhpClass aClass, boolean checkBases) {
    if (baseMethod == null) return null;

    // Static, private and class-less methods take no part in overriding, so there is nothing to
    // match.
    if (!canBeOverriddenOrOverriding(baseMethod)) {
      return null;
    }

    Method method = aClass.findOwnMethodByName(baseMethod.getNameCS());

    // Only a method whose containing class is aClass itself counts; any other result is dropped
    // and, with checkBases, the supers are searched instead.
    if (method != null && method.getContainingClass() != aClass) {
      method = null;
    }

    if (method == null && checkBases) {
      return findMethodInSuperClasses(aClass, baseMethod);
    }

    return method;
  }

  public static boolean canBeOverriddenOrOverriding(Method method) {
    // static members doesn't support inheritance at all
    PhpClass containingClass = method.getContainingClass();
    return containingClass != null && !method.isStatic() && method.getAccess() != PhpModifier.Access.PRIVATE;
  }

  /**
   * Searches one level of direct supers first and returns the first one that has a method with the
   * same case-sensitive name. Only when none does, it repeats the search from each super in turn,
   * depth first. It returns null when aClass has no supers.
   */
  @Nullable
  public static Method findMethodInSuperClasses(final PhpClass aClass,
                                                Method lookInSupers) {
    PhpClass[] supers = aClass.getSupers();
    if (supers.length == 0) {
      return null;
    }

    // first search on supers level
    for (PhpClass phpClass : supers) {
      if (phpClass == null) continue;

      Method method = phpClass.findMethodByName(lookInSupers.getNameCS());

      if (method != null) {
        return method;
      }
    }

    // nested search
    for (PhpClass phpClass : supers) {
      if (phpClass == null) continue;

      Method method = findMethodInSuperClasses(phpClass, lookInSupers);

      if (method != null) {
        return method;
      }
    }

    return null;
  }

  @Nullable
  private static Function getPhpFunction(PsiElement element) {
    // Takes the element itself or its nearest enclosing function or function reference; a
    // reference is resolved, and a result that is not a Function yields null.
    PhpPsiElement function = element == null ? null : (PhpPsiElement)PsiTreeUtil.getNonStrictParentOfType(element, FunctionReference.class, Function.class);
    PhpPsiElement fun = null;

    if (function instanceof Function) {
      fun = function;
    }
    else if (function instanceof FunctionReference) {
      PsiElement resolveResult = ((FunctionReference)function).resolve();

      if (resolveResult instanceof Function) {
        fun = (Function)resolveResult;
      }
    }
    return (Function)fun;
  }

  @Nullable
  public static Function getFunction(final DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project == null) return null;

    // An explicitly selected PSI element wins; the editor caret is only consulted when it yields
    // no function.
    final PsiElement e = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    final Function function = getPhpFunction(e);
    if (function != null) return function;

    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) return null;
    final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    // Committing first makes the PSI match the current document text, so the caret offset points
    // at the right element.
    psiDocumentManager.commitAllDocuments();
    final PsiFile psiFile = psiDocumentManager.getPsiFile(editor.getDocument());
    PsiElement element = e;
    if (psiFile instanceof PhpFile) {
      int offset = editor.getCaretModel().getOffset();
      element = psiFile.findElementAt(offset);
    }
    return getPhpFunction(element);
  }

  /**
   * Walks upward one class at a time. At each step it takes the first direct super that declares
   * the method itself, ignoring that super's own supers. For example, if C extends B extends A and
   * both B and A declare foo, the call for C and foo returns [B, A]. The result is empty for null
   * or invalid input or when no super declares the method.
   */
  public static List<PhpClass> findSuperClassesForMethod(@Nullable PhpClass thisClass, @Nullable Method method) {
    if (thisClass == null || method == null || !thisClass.isValid()) return Collections.emptyList();

    List<PhpClass> result = ContainerUtil.newSmartList();

    PhpClass curClass = thisClass;

    @Nullable
    PhpClass nextClass = null;

    do {
      nextClass = null;
      PhpClass[] supers = curClass.getSupers();
      for (PhpClass clazz : supers) {
        Method s = findBaseMethodInClass(method, clazz, false);

        if (s != null) {
          nextClass = clazz;
          break;
        }
      }

      // The loop stops when no super declares the method, or when the class is
      // already in the list.
      if (nextClass == null || result.contains(nextClass)) break;
      result.add(nextClass);

      curClass = nextClass;
    } while (true);

    return result;
  }

  @NotNull
  public static String getFileNameContainingElement(@NotNull PsiElement phpElement) {
    ProjectFileIndex index = ProjectRootManager.getInstance(phpElement.getProject()).getFileIndex();

    final PsiFile file = phpElement.getContainingFile();
    if (file == null) return "";
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return "";

    // Files under a content root are shown by their path relative to that root, joined with the
    // platform file separator; other files fall back to their presentable URL.
    VirtualFile vDir = index.getContentRootForFile(virtualFile);
    if (vDir != null) {
      return StringUtil.notNullize(VfsUtilCore.getRelativePath(virtualFile, vDir, File.separatorChar), "");
    }

    String presentableUrl = virtualFile.getPresentableUrl();
    return presentableUrl;
  }
}
