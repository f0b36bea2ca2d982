// Stand-in for the IDE platform's InplaceVariableIntroducer: renames a just-introduced variable right in the editor
// through a live template (none runs here: the name the user types in place, the host's TEXT, is given to the variable and its
// references at once where the registered rename input validators find it valid and the element's rename processor finds it
// not taken; a taken one is refused with its conflicts (shown as the IDE's conflicts dialog lists them) and the introduce's
// command undone; an invalid name, or none, leaves the suggested name).
package com.intellij.refactoring.introduce.inplace;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenameInputValidator;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.LinkedHashSet;

public class InplaceVariableIntroducer<E extends PsiElement> {
  protected final Editor myEditor;
  protected final Project myProject;
  protected PsiNamedElement myElementToRename;
  protected final E[] myOccurrences;
  protected final @Nullable E myExpr;
  private final String myTitle;

  public InplaceVariableIntroducer(PsiNamedElement elementToRename, Editor editor, Project project, String title,
                                   E[] occurrences, @Nullable E expr) {
    myElementToRename = elementToRename;
    myEditor = editor;
    myProject = project;
    myTitle = title;
    myOccurrences = occurrences;
    myExpr = expr;
  }

  /** Starts the rename with the names offered; false when it could not start. */
  public boolean performInplaceRefactoring(@Nullable LinkedHashSet<String> nameSuggestions) {
    if (myElementToRename == null || !myElementToRename.isValid()) return false;
    PsiFile file = myElementToRename.getContainingFile();
    PsiElement scope = checkLocalScope();
    if (scope == null) scope = file;
    Collection<PsiReference> refs = ReferencesSearch.search(myElementToRename, new LocalSearchScope(scope)).findAll();
    return buildTemplateAndStart(refs, java.util.Collections.emptyList(), scope, file);
  }

  /** The template's variable stands at the element's name and at each reference; the name the user types there (TEXT, as
   * DialogWrapper takes it), if valid, goes to the element and its references. The template is not finished (moveOffsetAfter is not called). */
  protected boolean buildTemplateAndStart(Collection<PsiReference> refs, Collection<Pair<PsiElement, TextRange>> stringUsages,
                                          PsiElement scope, PsiFile containingFile) {
    String typed = com.intellij.openapi.ui.DialogWrapper.typedByUser;
    if (typed != null && isIdentifier(typed) && isTaken(typed)) {
      // As the IDE cancels the in-place introduce: the command that introduced the variable is undone, nothing is written.
      com.intellij.openapi.command.CommandProcessor.getInstance().undoCurrentCommand(myProject);
    }
    else if (typed != null && isIdentifier(typed)) {
      WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, () -> {
        for (PsiReference ref : refs) if (ref.getElement() != myElementToRename) ref.handleElementRename(typed);
        myElementToRename.setName(typed);
      });
    }
    return true;
  }

  /** Whether the registered rename input validators that take the element find the name valid for it. */
  private boolean isIdentifier(String name) {
    for (RenameInputValidator validator : ExtensionPointName.<RenameInputValidator>create("com.intellij.renameInputValidator").getExtensionList()) {
      ProcessingContext context = new ProcessingContext();
      if (validator.getPattern().accepts(myElementToRename, context) && !validator.isInputValid(name, myElementToRename, context)) return false;
    }
    return true;
  }

  /** Whether the element's rename processor finds the name taken (another declaration has it): the conflicts are shown, and the
   * dialog is cancelled, as no one can agree to go on. */
  private boolean isTaken(String name) {
    if (name.equals(myElementToRename.getName())) return false;
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    RenamePsiElementProcessor.forElement(myElementToRename).findExistingNameConflicts(myElementToRename, name, conflicts);
    if (conflicts.isEmpty()) return false;
    new ConflictsDialog(myProject, conflicts).show();
    return true;
  }

  protected @NotNull TextRange getRangeToRename(@NotNull PsiElement element) {
    return new TextRange(0, element.getTextLength());
  }

  protected @Nullable PsiElement checkLocalScope() {
    return myElementToRename != null ? myElementToRename.getContainingFile() : null;
  }

  protected String getCommandName() {
    return myTitle;
  }

  /** The panel shown beside the template; none by default. */
  protected @Nullable javax.swing.JComponent getComponent() {
    return null;
  }

  /** Called when the in-place rename ends, successful or not. */
  protected void moveOffsetAfter(boolean success) {
  }
}
