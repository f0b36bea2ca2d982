/*
 * Builds the name, location text and icon that IDE views show for PHP elements (files, classes,
 * methods, fields, functions, constants, variables, namespaces), plus text signatures for
 * functions and parameters. Every presentation getter funnels its location through
 * getPresentablePathForFile, which shortens a file path to one relative to a project content root.
 * Class members first pass through getPresentablePathForClass, which can climb out of a directory
 * tree that mirrors an underscore-separated class name. Signature text is assembled by
 * formatFunction, which uses formatParameters, which uses getParameterPresentation for each
 * parameter.
 */
package com.jetbrains.php;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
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

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class PhpPresentationUtil {

  @NotNull public static final String FILE_SEPARATOR = "/";
  public static final char FILE_SEPARATOR_CHAR = '/';

  private PhpPresentationUtil() {
  }

  public static ItemPresentation getPresentation(@NotNull final PhpNamedElement element) {
    final String location = getPresentablePathForFile(element.getContainingFile().getVirtualFile(), element.getProject());
    return new PresentationData(element.getName(), location, element.getIcon(), null);
  }

  /**
   * Returns "?" when there is no class, so callers can join it into location text without a null
   * check.
   */
  private static String getPresentablePathForClass(@Nullable PhpClass klass) {
    if (klass == null) {
      return "?";
    }
    VirtualFile classRoot = klass.getContainingFile().getVirtualFile();
    if (klass.getName() != null) {
      // Walks the class name parts from last to first, moving up one directory for each part that
      // matches the current file or folder name; for Zend_Db_Table in Zend/Db/Table.php it goes
      // Table.php to Db to Zend to Zend's parent, so the shown path is the root of that tree.
      final String[] fileNames = ArrayUtil.reverseArray(klass.getName().split("_"));
      for (String fileName : fileNames) {
        // Stops at the first part that does not match, so a class whose name does not mirror its
        // path keeps its own file as the location.
        if(!fileName.equals(classRoot.getNameWithoutExtension())) {
          break;
        }

        classRoot = classRoot.getParent();
        if(classRoot == null) {
          break;
        }
      }
    }
    return getPresentablePathForFile(classRoot, klass.getProject());
  }

  /**
   * Returns "" for a null file; otherwise gives text such as ".../src/a.php", with the content
   * root's name inserted only when the project has more than one root, for example
   * ".../app/src/a.php".
   */
  public static String getPresentablePathForFile(@Nullable VirtualFile file, Project project) {
    if (file == null) {
      return "";
    }

    final ProjectRootManager projectRootManager = ProjectRootManager.getInstance(project);
    final ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
    final VirtualFile contentRoot = fileIndex.getContentRootForFile(file);

    if (contentRoot != null) {
      final String relativePath = VfsUtilCore.getRelativePath(file, contentRoot, FILE_SEPARATOR_CHAR);
      final StringBuilder pathPresentationBuilder = new StringBuilder();

      pathPresentationBuilder.append("...").append(FILE_SEPARATOR);
      if (projectRootManager.getContentRoots().length > 1) {
        pathPresentationBuilder.append(contentRoot.getName()).append(FILE_SEPARATOR);
      }
      pathPresentationBuilder.append(relativePath);
      return pathPresentationBuilder.toString();
    }

    // If the index knows no content root for the file, find its location relative to a content root whose URL prefixes it
    final VirtualFile[] roots = projectRootManager.getContentRoots();
    String location = "";
    // Each matching root overwrites the earlier result, so the last matching root in the array
    // decides the relative path.
    for (VirtualFile root : roots) {
      if (file.getUrl().startsWith(root.getUrl())) {
        location = VfsUtilCore.getRelativePath(file, root, File.separatorChar);
      }
    }
    // An empty result here means no root matched, so the full canonical path is shown instead; a
    // null from any step ends up as ".../".
    if (location != null && location.isEmpty()) {
      location = file.getCanonicalPath();
    }
    return location == null ? ".../" : location;
  }

  public static ItemPresentation getClassPresentation(@NotNull final PhpClass klass) {
    final String location = getPresentablePathForClass(klass);
    return new PresentationData(klass.getName(), location, klass.getIcon(), null);
  }

  public static ItemPresentation getVarPresentation(@NotNull final Variable variable) {
    final String location = getPresentablePathForFile(variable.getContainingFile().getVirtualFile(), variable.getProject());
    return new PresentationData(variable.getName(), location, variable.getIcon(), null);
  }

  public static ItemPresentation getMethodPresentation(@NotNull final Method method) {
    PhpClass parent = method.getContainingClass();
    // Shows the class name and then its path, or "? ?" when the method belongs to no class.
    String location = (parent != null ? parent.getName() : "?") + " " + getPresentablePathForClass(parent);
    return new PresentationData(method.getName(), location, method.getIcon(), null);
  }

  public static ItemPresentation getFieldPresentation(@NotNull final Field field) {
    PhpClass parent = field.getContainingClass();
    String location = (parent != null ? parent.getName() : "?") + " " + getPresentablePathForClass(parent);

    return new PresentationData(field.getName(), location, field.getIcon(), null);
  }

  public static ItemPresentation getFunctionPresentation(@NotNull final Function function) {
    final String location = getPresentablePathForFile(function.getContainingFile().getVirtualFile(), function.getProject());
    return new PresentationData(function.getName(), location, function.getIcon(), null);
  }

  public static ItemPresentation getConstantPresentation(@NotNull final Constant constant) {
    String location = getPresentablePathForFile(constant.getContainingFile().getVirtualFile(), constant.getProject());
    return new PresentationData(constant.getName(), location, constant.getIcon(), null);
  }

  public static ItemPresentation getFilePresentation(@NotNull final PhpFile phpFile) {
    final VirtualFile virtualFile = phpFile.getVirtualFile();
    // The path lookup needs a file on disk, so a PHP file that exists only in memory breaks this
    // assumption.
    assert(virtualFile != null);
    final String location = getPresentablePathForFile(virtualFile, phpFile.getProject());
    return new PresentationData(phpFile.getName(), location, phpFile.getIcon(0), null);
  }

  public static PresentationData getNamespacePresentation(final @NotNull PhpNamespace phpNamespace) {
    String location = getPresentablePathForFile(phpNamespace.getContainingFile().getVirtualFile(), phpNamespace.getProject());
    String fqn = phpNamespace.getFQN();
    String presentableText;
    // A namespace with no FQN falls back to its plain name, and the global namespace "\" is shown
    // as it is, since only other FQNs pass through toPresentableFQN.
    if (fqn == null) {
      presentableText = phpNamespace.getName();
    } else if ("\\".equals(fqn)) {
      presentableText = fqn;
    } else {
      presentableText = PhpLangUtil.toPresentableFQN(fqn);
    }
    return new PresentationData(presentableText, location, phpNamespace.getIcon(), null);
  }

  /**
   * Any value other than PRIVATE or PROTECTED, null included, gives the public icon.
   */
  public static Icon getAccessIcon(final PhpModifier.Access modifier) {
    if (modifier == PhpModifier.Access.PRIVATE) {
      return PhpIcons.PRIVATE;
    }

    if (modifier == PhpModifier.Access.PROTECTED) {
      return PhpIcons.PROTECTED;
    }

    return PhpIcons.PUBLIC;
  }

  /**
   * Produces text such as "[&x : int = 5]" for an optional by-reference parameter: brackets mark
   * optional ones, '&' by-reference, "..." variadic, and the default value is copied as source
   * text.
   */
  public static Object getParameterPresentation(@NotNull Parameter parameter) {
    StringBuilder s = new StringBuilder();
    if (parameter.isOptional()) {
      s.append('[');
    }
    if (parameter.isPassByRef()) {
      s.append('&');
    }
    if (parameter.isVariadic()) {
      s.append("...");
    }
    s.append(parameter.getName());
    PhpType type = parameter.getType();
    // The type is left out when it is empty, undefined or starts with null, and while indexes are
    // being built (dumb mode), because resolving it with global() would need those indexes.
    if (!type.isEmpty() && !type.isUndefined() && !PhpType.isNull(type.getTypes().iterator().next()) && !DumbService.getInstance(parameter.getProject()).isDumb()) {
      final String t = type.global(parameter.getProject()).toStringResolved();
      if (t.length() > 0) {
        s.append(" : ").append(t);
      }
    }
    if (parameter.isOptional()) {
      PsiElement def = parameter.getDefaultValue();
      if (def != null) {
        s.append(" = ");
        s.append(def.getText());
      }
      s.append(']');
    }
    return s.toString();
  }

  public static String formatFunction(@NotNull Function function) {
    StringBuilder b = new StringBuilder().append(function.getName());
    formatParameters(b, function.getParameters());
    try {
      // Appends ":" plus the resolved return type; if indexes are not ready the exception is
      // ignored and the signature ends at the parameter list.
      PhpType phpType = function.getLocalType(false).global(function.getProject());
      if (!phpType.isEmpty()) {
        b.append(":");
        b.append(phpType.toStringRelativized("\\"));
      }
    } catch (IndexNotReadyException ignored) {
    }

    return b.toString();
  }

  public static void formatType(@NotNull StringBuilder builder, @NotNull PhpNamedElement e) {
    PhpType phpType = e.getType().global(e.getProject());
    if (!phpType.isEmpty()) {
      builder.append(":");
      builder.append(phpType.toStringRelativized("\\"));
    }
  }

  /**
   * Accepts a null builder and creates one, returning whichever builder was used so the call can
   * be chained.
   */
  public static StringBuilder formatParameters(@Nullable StringBuilder b, @NotNull Parameter[] parameters) {
    if (b == null) {
      b = new StringBuilder();
    }

    b.append('(');
    for (int i = 0; i < parameters.length; i++) {
      b.append(getParameterPresentation(parameters[i]));
      // Adds a comma after every parameter but the last, giving "(a, b)" for two.
      if (parameters.length - i > 1) {
        b.append(", ");
      }
    }
    b.append(')');
    return b;
  }
}
