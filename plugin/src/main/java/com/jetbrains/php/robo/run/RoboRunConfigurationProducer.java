/*
 * Links Robo task methods to run configurations. setupConfigurationFromContext finds the task
 * method at the caret and fills the configuration through setUpConfiguration.
 * isConfigurationFromContext recognizes an existing configuration by comparing its script
 * parameters with those the same method would get. isRoboTaskMethod and isRoboClass decide what
 * counts as a task, and getTaskName turns the method name into Robo's command name.
 */
package com.jetbrains.php.robo.run;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a Robo run configuration for the task method at the caret of a RoboFile (a class extending
 * {@code \Robo\Tasks}).
 */
public class RoboRunConfigurationProducer extends LazyRunConfigurationProducer<RoboRunConfiguration> {
  public static final String ROBO_TASKS_FQN = "\\Robo\\Tasks";

  @Override
  public @NotNull ConfigurationFactory getConfigurationFactory() {
    // Index 0 is the only factory that RoboRunConfigurationType adds.
    return RoboRunConfigurationType.getInstance().getConfigurationFactories()[0];
  }

  @Override
  protected boolean setupConfigurationFromContext(@NotNull RoboRunConfiguration configuration,
                                                  @NotNull ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    Method method = findTaskMethod(context.getPsiLocation());
    // Without a containing file there is no RoboFile path to pass on, so no configuration is made.
    if (method == null || method.getContainingFile() == null) return false;
    setUpConfiguration(configuration, getTaskName(method), method.getContainingFile());
    // Marks the method as the element the configuration was made from.
    sourceElement.set(method);
    return true;
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull RoboRunConfiguration configuration, @NotNull ConfigurationContext context) {
    Method method = findTaskMethod(context.getPsiLocation());
    // Matching uses the parameters alone. Method fooBar in /app/RoboFile.php matches any
    // configuration whose parameters are "foo:bar --load-from /app/RoboFile.php", whatever that
    // configuration is named.
    return method != null && StringUtil.equals(configuration.getSettings().getScriptParameters(),
                                               getScriptParameters(getTaskName(method), method.getContainingFile()));
  }

  private static @Nullable Method findTaskMethod(@Nullable PsiElement element) {
    // Accepts the method itself or the method enclosing the element. A null element, or one
    // outside any method, gives null.
    Method method = element instanceof Method m ? m : PsiTreeUtil.getParentOfType(element, Method.class);
    return method != null && isRoboTaskMethod(method) ? method : null;
  }

  /** A Robo task is a public, non-static method of a class extending {@code \Robo\Tasks}, not a magic or "_" method. */
  public static boolean isRoboTaskMethod(@NotNull Method method) {
    PhpClass containingClass = method.getContainingClass();
    return containingClass != null && method.getAccess().isPublic() && !method.isStatic() && !method.getName().startsWith("_") &&
           isRoboClass(containingClass);
  }

  public static boolean isRoboClass(@NotNull PhpClass phpClass) {
    // Walks the resolved superclass chain, so indirect subclasses of \Robo\Tasks count too.
    for (PhpClass superClass = phpClass.getSuperClass(); superClass != null; superClass = superClass.getSuperClass()) {
      if (ROBO_TASKS_FQN.equals(superClass.getFQN())) return true;
    }
    // Falls back to the class's own declared parent name, compared as a plain string.
    return ROBO_TASKS_FQN.equals(phpClass.getSuperFQN());
  }

  /** Robo names a task after its method: "fooBarBaz" is the task "foo:bar-baz". */
  public static @NotNull String getTaskName(@NotNull Method method) {
    String name = method.getName();
    StringBuilder result = new StringBuilder();
    boolean colonPlaced = false;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // Only uppercase letters after the first character start a new part: the first becomes ':'
      // and every later one '-'. For example, "fooURL" gives "foo:u-r-l", and "Build" stays
      // "Build".
      if (Character.isUpperCase(c) && i > 0) {
        result.append(colonPlaced ? '-' : ':');
        colonPlaced = true;
        c = Character.toLowerCase(c);
      }
      result.append(c);
    }
    return result.toString();
  }

  /**
   * Points the configuration at the robo runner (composer's bin dir, else vendor/bin/robo), running the task
   * from the given RoboFile in that file's directory.
   */
  public static void setUpConfiguration(@NotNull RoboRunConfiguration configuration, @NotNull String taskName, @NotNull PsiFile roboFile) {
    VirtualFile file = roboFile.getVirtualFile();
    String filePath = file != null ? file.getPath() : null;
    RoboRunConfiguration.Settings settings = configuration.getSettings();
    // filePath is null here when the RoboFile has no virtual file.
    settings.setPath(ComposerConfigUtils.findVendorExecutablePath(configuration.getProject(), filePath, "robo"));
    settings.setScriptParameters(getScriptParameters(taskName, roboFile));
    // The working directory is left unchanged when the file or its parent is missing.
    if (file != null && file.getParent() != null) settings.setWorkingDirectory(file.getParent().getPath());
    configuration.setName("robo " + taskName);
  }

  private static @NotNull String getScriptParameters(@NotNull String taskName, @Nullable PsiFile roboFile) {
    VirtualFile file = roboFile != null ? roboFile.getVirtualFile() : null;
    // For example, this gives "db:migrate --load-from /app/RoboFile.php"; with no file, only the
    // task name is passed.
    return file != null ? taskName + " --load-from " + file.getPath() : taskName;
  }
}
