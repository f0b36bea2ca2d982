/*
 * Builds the name, location text and icon that the IDE shows for PHP elements, plus signature
 * strings for functions and parameters. Every presentation method reduces its element to a file
 * and passes it through getPresentablePathForFile, which renders the path relative to a project
 * content root. Class members are located through their class, whose path is first shortened by
 * matching underscore-separated name parts against directories. formatFunction chains
 * formatParameters, getParameterPresentation and formatType into one string like
 * name(params):type.
 */
package com.jetbrains.php;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.navigation.ItemPresentation;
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

public class PhpPresentationUtil {
    @NotNull
    public static final String FILE_SEPARATOR = "/";
    public static final char FILE_SEPARATOR_CHAR = '/';

    private PhpPresentationUtil() {
    }

    /**
     * The location is the containing file's path as rendered by getPresentablePathForFile, so it
     * depends on the project's content roots.
     */
    public static ItemPresentation getPresentation(@NotNull PhpNamedElement element) {
        String location = getPresentablePathForFile(element.getContainingFile().getVirtualFile(), element.getProject());
        return new PresentationData(element.getName(), location, element.getIcon(), null);
    }

    /**
     * A null class yields "?", which method and field presentations then show as "? ?".
     */
    private static String getPresentablePathForClass(@Nullable PhpClass klass) {
        if (klass == null) {
            return "?";
        }
        VirtualFile classRoot = klass.getContainingFile().getVirtualFile();
        if (klass.getName() != null) {
            // walk up the directories as long as they match the underscore-separated parts of the class name
            String[] fileNames = ArrayUtil.reverseArray(klass.getName().split("_"));
            // For class Foo_Bar in .../Foo/Bar.php the reversed parts are [Bar, Foo]: Bar matches
            // the file so the root moves to directory Foo, Foo matches so it moves to Foo's
            // parent. The first mismatch or a missing parent stops the walk.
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
     * A null file gives an empty string instead of a path.
     */
    public static String getPresentablePathForFile(@Nullable VirtualFile file, Project project) {
        if (file == null) {
            return "";
        }

        ProjectRootManager projectRootManager = ProjectRootManager.getInstance(project);
        ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
        VirtualFile contentRoot = fileIndex.getContentRootForFile(file);
        String location;
        if (contentRoot != null) {
            // Inside a content root the result is "..." followed by the path relative to that
            // root, always joined with '/'.
            String relativePath = VfsUtilCore.getRelativePath(file, contentRoot, FILE_SEPARATOR_CHAR);
            StringBuilder pathPresentationBuilder = new StringBuilder();
            pathPresentationBuilder.append("...").append(FILE_SEPARATOR);
            // The root's own name is added only when there are several content roots: with root
            // app and file app/src/A.php, one root gives ".../src/A.php" and two give
            // ".../app/src/A.php".
            if (projectRootManager.getContentRoots().length > 1) {
                pathPresentationBuilder.append(contentRoot.getName()).append(FILE_SEPARATOR);
            }
            pathPresentationBuilder.append(relativePath);
            location = pathPresentationBuilder.toString();
        } else {
            // When the file index finds no content root, roots are matched by URL prefix instead;
            // the last matching root wins and the path uses the platform's separator.
            VirtualFile[] roots = projectRootManager.getContentRoots();
            location = "";
            for (VirtualFile root : roots) {
                if (file.getUrl().startsWith(root.getUrl())) {
                    location = VfsUtilCore.getRelativePath(file, root, File.separatorChar);
                }
            }
            // An empty result, whether from no matching root or from a relative path that came out
            // empty, falls back to the full canonical path.
            if (location != null && location.isEmpty()) {
                location = file.getCanonicalPath();
            }
            // A null from getRelativePath or getCanonicalPath ends as ".../", so the method never
            // returns null.
            location = location == null ? ".../" : location;
        }

        return location;
    }

    public static ItemPresentation getClassPresentation(@NotNull PhpClass klass) {
        String location = getPresentablePathForClass(klass);
        return new PresentationData(klass.getName(), location, klass.getIcon(), null);
    }

    public static ItemPresentation getVarPresentation(@NotNull Variable variable) {
        String location = getPresentablePathForFile(variable.getContainingFile().getVirtualFile(), variable.getProject());
        return new PresentationData(variable.getName(), location, variable.getIcon(), null);
    }

    public static ItemPresentation getMethodPresentation(@NotNull Method method) {
        PhpClass parent = method.getContainingClass();
        // The location names the containing class before its path, so members of classes with the
        // same name in different places stay distinguishable.
        String location = (parent != null ? parent.getName() : "?") + " " + getPresentablePathForClass(parent);
        return new PresentationData(method.getName(), location, method.getIcon(), null);
    }

    public static ItemPresentation getFieldPresentation(@NotNull Field field) {
        PhpClass parent = field.getContainingClass();
        String location = (parent != null ? parent.getName() : "?") + " " + getPresentablePathForClass(parent);
        return new PresentationData(field.getName(), location, field.getIcon(), null);
    }

    public static ItemPresentation getFunctionPresentation(@NotNull Function function) {
        String location = getPresentablePathForFile(function.getContainingFile().getVirtualFile(), function.getProject());
        return new PresentationData(function.getName(), location, function.getIcon(), null);
    }

    public static ItemPresentation getConstantPresentation(@NotNull Constant constant) {
        String location = getPresentablePathForFile(constant.getContainingFile().getVirtualFile(), constant.getProject());
        return new PresentationData(constant.getName(), location, constant.getIcon(), null);
    }

    public static ItemPresentation getFilePresentation(@NotNull PhpFile phpFile) {
        final VirtualFile virtualFile = phpFile.getVirtualFile();
        assert virtualFile != null;
        final String location = getPresentablePathForFile(virtualFile, phpFile.getProject());
        // Flag value 0 requests the file icon without extra decorations.
        return new PresentationData(phpFile.getName(), location, phpFile.getIcon(0), null);
    }

    public static PresentationData getNamespacePresentation(@NotNull PhpNamespace phpNamespace) {
        String location = getPresentablePathForFile(phpNamespace.getContainingFile().getVirtualFile(), phpNamespace.getProject());
        String fqn = phpNamespace.getFQN();
        final String presentableText;
        // A namespace without an FQN shows its plain name, and the root namespace "\\" is shown
        // unchanged instead of being converted by toPresentableFQN.
        if (fqn == null) {
            presentableText = phpNamespace.getName();
        } else {
            if ("\\".equals(fqn)) {
                presentableText = fqn;
            } else {
                presentableText = PhpLangUtil.toPresentableFQN(fqn);
            }
        }
        return new PresentationData(presentableText, location, phpNamespace.getIcon(), null);
    }

    /**
     * Any value other than PRIVATE or PROTECTED, null included, gets the public icon.
     */
    public static Icon getAccessIcon(PhpModifier.Access modifier) {
        Icon icon;
        if (modifier == PhpModifier.Access.PRIVATE) {
            icon = PhpIcons.PRIVATE;
        } else if (modifier == PhpModifier.Access.PROTECTED) {
            icon = PhpIcons.PROTECTED;
        } else {
            icon = PhpIcons.PUBLIC;
        }

        return icon;
    }

    /**
     * An optional by-reference parameter typed int with default 5 renders as [&name : int = 5];
     * brackets mark optional parameters.
     */
    public static Object getParameterPresentation(@NotNull Parameter p) {
        StringBuilder s = new StringBuilder();
        if (p.isOptional()) s.append('[');
        if (p.isPassByRef()) s.append('&');
        s.append(p.getName());
        PhpType type = p.getType();
        // The type is skipped when it is empty, undefined or its first type is null; the isEmpty
        // check comes first so the iterator is only read when a type exists.
        if (!(type.isEmpty() || type.isUndefined() || PhpType.isNull(type.getTypes().iterator().next()))) {
            String t = type.global(p.getProject()).toStringResolved();
            if (t.length() > 0) s.append(" : ").append(t);
        }
        PsiElement def = p.getDefaultValue();
        if (def != null) {
            s.append(" = ");
            s.append(def.getText());
        }
        if (p.isOptional()) s.append(']');
        return s.toString();
    }

    public static String formatFunction(@NotNull Function function) {
        final StringBuilder b = new StringBuilder().append(function.getName());
        formatParameters(b, function.getParameters());
        // If the index is not ready the type suffix is left out, and the name with parameters is
        // still returned.
        try {
            formatType(b, function);
        } catch (IndexNotReadyException ignored) {
        }
        return b.toString();
    }

    public static void formatType(@NotNull StringBuilder builder, @NotNull PhpNamedElement e) {
        final PhpType phpType = e.getType().global(e.getProject());
        if (!phpType.isEmpty()) {
            builder.append(":");
            // The resolved type is written relative to the root namespace, after a ':' that is
            // added only for a non-empty type.
            builder.append(phpType.toStringRelativized("\\"));
        }
    }

    /**
     * A null builder is replaced by a new one; the builder is returned so callers can keep
     * appending to it.
     */
    public static StringBuilder formatParameters(@Nullable StringBuilder b, @NotNull Parameter[] parameters) {
        if (b == null) b = new StringBuilder();
        b.append('(');

        for (int i = 0; i < parameters.length; i++) {
            b.append(getParameterPresentation(parameters[i]));
            // A separator follows every parameter except the last, so three parameters get ", "
            // after the first two only.
            if (parameters.length - i > 1) {
                b.append(", ");
            }
        }

        b.append(')');
        return b;
    }
}
