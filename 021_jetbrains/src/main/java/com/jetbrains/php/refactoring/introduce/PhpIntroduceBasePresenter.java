/*
 * Holds the shared state and OK-button logic for an introduce refactoring, linking a display, a
 * refactoring handler and a PhpIntroduceContext. Callers use show() to let the subclass fill the
 * display through initDisplay() and then open it. When the user confirms, handleOKAction asks the
 * subclass to collect conflicts, lets the handler report them, and turns the result into a
 * reaction the display acts on. Subclasses call handleDeclarations to record existing declarations
 * and their names, so they can later check the entered name against them.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class PhpIntroduceBasePresenter<D extends PhpIntroduceBaseDisplay, S extends PhpIntroduceBaseSettings, R extends PhpIntroduceRefactoringHandler<S>> {
  protected PhpIntroduceContext myIntroduceContext;

  /**
   * Callback the display uses: validate returns whether the input is acceptable plus an error
   * text, and handleOKAction decides whether to accept, stay open or cancel.
   */
  public static interface DisplayHandler<T extends PhpIntroduceBaseDisplay> {

    public static enum HandleReaction {
      ALLOW,
      RETURN,
      BREAK,
    }

    @NotNull
    Pair<Boolean, String> validate(T display);

    HandleReaction handleOKAction(T display);
  }


  /**
   * Validation result meaning the input is valid and there is no error text to show.
   */
  protected static Pair<Boolean, String> EVERYTHING_IS_OK = new Pair<Boolean, String>(true, null);

  protected D myDisplay;
  protected R myRefactoringHandler;
  protected Set<? extends PhpNamedElement> myDeclarations;
  /**
   * Stays null until one of the handleDeclarations overloads runs.
   */
  protected Set<String>                     myOccupiedNames;

  public PhpIntroduceBasePresenter(D display, R refactoringHandler, PhpIntroduceContext introduceContext) {
    myDisplay = display;
    myRefactoringHandler = refactoringHandler;
    myIntroduceContext = introduceContext;
  }

  /**
   * Replaces both fields on each call, and duplicate names collapse in the set, so two
   * declarations named x leave one entry.
   */
  protected void handleDeclarations(@NotNull Set<? extends PhpNamedElement> declarations) {
    myDeclarations = declarations;
    myOccupiedNames = new HashSet<String>();
    for (PhpNamedElement declaration : declarations) {
      myOccupiedNames.add(declaration.getName());
    }
  }

  /**
   * Same as the single-argument overload, and also adds the given extra names to the occupied set.
   */
  protected void handleDeclarations(Set<? extends PhpNamedElement> declarations,
                                    String[] internalOccupiedNames) {
    myDeclarations = declarations;
    myOccupiedNames = new HashSet<String>();
    for (PhpNamedElement declaration : declarations) {
      myOccupiedNames.add(declaration.getName());
    }
    for (String occupiedName : internalOccupiedNames) {
      myOccupiedNames.add(occupiedName);
    }
  }

  public void show() {
    // The display must be filled before it is shown, so this call has to come first.
    initDisplay();
    myDisplay.show();
  }

  public boolean isOkExit() {
    return myDisplay.isOK();
  }

  protected abstract void initDisplay();

  public abstract S getSettings();

  public abstract void collectConflicts(MultiMap<PsiElement, String> conflicts);

  /**
   * When no conflicts are found, or the report returns a code other than 0, 1 or 4, the result is
   * ALLOW. Codes 0, 1 and 4 map to ALLOW, RETURN and BREAK.
   */
  public DisplayHandler.HandleReaction handleOKAction(D display) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<PsiElement, String>();
    collectConflicts(conflicts);

    if (conflicts.size() > 0) {
      // exit code of the conflicts dialog
      switch (myRefactoringHandler.reportConflicts(conflicts, myIntroduceContext.getProject())) {
        case 0:
          return DisplayHandler.HandleReaction.ALLOW;
        case 1:
          return DisplayHandler.HandleReaction.RETURN;
        case 4:
          return DisplayHandler.HandleReaction.BREAK;
      }
    }

    return DisplayHandler.HandleReaction.ALLOW;
  }


  /**
   * Builds the list of elements being replaced. With replace-all it holds every occurrence plus
   * the physical element; otherwise it holds only the physical element.
   */
  protected void checkLoopConditionConflict(MultiMap<PsiElement, String> conflicts, PhpIntroduceContext introduceContext) {
    S settings = getSettings();
    PsiElement[] introducedElements;
    if (settings.isReplaceAllOccurrences()) {
      introducedElements = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
    } else {
      introducedElements = new PsiElement[] {introduceContext.getPhysicalElement()};
    }
    for (PsiElement element : introducedElements) {
    }
  }
}
