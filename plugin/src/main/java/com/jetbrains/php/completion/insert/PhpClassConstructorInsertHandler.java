/*
 * Singleton function insert handler for class names used as constructor calls. It overrides two
 * hooks that the inherited handleInsert calls. The first maps the completed class, or a use that
 * resolves to a class, onto its constructor. The second decides from the PHP code style whether
 * parentheses are added at all.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassConstructorInsertHandler extends PhpFunctionInsertHandler {

  private static final PhpClassConstructorInsertHandler instance = new PhpClassConstructorInsertHandler();

  public static PhpClassConstructorInsertHandler getInstance() {
    return instance;
  }

  @Override
  @Nullable
  protected Function getFunction(final Editor editor, PhpNamedElement element) {
    PhpClass phpClass = null;
    if (element instanceof PhpClass) {
      phpClass = (PhpClass)element;
    }
    else if (element instanceof PhpUse) {
      PhpReference reference = ((PhpUse)element).getTargetReference();
      if (reference != null) {
        // resolveGlobal may return several elements; any PhpClass among them is taken, or null
        // when there is none.
        phpClass = StreamEx.of(reference.resolveGlobal(false)).select(PhpClass.class).findAny().orElse(null);
      }
    }

    if (phpClass != null) {
      Method ownConstructor = phpClass.getOwnConstructor();
      // Falls back to getConstructor when the class declares no constructor of its own.
      return (ownConstructor != null) ? ownConstructor : phpClass.getConstructor();
    }

    return null;
  }

  @Override
  protected boolean shouldInsertParens(@NotNull Project project, @Nullable Function constructor) {
    PhpCodeStyleSettings settings = CodeStyleSettingsManager.getSettings(project).getCustomSettings(PhpCodeStyleSettings.class);
    // Parentheses are always inserted unless PLACE_PARENS_FOR_CONSTRUCTOR is 2. With 2, they are
    // inserted only for a known constructor that has parameters. For example, with the setting at
    // 2 and a constructor without parameters, the result is false and no parentheses are added.
    return settings.PLACE_PARENS_FOR_CONSTRUCTOR != 2 ||
           (constructor != null) && !ArrayUtil.isEmpty(constructor.getParameters());
  }
}
