/*
 * Defines a breakpoint that goes on the declaration line of a PHP function or method and records
 * which function it names. canPutAt and the variant's property computation search the line with
 * the same pair of predicates. The accept predicate matches function declarations outside
 * anonymous classes, traits and interfaces, and the prohibit predicate matches nothing.
 * computeVariants offers one variant per position, and that variant builds
 * PhpMethodBreakpointProperties under a read lock from the declaration it finds again, so it
 * depends on canPutAt having accepted that line.
 */
package com.jetbrains.php.debug.common;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public final class PhpLineMethodBreakpointType extends PhpLineBreakpointTypeBase<PhpMethodBreakpointProperties> {
  public static final PhpLineMethodBreakpointType INSTANCE = new PhpLineMethodBreakpointType();

  /**
   * isUnsupportedElement casts the element's parent to Function, so it must run only after
   * isFunctionDeclaration returned true, which the && ordering ensures.
   */
  private final Predicate<PsiElement> myAcceptPredicate = element -> isFunctionDeclaration(element) && !isUnsupportedElement(element);

  private static boolean isUnsupportedElement(PsiElement element) {
    Function fn = ((Function)element.getParent());
    return isMethodOfAnonymousClass(fn) || isMethodInTrait(fn) || isMethodInInterface(fn);
  }

  /**
   * Matches nothing, so only the accept predicate limits the search.
   */
  private final Predicate<PsiElement> myProhibitPredicate = element -> false;

  @Override
  public @Nullable PhpMethodBreakpointProperties createBreakpointProperties(@NotNull VirtualFile file, int line) {
    return super.createBreakpointProperties(file, line);
  }

  /**
   * Method icons are used for every state; the pending icon is the same as the enabled one.
   */
  public @NotNull Icon getEnabledIcon() {
    return AllIcons.Debugger.Db_method_breakpoint;
  }

  @Override
  public @NotNull Icon getDisabledIcon() {
    return AllIcons.Debugger.Db_disabled_method_breakpoint;
  }

  @Override
  public @NotNull Icon getSuspendNoneIcon() {
    return AllIcons.Debugger.Db_no_suspend_method_breakpoint;
  }

  @Override
  public @NotNull Icon getMutedEnabledIcon() {
    return AllIcons.Debugger.Db_muted_method_breakpoint;
  }

  @Override
  public @NotNull Icon getMutedDisabledIcon() {
    return AllIcons.Debugger.Db_muted_disabled_method_breakpoint;
  }

  @Override
  public @NotNull Icon getInactiveDependentIcon() {
    return AllIcons.Debugger.Db_dep_method_breakpoint;
  }

  @Override
  public @Nullable Icon getPendingIcon() {
    return AllIcons.Debugger.Db_method_breakpoint;
  }

  @Override
  public @Nullable PhpMethodBreakpointProperties createProperties() {
    return new PhpMethodBreakpointProperties();
  }

  public static @NotNull PhpLineMethodBreakpointType getInstance() {
    return XBreakpointType.EXTENSION_POINT_NAME.findExtensionOrFail(PhpLineMethodBreakpointType.class);
  }

  /**
   * The id php-line-method keeps this type apart from the plain php line breakpoint type.
   */
  private PhpLineMethodBreakpointType() {
    super("php-line-method", PhpBundle.message("debug.php.method.breakpoint.title"), new PhpDebuggerEditorsProvider());
  }

  @Override
  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    PsiElement targetPhpElement = findPhpPsiElementByCondition(file, line, project, myAcceptPredicate, myProhibitPredicate);

    return targetPhpElement != null;
  }

  /**
   * An inner class, so it can use the outer predicates and hand the outer type to the variant base
   * class.
   */
  public class PhpLineMethodBreakpointVariant extends XLineBreakpointType.XLineBreakpointVariant {
    Project myProject;
    VirtualFile myFile;
    int myLine;

    public PhpLineMethodBreakpointVariant(Project project, VirtualFile file, int line) {
      super(PhpLineMethodBreakpointType.this);
      myProject = project;
      myFile = file;
      myLine = line;
    }

    @Override
    public @NotNull String getText() {
      return PhpBundle.message("debugger.method");
    }

    @Override
    public @Nullable Icon getIcon() {
      return AllIcons.Debugger.Db_method_breakpoint;
    }

    @Override
    public @Nullable TextRange getHighlightRange() {
      return null;
    }

    @Override
    public @Nullable PhpMethodBreakpointProperties createProperties() {
      // Blocks until read access is granted, so computeProperties runs under the read lock that it
      // asserts.
      return ReadAction.computeBlocking(this::computeProperties);
    }

    @RequiresReadLock
    private @NotNull PhpMethodBreakpointProperties computeProperties() {
      ThreadingAssertions.softAssertReadAccess();
      final var functionDeclarationElement = findPhpPsiElementByCondition(myFile, myLine, myProject, myAcceptPredicate, myProhibitPredicate);
      // Holds only if canPutAt accepted this line; with assertions disabled, a null result would
      // fail at getParent on the next line.
      assert functionDeclarationElement != null;
      final var functionElement = (Function)functionDeclarationElement.getParent();
      // A method with a containing class is stored as that class's FQN plus the bare method name.
      if (functionElement instanceof PhpClassMember) {
        final var containingClass = ((PhpClassMember)functionElement).getContainingClass();
        if (containingClass != null) {
          return new PhpMethodBreakpointProperties(containingClass.getFQN(), functionElement.getName());
        }
      }

      // Free functions, and members with no containing class, get an empty class name and the
      // function's FQN in the method slot.
      return new PhpMethodBreakpointProperties("", functionElement.getFQN());
    }
  }

  @Override
  public String getShortText(XLineBreakpoint<PhpMethodBreakpointProperties> breakpoint) {
    // The label is taken from the stored properties, not from the current file contents.
    final var properties = breakpoint.getProperties();
    return properties.getDisplayName();
  }

  @Override
  public @NotNull List<? extends XLineBreakpointVariant> computeVariants(@NotNull Project project, @NotNull XSourcePosition position) {
    List<PhpLineMethodBreakpointVariant> variants = new ArrayList<>();
    // Exactly one variant, bound to the position's file and line.
    variants.add(new PhpLineMethodBreakpointVariant(project, position.getFile(), position.getLine()));

    return variants;
  }

  @Override
  public @NotNull Promise<List<? extends XLineBreakpointVariant>> computeVariantsAsync(@NotNull Project project,
                                                                                       @NotNull XSourcePosition position) {
    // The variants are computed synchronously and returned as an already resolved promise.
    return Promises.resolvedPromise(computeVariants(project, position));
  }
}
