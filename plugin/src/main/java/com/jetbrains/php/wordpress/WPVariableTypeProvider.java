/*
 * Supplies PHP types for WordPress global variables such as $wpdb or $post when WordPress support
 * is enabled for the project. A variable is typed from the knownVars table in two cases: when it
 * appears in a global statement, or when it is first read, not written, in a scope that is not a
 * function. getType finds that first access by walking the scope's control flow. getBySignature
 * adds no resolution of its own.
 */
package com.jetbrains.php.wordpress;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtilRt;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider3;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class WPVariableTypeProvider implements PhpTypeProvider3 {
  /**
   * Maps a global variable name, without the dollar sign, to the fully qualified class name it is
   * typed as. For example, "wp_query" and "wp_the_query" both map to \WP_Query.
   */
  @NonNls static final Map<CharSequence, String> knownVars = new HashMap<>();

  static {
    knownVars.put("current_user", "\\WP_User");
    knownVars.put("post", "\\WP_Post");
    knownVars.put("wp", "\\WP");
    knownVars.put("wp_embed", "\\WP_Embed");
    knownVars.put("wp_locale", "\\WP_Locale");
    knownVars.put("wp_object_cache", "\\WP_Object_Cache");
    knownVars.put("wp_query", "\\WP_Query");
    knownVars.put("wp_rewrite", "\\WP_Rewrite");
    knownVars.put("wp_roles", "\\WP_Roles");
    knownVars.put("wp_the_query", "\\WP_Query");
    knownVars.put("wp_widget_factory", "\\WP_Widget_Factory");
    knownVars.put("wpdb", "\\wpdb");
  }

  @Override
  public char getKey() {
    return 0x432;
  }

  @Override
  public @Nullable PhpType getType(PsiElement e) {
    if (e instanceof Variable) {
      Variable var = (Variable)e;
      Project project = e.getProject();
      WPDataService dataService = WPDataService.getInstance(project);
      if (!dataService.isEnabled()) {
        return null;
      }

      String varName = var.getName();
      String varType = knownVars.get(varName);
      if (varType == null) {
        return null;
      }

      // In a statement such as global $wpdb;, the variable is typed directly, as long as it is
      // actually one of the variables that global statement lists.
      if (var.isDeclaration()) {
        PsiElement parent = var.getParent();

        if (parent instanceof Global &&
            ArrayUtilRt.find(((Global)parent).getVariables(), var) > -1) {
          return new PhpType().add(varType);
        }
      }

      PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(var);
      // Inside a function, a global is only visible through a global statement, which was handled
      // above, so any other use is left untyped.
      if (scopeHolder == null || (scopeHolder instanceof Function)) {
        return null;
      }

      PhpControlFlow controlFlow = scopeHolder.getControlFlow();
      PhpInstruction[] instructions = controlFlow.getInstructions();

      // The processor stops at the first access whose name matches, whichever variable element
      // made it. The code reads the returned index as the position of that instruction, with
      // instructions.length meaning no access was found.
      int flowIndex = PhpControlFlowUtil.processFlow(controlFlow, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
          if (StringUtil.equals(varName, instruction.getVariableName())) {
            return false;
          }
          return true;
        }
      });

      // An index of 0 or instructions.length gives no instruction to inspect, so nothing is typed.
      // The one exception is an expression code fragment stopping at index 0, which is typed as
      // the global.
      if (flowIndex == 0 || flowIndex == instructions.length) {
        if (scopeHolder instanceof PhpExpressionCodeFragment && flowIndex == 0) {
          return new PhpType().add(varType);
        }
        return null;
      }

      PhpAccessVariableInstruction instruction = (PhpAccessVariableInstruction)instructions[flowIndex];
      // The type applies only if that first access is this very element and is not a write. For
      // example, in $post = foo(); $post->ID; neither occurrence of $post gets \WP_Post, because
      // the first access is the assignment.
      if (instruction.getAnchor() == var && instruction.getAccess() != PhpAccessInstruction.Access.WRITE_ACCESS) {
        return new PhpType().add(varType);
      }
    }
    return null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> set, int i, Project project) {
    return null;
  }
}
