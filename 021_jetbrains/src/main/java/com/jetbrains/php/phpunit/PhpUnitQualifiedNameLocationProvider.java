/*
 * Resolves test locations reported under the php_qn protocol into PSI elements, so a test tree can
 * navigate to them. A location string is split on "::" into a path, an optional class name and an
 * optional method name. The path goes through the path mapper chosen at creation to find a local
 * file, and the static getLocation then narrows that file to a class or a method. The factory
 * methods choose the mapper: one built from the project, one built from a named server (or a
 * default mapper when no server has that name), or one passed in directly.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.testIntegration.TestLocationProvider;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances are built only through the static create methods, because the constructor is private.
 */
public class PhpUnitQualifiedNameLocationProvider implements TestLocationProvider {

  /**
   * Only locations whose protocol equals this id are resolved; any other protocol yields an empty
   * list.
   */
  @NonNls private static final String PROTOCOL_ID = "php_qn";

  @NotNull
  private final PhpPathMapper myPathMapper;

  private PhpUnitQualifiedNameLocationProvider(@NotNull final PhpPathMapper pathMapper) {
    myPathMapper = pathMapper;
  }

  @NotNull
  public List<Location> getLocation(@NotNull String protocol, @NotNull String data, Project project) {
    if (PROTOCOL_ID.equals(protocol)) {
      if (DumbService.getInstance(project).isDumb()) {
        // indices are not available while indexing is in progress
        return Collections.emptyList();
      }
      // At most one location is returned, and a string that cannot be resolved also gives an empty
      // list.
      final PsiElement psiElement = findElement(data, project);
      if (psiElement != null) {
        return Collections.<Location>singletonList(new PsiLocation<PsiElement>(project, psiElement));
      }
    }
    return Collections.emptyList();
  }

  @Nullable
  private PsiElement findElement(final String url, final Project project) {
    // Example: "/srv/FooTest.php::\App\FooTest::testBar" splits into three parts. String.split
    // drops trailing empty strings, so "/srv/FooTest.php::" gives one part, while
    // "/srv/FooTest.php::::testBar" gives an empty class name followed by the method name.
    final String[] parts = url.split("::");

    final int nParts = parts.length;
    // A string with more than three parts is not recognised and resolves to nothing.
    if (nParts > 0 && nParts <= 3) {
      final String remoteFilePath = parts[0];

      if (remoteFilePath == null) {
        return null;
      }

      // The mapper may find no local file; getLocation turns that null into a null result.
      final VirtualFile virtualFile = myPathMapper.getLocalFile(remoteFilePath);

      final String className = nParts > 1 ? parts[1] : null;
      final String methodName = nParts > 2 ? parts[2] : null;

      return getLocation(project, virtualFile, className, methodName);
    }
    return null;
  }

  public static TestLocationProvider create(@NotNull Project project) {
    return new PhpUnitQualifiedNameLocationProvider(PhpPathMapper.create(project));
  }

  public static TestLocationProvider create(@NotNull Project project, @NotNull final String serverName) {
    final PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(serverName);
    if (server == null) {
      return new PhpUnitQualifiedNameLocationProvider(PhpPathMapper.create());
    }
    return new PhpUnitQualifiedNameLocationProvider(PhpPathMapper.create(server));
  }

  public static TestLocationProvider create(@NotNull PhpPathMapper pathMapper) {
    return new PhpUnitQualifiedNameLocationProvider(pathMapper);
  }

  /**
   * A null className returns the file itself. An empty className looks the method up by name only
   * within this file. Any other className is looked up by fully qualified name across the whole
   * project index, not just this file.
   */
  @Nullable
  public static PsiElement getLocation(@NotNull Project project, @Nullable VirtualFile virtualFile,
                                       @Nullable String className, @Nullable String methodName) {
    if (virtualFile == null) {
      return null;
    }

    PsiElement psiFile = PsiManager.getInstance(project).findFile(virtualFile);
    if (!(psiFile instanceof PhpFile)) {
      return null;
    }

    if (className != null) {
      final GlobalSearchScope scope = GlobalSearchScope.fileScope(project, virtualFile);
      if (StringUtil.isEmpty(className)) {
        if (methodName != null) {
          // Only a unique match in this file counts; zero methods or several methods with that
          // name give null.
          final Collection<Method> methods = StubIndex.getInstance().get(PhpMethodIndex.KEY, methodName, project, scope);
          if (methods.size() == 1) {
            return methods.iterator().next();
          }
        }
        return null;
      }

      final Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(className);
      // If the FQN matches no class or more than one, the whole file is returned instead of a
      // class.
      if (classes.size() == 1) {
        final PhpClass phpClass = classes.iterator().next();
        psiFile = phpClass;
        if (methodName != null) {
          // When a method name is given, the result is whatever findMethodByName returns, and it
          // replaces the class.
          psiFile = phpClass.findMethodByName(methodName);
        }
      }
    }
    return psiFile;
  }
}
