package com.jetbrains.php.rector.run;

import com.intellij.execution.lineMarker.ExecutorAction;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.rector.RectorBundle;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puts a run marker on the top-level return of a Rector config file. A config file returns either a
 * closure that takes RectorConfig, or the builder that RectorConfig::configure() starts.
 */
public class RectorRunLineMarkerContributor extends RunLineMarkerContributor {
  private static final Set<String> RECTOR_CONFIG_TYPES =
    Set.of("\\Rector\\Config\\RectorConfig", "\\Rector\\Configuration\\RectorConfigBuilder");

  @Override
  public @Nullable Info getInfo(@NotNull PsiElement element) {
    // Only the leaf that starts the return statement gets the marker, so it shows once.
    PsiElement parent = element.getParent();
    if (element.getFirstChild() != null || !(parent instanceof PhpReturn) || parent.getFirstChild() != element) return null;
    if (!(parent.getContainingFile() instanceof PhpFile file)
        || parent != PhpPsiUtil.getChildOfClass(file.getFirstPsiChild(), PhpReturn.class)
        || !isFromRectorConfigFile(file)) return null;
    return new Info(AllIcons.RunConfigurations.TestState.Run, ExecutorAction.getActions(0),
                    e -> RectorBundle.message("rector.run.line.marker.tooltip"));
  }

  public static boolean isFromRectorConfigFile(@NotNull PhpFile file) {
    PhpReturn returnStatement = PhpPsiUtil.getChildOfClass(file.getFirstPsiChild(), PhpReturn.class);
    return isRectorConfigurationType(file.getProject(), getPossibleRectorConfigurationType(returnStatement));
  }

  /**
   * The type as the file alone tells it: the declared type of the closure's first parameter, or the
   * type of the returned expression. It is not resolved, so indexers may call this.
   */
  public static @NotNull PhpType getPossibleRectorConfigurationType(@Nullable PhpReturn returnStatement) {
    PsiElement argument = returnStatement != null ? returnStatement.getArgument() : null;
    // A closure stands in the tree as a closure expression around its function.
    if (PhpPsiUtil.isOfType(argument, com.jetbrains.php.lang.parser.PhpElementTypes.CLOSURE)) argument = ((com.jetbrains.php.lang.psi.elements.PhpPsiElement)argument).getFirstPsiChild();
    if (argument instanceof Function closure) {
      Parameter[] parameters = closure.getParameters();
      return parameters.length > 0 ? parameters[0].getDeclaredType() : PhpType.EMPTY;
    }
    if (argument instanceof PhpTypedElement typedElement) {
      return typedElement.getType();
    }
    return PhpType.EMPTY;
  }

  public static boolean isRectorConfigurationType(@NotNull Project project, @NotNull PhpType type) {
    if (type.isEmpty()) return false;
    for (String fqn : type.global(project).getTypes()) {
      if (RECTOR_CONFIG_TYPES.contains(fqn)) return true;
    }
    return false;
  }
}
