/*
 * Completes keys of the PHP $GLOBALS array from variable names in the PHP index plus names
 * assigned through $GLOBALS, kept by a separate index. The entry point accepts only an index
 * expression whose base is a variable named GLOBALS; the shared helper merges the names, turns
 * them into expected-argument items fitted to the current index value and wraps each with a lazily
 * computed renderer. Rendering shows the indexed variable when one exists, else a variable icon
 * and the type from a recorded $GLOBALS assignment.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGlobalArrayAccessAssignmentIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGlobalsArrayIndexCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    ArrayAccessExpression arrayAccess = PhpPsiUtil.getParentOfClass(parameters.getPosition(), true, ArrayAccessExpression.class);
    if (arrayAccess == null) {
      return;
    }

    // Any other array, or $GLOBALS reached through something other than a plain variable, gets no
    // items here.
    if (!(arrayAccess.getValue() instanceof Variable variable) || !PhpLangUtil.equalsVariableNames(variable.getName(), "GLOBALS")) {
      return;
    }

    ArrayIndex arrayIndex = arrayAccess.getIndex();
    if (arrayIndex == null) {
      // Without an index element there is no value to fit items to, so the method stops.
      return;
    }

    addGlobalVariables(variable.getProject(), arrayIndex.getValue(), result);
  }

  /*
   Adds indexed variable names and variables assigned through $GLOBALS as completion items.
  */
  public static void addGlobalVariables(@NotNull Project project, @Nullable PsiElement value, @NotNull CompletionResultSet result) {
    PhpIndex index = PhpIndex.getInstance(project);

    // A prefix typed inside a string key still holds its quote, so it is unquoted before cloning
    // the matcher; 'fo becomes fo and matches foo.
    Collection<String> variableNames = index.getAllVariableNames(result.getPrefixMatcher().cloneWithPrefix(StringUtil.unquoteString(result.getPrefixMatcher().getPrefix())));

    StreamEx<PhpExpectedFunctionScalarArgument> arguments = StreamEx
      .of(variableNames)
      .append(PhpGlobalArrayAccessAssignmentIndex.getAllVariableNames(project))
      .distinct()
      .map(PhpUsageContextArrayIndexCompletionProviderBase::createArgument);
    PhpCompletionContributor.expectedValues(value, arguments)
                            .map(e -> new LookupElementDecorator<LookupElement>(e) {
                              @Override
                              public LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
                                // The expensive renderer defers the index lookups below until the
                                // item is actually rendered.
                                return createRenderer(project);
                              }
                            })
                            .forEach(result::addElement);
  }

  private static @NotNull LookupElementRenderer<LookupElement> createRenderer(Project project) {
    return new LookupElementRenderer<>() {
      @Override
      public void renderElement(@NotNull LookupElement element, @NotNull LookupElementPresentation presentation) {
        String name = StringUtil.unquoteString(element.getLookupString());

        // Only the first variable with this name drives the presentation.
        Variable variable = ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getVariablesByName(name));
        if (variable != null) {
          PhpLookupElement lookupElement = new PhpLookupElement(variable);
          PhpNamedElement namedElement = lookupElement.getNamedElement();
          if (namedElement != null) {
            lookupElement.doRender(presentation, namedElement);
            return;
          }
        }

        // Variable does not exist
        presentation.setItemText(element.getLookupString());
        // The item text keeps the lookup string with any quotes, while the type lookup uses the
        // unquoted name.
        renderGlobalVariableFromGlobalsArray(project, presentation, name);
      }
    };
  }

  public static void renderGlobalVariableFromGlobalsArray(Project project, LookupElementPresentation presentation, String name) {
    presentation.setIcon(PhpIcons.VARIABLE);
    // Simplified logic: just get type from first file.
    Int2ObjectMap<PhpType> assignmentsInAnyFile = ContainerUtil.getFirstItem(PhpGlobalArrayAccessAssignmentIndex.findAssignments(project, name).values());
    // findAssignments groups results by file; only the first file's map is used, and a missing or
    // empty map leaves the type text unset.
    if (assignmentsInAnyFile != null && !assignmentsInAnyFile.isEmpty()) {
      // Takes the type under whichever key the map's iterator returns first; a null type also
      // leaves the type text unset.
      PhpType type = assignmentsInAnyFile.get(assignmentsInAnyFile.keySet().iterator().nextInt());
      if (type != null) {
        presentation.setTypeText(type.toStringRelativized("\\"));
      }
    }
  }
}
