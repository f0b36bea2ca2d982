/*
 * Builds navigation presentations (display name, location text and icons) for PHP PSI elements,
 * and formats their signatures as text. Most kinds take their location from
 * getPresentablePathForFile, which shows the file relative to a content root behind a leading
 * '...'. Classes, methods and fields first go through getPresentablePathForClass, which climbs
 * directories that match parts of an underscore-separated class name. getIcon composes icons from
 * PhpIcons, and formatFunction, formatParameters and formatType append to one shared
 * StringBuilder.
 */
package com.jetbrains.php;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.RowIcon;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ui.EmptyIcon;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPresentationUtil {
  @NotNull
  public static final String FILE_SEPARATOR = "/";

  /**
   * Separator used in the content-root branch of getPresentablePathForFile on every platform. The
   * fallback branch uses File.separatorChar instead.
   */
  public static final char FILE_SEPARATOR_CHAR = '/';

  private PhpPresentationUtil() {
  }

  /**
   * The element's own icon is passed for both the open and the closed state, and the location is
   * the containing file's presentable path.
   */
  public static ItemPresentation getPresentation(PhpNamedElement element) {
    String location = getPresentablePathForFile(element.getContainingFile().getVirtualFile(), element.getProject());
    return new PresentationData(element.getName(), location, element.getIcon(), element.getIcon(), null);
  }
  /**
   * Returns '?' for a null class. Otherwise the '_'-separated name parts are checked from last to
   * first against the current file or directory name. For example, class Foo_Bar_Baz in
   * .../Foo/Bar/Baz.php matches Baz, then Bar, then Foo, and ends at Foo's parent. The walk stops
   * at the first mismatch or at a missing parent, and a null result renders as ''.
   */
  private static String getPresentablePathForClass(@Nullable PhpClass klass) {
    if (klass == null) {
      return "?";
    }
    VirtualFile classRoot = klass.getContainingFile().getVirtualFile();
    if (klass.getName() != null) {
      String[] fileNames = ArrayUtil.reverseArray(klass.getName().split("_"));
      for (String fileName : fileNames) {
        if (!classRoot.getNameWithoutExtension().equals(fileName)) {
          break;
        }
        classRoot = classRoot.getParent();
        if (classRoot == null) {
          break;
        }
      }
    }
    return getPresentablePathForFile(classRoot, klass.getProject());
  }

  /**
   * Returns '' for a null file. If the index knows a content root, the result is '.../' plus the
   * '/'-separated relative path. The root's name is inserted first only when the project has
   * several content roots. For example, src/a.php under root app gives '.../src/a.php', or
   * '.../app/src/a.php' with two roots.
   */
  public static String getPresentablePathForFile(@Nullable VirtualFile file, Project project) {
    if (file == null) {
      return "";
    }

    ProjectRootManager projectRootManager = ProjectRootManager.getInstance(project);
    ProjectFileIndex fileIndex = projectRootManager.getFileIndex();

    VirtualFile contentRoot;
    contentRoot = fileIndex.getContentRootForFile(file);
    if (contentRoot != null) {
      String relativePath = VfsUtilCore.getRelativePath(file, contentRoot, FILE_SEPARATOR_CHAR);

      StringBuilder pathPresentationBuilder = new StringBuilder();
      pathPresentationBuilder.append("...").append(FILE_SEPARATOR);

      if (projectRootManager.getContentRoots().length > 1) {
        pathPresentationBuilder.append(contentRoot.getName()).append(FILE_SEPARATOR);
      }
      pathPresentationBuilder.append(relativePath);

      return pathPresentationBuilder.toString();
    }

    // Fallback: content roots are matched by URL prefix, the last matching root wins, and the path
    // uses the platform separator. With no match the result is just '.../'.
    VirtualFile[] roots = projectRootManager.getContentRoots();
    String location = "";
    for (VirtualFile root : roots) {
      if (file.getUrl().startsWith(root.getUrl())) {
        location = VfsUtilCore.getRelativePath(file, root, File.separatorChar);
      }
    }

    location = ".../" + location;
    return location;
  }

  public static ItemPresentation getClassPresentation(PhpClass klass) {
    String location = getPresentablePathForClass(klass);
    return new PresentationData(klass.getName(), location, klass.getIcon(), klass.getIcon(), null);
  }

  public static ItemPresentation getVarPresentation(Variable variable) {
    String location = getPresentablePathForFile(variable.getContainingFile().getVirtualFile(), variable.getProject());
    return new PresentationData(variable.getName(), location, variable.getIcon(), variable.getIcon(), null);
  }

  public static ItemPresentation getMethodPresentation(Method method) {
    PhpClass parent = method.getContainingClass();
    // The location is the class name and the class path, joined by a space. Without a containing
    // class both parts are '?', giving '? ?'.
    String location = (parent != null ? parent.getName() : "?") + " " + getPresentablePathForClass(parent);
    return new PresentationData(method.getName(), location, method.getIcon(), method.getIcon(), null);
  }

  public static ItemPresentation getFieldPresentation(Field field) {
    PhpClass parent = field.getContainingClass();
    String location = (parent != null ? parent.getName() : "?") + " " + getPresentablePathForClass(parent);
    return new PresentationData(field.getName(), location, field.getIcon(), field.getIcon(), null);
  }

  public static ItemPresentation getFunctionPresentation(Function function) {
    String location = getPresentablePathForFile(function.getContainingFile().getVirtualFile(), function.getProject());
    return new PresentationData(function.getName(), location, function.getIcon(), function.getIcon(), null);
  }

  public static ItemPresentation getConstantPresentation(Constant constant) {
    String location = getPresentablePathForFile(constant.getContainingFile().getVirtualFile(), constant.getProject());
    return new PresentationData(constant.getName(), location, constant.getIcon(), constant.getIcon(), null);
  }

  public static PresentationData getNamespacePresentation(final @NotNull PhpNamespace phpNamespace) {
    String location = getPresentablePathForFile(phpNamespace.getContainingFile().getVirtualFile(), phpNamespace.getProject());
    String fqn = phpNamespace.getFQN();
    String presentableText;
    // A null FQN falls back to the plain name. The root namespace '\\' is shown as it is rather
    // than passed to toPresentableFQN.
    if (fqn == null) {
      presentableText = phpNamespace.getName();
    } else if ("\\".equals(fqn)) {
      presentableText = fqn;
    } else {
      presentableText = PhpLangUtil.toPresentableFQN(fqn);
    }
    return new PresentationData(presentableText, location, phpNamespace.getIcon(), null);
  }

  public static ItemPresentation getFilePresentation(PhpFile phpFile) {
    VirtualFile virtualFile = phpFile.getVirtualFile();
    // The assertion runs only with assertions enabled. Otherwise a null file yields an empty
    // location.
    assert virtualFile != null;
    String location = getPresentablePathForFile(virtualFile, phpFile.getProject());
    return new PresentationData(phpFile.getName(), location, phpFile.getIcon(0), phpFile.getIcon(0), null);
  }

  public static Icon getIcon(PhpNamedElement element) {
    // Two slots: the kind icon goes in slot 0 and the access icon in slot 1, which only the field
    // branch fills.
    RowIcon result = new RowIcon(2);

    //empty placeholder of class icon size for elements of other kinds
    result.setIcon(new EmptyIcon(PhpIcons.CLASS.getIconWidth(), PhpIcons.CLASS.getIconHeight()), 0);

    if (element instanceof PhpClass) {
      PhpClass klass = (PhpClass) element;
      PhpModifier modifier = klass.getModifier();
      if (modifier.isAbstract()) {
        result.setIcon(PhpIcons.ABSTRACT_CLASS, 0);
      } else if (modifier.isFinal()) {
        result.setIcon(PhpIcons.FINAL_CLASS, 0);
      } else {
        result.setIcon(PhpIcons.CLASS, 0);
      }

      // Checked after the modifier choice, so an interface always shows the interface icon,
      // whatever abstract or final state it reports.
      if (klass.isInterface()) {
        result.setIcon(PhpIcons.INTERFACE, 0);
      }
    }

    if (element instanceof Function) {
      result.setIcon(PhpIcons.FUNCTION, 0);
    }

    if (element instanceof Field) {
      Field field = (Field) element;
      PhpModifier modifier = field.getModifier();
      if (modifier.isStatic()) {
        result.setIcon(PhpIcons.STATIC_FIELD, 0);
      } else {
        result.setIcon(PhpIcons.FIELD, 0);
      }
      result.setIcon(getAccessIcon(modifier.getAccess()), 1);
    }

    // Methods return one prebuilt PhpIcons icon instead of the row, which drops any slot set above
    // and shows no access icon. Abstract is tested before final, and static then picks the variant
    // within each case.
    if (element instanceof Method) {
      Method method = (Method) element;
      if (method.isAbstract()) {
        if (method.isStatic()) {
          return PhpIcons.ABSTRACT_STATIC_METHOD;
        } else {
          return PhpIcons.ABSTRACT_METHOD;
        }
      } else if (method.isFinal()) {
        if (method.isStatic()) {
          return PhpIcons.FINAL_STATIC_METHOD;
        } else {
          return PhpIcons.FINAL_METHOD;
        }
      } else if (method.isStatic()) {
        return PhpIcons.STATIC_METHOD;
      } else {
        return PhpIcons.METHOD;
      }
    }
    return result;
  }

  /**
   * Anything other than PRIVATE or PROTECTED, null included, maps to PUBLIC.
   */
  public static Icon getAccessIcon(PhpModifier.Access modifier) {
    if (modifier == PhpModifier.Access.PRIVATE) {
      return PhpIcons.PRIVATE;
    } else if (modifier == PhpModifier.Access.PROTECTED) {
      return PhpIcons.PROTECTED;
    } else {
      return PhpIcons.PUBLIC;
    }
  }

  /**
   * An optional by-reference parameter x of type int with default 5 gives '[&x : int = 5]'. The
   * type is added only if it is defined, is not the null type and resolves to non-empty text. The
   * method returns a String despite its Object type.
   */
  public static Object getParameterPresentation(Parameter parameter) {
    StringBuilder s = new StringBuilder();
    if (parameter.isOptional()) {
      s.append('[');
    }
    if (parameter.isPassByRef()) {
      s.append('&');
    }
    s.append(parameter.getName());
    if (!parameter.getType().isUndefined() && !PhpType.isNull(parameter.getType().toString())) {
      String t = parameter.getType().global(parameter.getProject()).toStringResolved();
      if (t.length() > 0) {
        s.append(" : ").append(t);
      }
    }
    PsiElement def = parameter.getDefaultValue();
    if (def != null) {
      s.append(" = ");
      s.append(def.getText());
    }

    if (parameter.isOptional()) {
      s.append(']');
    }

    return s.toString();
  }

  /**
   * Produces the name, the parameter list and an optional ':type', e.g. 'foo(int $a,
   * $b=1):string'.
   */
  public static String formatFunction(Function function) {
    StringBuilder b = new StringBuilder().append(function.getName());
    formatParameters(b, function.getParameters());
    formatType(b, function);
    return b.toString();
  }

  public static void formatType(StringBuilder b, PhpNamedElement element) {
    if (!element.getType().isUndefined()) {
      // While the project is in dumb mode, the type is printed unresolved and global() is skipped.
      // Otherwise the type is globalized first. An undefined type appends nothing.
      b.append(':').append(!DumbService.getInstance(element.getProject()).isDumb() ?
                           element.getType().global(element.getProject()).toStringResolved() : element.getType().toStringResolved());
    }
  }

  /**
   * Appends to b, creating a builder when b is null, and returns it for chaining. Parameters a
   * typed int and b with default 1 give '(int $a, $b=1)', and an empty array gives '()'.
   */
  public static StringBuilder formatParameters(@Nullable StringBuilder b, Parameter[] parameters) {
    if (b == null) b = new StringBuilder();
    b.append('(');
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      PhpType type = parameter.getType();
      if (!type.isUndefined()) {
        String t = type.global(parameter.getProject()).toStringRelativized("\\");
        b.append(t);
        // The space is skipped when the type prints as empty, so no stray space comes before '$'.
        if (t.length() > 0) b.append(" ");
      }
      b.append('$').append(parameter.getName());

      PsiElement defaultValue = parameter.getDefaultValue();
      if (defaultValue != null) {
        b.append("=").append(defaultValue.getText());
      }
      // True for every parameter except the last, so ', ' separates entries and leaves no trailing
      // separator.
      if (parameters.length - i > 1) {
        b.append(", ");
      }
    }
    b.append(')');
    return b;
  }
}
