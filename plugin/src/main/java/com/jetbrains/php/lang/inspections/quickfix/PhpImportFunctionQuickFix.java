/*
 * Import quick fix for unqualified function calls that plugs function-specific parts into
 * PhpBaseImportQuickFix. Candidates are the indexed functions sharing the called name, and the
 * import keyword is "function". replaceReference parses a "use function <fqn>;" fragment with the
 * element factory and puts it in place of the reference. One shared INSTANCE is exposed.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportFunctionQuickFix extends PhpBaseImportQuickFix<Function> {

  /**
   * Returned by getImportKeyword; the same word follows "use" in the text built by
   * replaceReference.
   */
  private static final String KEYWORD = "function";

  public static final PhpImportFunctionQuickFix INSTANCE = new PhpImportFunctionQuickFix();
  public static final String NAME = PhpBundle.message("quickfix.import.function.name");

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @NotNull
  @Override
  protected String getImportPopupTitle() {
    return PhpBundle.message("quickfix.import.function.popup.title");
  }

  @Override
  protected Function[] toArray(@NotNull Collection<Function> candidates) {
    // Passing a zero-length array lets toArray allocate one of the right size.
    return candidates.toArray(new Function[0]);
  }

  @Nullable
  @Override
  protected String getImportKeyword() {
    return KEYWORD;
  }

  @Override
  protected void replaceReference(@NotNull final Project project,
                                  @NotNull final PhpReference reference,
                                  @NotNull final String fqn) {
    // The fqn goes through toPresentableFQN before being placed in the parsed text.
    final FunctionReference functionReference = PhpPsiElementFactory.createFunctionReference(project, "use function " +
                                                                                                      PhpLangUtil.toPresentableFQN(fqn) +
                                                                                                      ";");
    reference.replace(functionReference);
  }

  @NotNull
  @Override
  public Collection<Function> getCandidates(@NotNull final Project project, @NotNull final PhpReference reference) {
    // The reference text may include call arguments, so it is cut at the first "(": "foo($x)"
    // gives "foo". Text without "(" is used whole, and so is text starting with "(", because
    // bracket would be 0.
    String functionName = reference.getText();
    final int bracket = functionName.indexOf("(");
    if (bracket > 0) {
      functionName = functionName.substring(0, bracket);
    }
    // The lookup is by short name, so same-named functions from every namespace become candidates;
    // the result may be empty.
    final Collection<Function> functions = PhpIndex.getInstance(project).getFunctionsByName(functionName);

    return functions;
  }
}
