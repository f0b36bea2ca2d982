/*
 * Builds code-completion lookup elements for PHP classes, class members, variables and members
 * that can be overridden. Class suggestions are admitted by ClassUsageContext checks and get an
 * insert handler chosen from that context. Member lists are filtered by static or dynamic state
 * and by visibility, checked against the access-filter class and its superclass chain, and then
 * wrapped by getLookupItem, which sets bold, type text and a per-kind insert handler. The override
 * path gathers inheritable members from supertypes and renders them with modifier text and an
 * overriding icon. Variable variants merge scope variables, debugger or context variables for code
 * fragments, and superglobals.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.RowIcon;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpClassMemberIconProvider;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.completion.insert.PhpClassConstructorInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpFieldInsertHandler;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpMethodInsertHandler;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpOverriddenFieldInsertHandler;
import com.jetbrains.php.completion.insert.PhpOverriddenMethodInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.debug.common.PhpRuntimeVariable;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariantsUtil {

  /**
   * All members are static, so the private constructor only blocks instantiation.
   */
  private PhpVariantsUtil() {
  }

  /**
   * Returns null for the object class (PhpLangUtil.isObject) and whenever no context flag admits
   * the class. In new, abstract classes are dropped; in implements, only interfaces pass; in class
   * use, only traits pass. In a static context, any class passes if the project language level has
   * CLASS_NAME_CONST, otherwise only classes with static members.
   */
  public static @Nullable PhpLookupElement getLookupItemForClass(@NotNull PhpClass phpClass, @NotNull ClassUsageContext context) {
    if (!PhpLangUtil.isObject(phpClass) && (context.isGeneric() ||
                                context.isInInstanceof() ||
                                context.isInExtends() ||
                                (context.isInImplements() && phpClass.isInterface()) ||
                                (context.isStatic() && (hasFeature(phpClass.getProject(), PhpLanguageFeature.CLASS_NAME_CONST) ||
                                                        phpClass.hasStaticMembers())) ||
                                (context.isInNew() && !phpClass.isAbstract()) ||
                                (context.isInClassUse() && phpClass.isTrait()))) {
      // With a null context the item is never bold and gets no $ prefix. The context handler is
      // used only when getInsertHandler gave none, so a per-kind handler takes precedence.
      PhpLookupElement lookupItem = getLookupItem(phpClass, null);
      if (lookupItem.handler == null) {
        lookupItem.handler = getInsertHandlerForClassContext(context);
      }
      return lookupItem;
    }
    return null;
  }

  private static boolean hasFeature(@NotNull Project project, @NotNull PhpLanguageFeature languageFeature) {
    return PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().hasFeature(languageFeature);
  }

  /**
   * New wins over static: a context reporting both isInNew and isStatic gets the constructor
   * handler. Every other context gets the reference handler.
   */
  public static InsertHandler<LookupElement> getInsertHandlerForClassContext(ClassUsageContext context) {
    InsertHandler<LookupElement> handler;
    if (context.isInNew()) {
      handler = PhpClassConstructorInsertHandler.getInstance();
    }
    else if (context.isStatic()) {
      handler = PhpClassStaticInsertHandler.getInstance();
    }
    else {
      handler = PhpReferenceInsertHandler.getInstance();
    }
    return handler;
  }

  /**
   * A null context skips visibility and state filtering entirely, so only the magic-name check
   * applies. Elements without modifiers always pass the visibility filter. Private and protected
   * members are kept only when their enclosing class matches the access-filter class, is one of
   * its traits, or is a trait user while the context class is a trait. Members with no enclosing
   * class, or seen with no access-filter class, are dropped.
   */
  public static List<LookupElement> getLookupItems(Collection<? extends PhpNamedElement> elements, boolean includeMagic, @Nullable
    UsageContext context) {
    Collection<PhpNamedElement> filtered;
    if (context != null) {
      filtered = new ArrayList<>();
      for (PhpNamedElement element : elements) {
        if (element instanceof PhpElementWithModifier) {

          // __clone is offered only in the PARENT state, for example after parent::.
          if (isDirectClone(element, context.getState())) continue;

          final PhpModifier modifier = ((PhpElementWithModifier)element).getModifier();

          if (shouldBeShown(element, modifier, includeMagic, context)) {
            if (modifier.isPublic()) {
              filtered.add(element);
            }
            else {
              // The nearest enclosing PhpClass of the member, used as the owner for access checks.
              final PhpClass elementClass = PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF);
              if (elementClass != null) {
                final PhpClass classForAccessFilter = context.getClassForAccessFilter();
                if (classForAccessFilter != null) {
                  PhpClass contextClass = classForAccessFilter;
                  // Private members get one check against the context class. Protected members
                  // climb getSuperClass until a match or null. Example: a protected member of A
                  // seen from C extends B extends A fails at C and B, then matches at A.
                  while (contextClass != null) {
                    if (PhpClassHierarchyUtils.classesEqual(elementClass, contextClass) ||
                        PhpClassHierarchyUtils.isMyTrait(contextClass, elementClass, null) ||
                        contextClass.isTrait() && context.getTraitUsers().contains(elementClass)) {
                      filtered.add(element);
                      break;
                    }
                    if (modifier.isProtected()) {
                      contextClass = contextClass.getSuperClass();
                    }
                    else {
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        else {
          filtered.add(element);
        }
      }
    }
    else {
      // Unchecked cast; the collection is only read below, never modified.
      filtered = (Collection<PhpNamedElement>)elements;
    }

    final List<LookupElement> items = new ArrayList<>();
    for (PhpNamedElement element : filtered) {
      // Runs on both paths: a name such as __construct is dropped unless includeMagic is set.
      if (!includeMagic && StringUtil.startsWith(element.getNameCS(), "__")) {
        continue;
      }
      // The context is passed on so getLookupItem can bold members of the target class and prefix
      // static fields.
      items.add(getLookupItem(element, context));
    }
    return items;
  }

  /**
   * True for a method named __clone, compared with PHP method-name rules, in any state other than
   * PARENT.
   */
  private static boolean isDirectClone(@NotNull PhpNamedElement element, PhpModifier.State contextState) {
    return element instanceof Method &&
           PhpLangUtil.equalsMethodNames(element.getNameCS(), "__clone") &&
           !contextState.equals(PhpModifier.State.PARENT);
  }

  /**
   * The allowStaticInDynamicContext argument receives includeMagic from getLookupItems. Under
   * PARENT only static fields show; otherwise a field's static flag must equal the state's. For
   * methods, when the access-filter class equals the target class, a method is hidden only if the
   * state is dynamic, the target is $this, the method is static, static is not allowed and the
   * class is not a test class. Other elements show all under PARENT, otherwise on an exact state
   * match or on a dynamic state when static is allowed.
   */
  private static boolean shouldBeShown(@NotNull PhpNamedElement element, @NotNull PhpModifier modifier, boolean allowStaticInDynamicContext, @NotNull UsageContext context) {
    if (element instanceof Field) {
      if (context.getState() == PhpModifier.State.PARENT) {
        return modifier.isStatic();
      }
      return modifier.isStatic() == context.getState().isStatic();
    }
    else if (element instanceof Method && PhpClassHierarchyUtils.classesEqual(context.getClassForAccessFilter(), context.getTargetObjectClass())) {
      return !context.getState().isDynamic() || !context.isThis() || !modifier.isStatic() || allowStaticInDynamicContext || context.isTestClass();
    }
    else {
      if (context.getState() == PhpModifier.State.PARENT) {
        return true;
      }
      return modifier.getState() == context.getState() || context.getState().isDynamic() && allowStaticInDynamicContext;
    }
  }

  /**
   * Bold is set when the element's nearest enclosing class is the same instance as the target
   * object class, compared by reference rather than by classesEqual.
   */
  public static PhpLookupElement getLookupItem(PhpNamedElement element, @Nullable UsageContext context) {
    final PhpLookupElement item = new PhpLookupElement(element);

    if (context != null) {
      final PhpClass objectClass = context.getTargetObjectClass();
      if (PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF) == objectClass) {
        item.bold = true;
      }
    }

    if (element instanceof Field) {
      item.typeText = element.getType().toString();

      // In a non-dynamic state (for example Foo:: completion), a non-constant field gets $
      // prepended to its lookup string. Constants, dynamic access and a null context keep the
      // plain string.
      if (!((Field)element).isConstant() && context != null && !context.getState().isDynamic()) {  // add $ when complete static fields
        item.lookupString = "$" + item.lookupString;
      }
    }
    else if (element instanceof Method) {
      item.typeText = element.getType().toString();
    }

    // Always overwrites the handler with the per-kind choice, which may be null.
    item.handler = getInsertHandler(element);

    return item;
  }

  /**
   * Returns null for empty names and for names ending in the placeholder text the platform inserts
   * at the caret during completion, so that placeholder is never offered as a variable.
   */
  public static @Nullable LookupElement getLookupElementForVariable(@NotNull PhpNamedElement element) {
    final String name = element.getName();
    if (name.length() > 0 && !name.endsWith("IntellijIdeaRulezzz")) {
      final PhpLookupElement phpLookupElement = new PhpLookupElement(element);
      phpLookupElement.handler = getInsertHandler(element);
      return phpLookupElement;
    }
    return null;
  }

  /**
   * Checks run in this order, so an element matching several types gets the handler of the first
   * match. Returns null for any element matching none of them.
   */
  public static @Nullable InsertHandler getInsertHandler(final PhpNamedElement element) {
    if (element instanceof Method) {
      return PhpMethodInsertHandler.getInstance();
    }
    else if (element instanceof Field) {
      return PhpFieldInsertHandler.getInstance();
    }
    else if (element instanceof Function) {
      return PhpFunctionInsertHandler.getInstance();
    }
    else if (element instanceof PhpNamespace) {
      return PhpNamespaceInsertHandler.getInstance();
    }
    else if (element instanceof Constant) {
      return PhpReferenceInsertHandler.getInstance();
    }
    else if (element instanceof Parameter || element instanceof Variable || element instanceof PhpDocVariable) {
      return PhpVariableInsertHandler.getInstance();
    }
    return null;
  }

  /**
   * Uses the member's containing class. When there is none, returns an empty list without
   * inspecting the member further.
   */
  public static @NotNull Collection<LookupElement> getLookupItemsToSuggestName(@NotNull PhpClassMember classMember,
                                                                               boolean includeMagic) {
    PhpClass currentClass = classMember.getContainingClass();
    Collection<LookupElement> lookupItemsToSuggestName = currentClass != null ? getLookupItemsToSuggestName(currentClass,
                                                                                                            classMember,
                                                                                                            includeMagic) : Collections.emptyList();
    return lookupItemsToSuggestName;
  }

  /**
   * classMember is the member being declared at the caret; null means both methods and fields are
   * suggested, unrestricted by its modifier. A private position yields nothing unless includeMagic
   * is set. Candidates must be non-final, non-private and not already declared in currentClass.
   * With a classMember they must also match its static flag and its constant-ness, and their
   * access must not be weaker than the position's, except magic names when includeMagic is set.
   * Example: at a static position, a non-static superclass method is dropped.
   */
  public static @NotNull Collection<LookupElement> getLookupItemsToSuggestName(@NotNull PhpClass currentClass, @Nullable PhpClassMember classMember, boolean includeMagic) {
    final Collection<LookupElement> filtered = ContainerUtil.newArrayList();

    // Null exactly when classMember is null; every later dereference is guarded by a classMember
    // == null check first.
    final PhpModifier positionModifier = classMember != null ? classMember.getModifier(): null;
    if (classMember == null || !positionModifier.isPrivate() || includeMagic) {
      final PhpClass superClass = currentClass.getSuperClass();
      final Collection<PhpClassMember> members = ContainerUtil.newArrayList();
      if (classMember == null || classMember instanceof Method) {
        if (superClass != null) {
          members.addAll(superClass.getMethods());
        }
        if (includeMagic) {
          // Methods of the project's object class are added only for magic completion.
          PhpClass object = PhpClassHierarchyUtils.getObject(currentClass.getProject());
          if (object != null) {
            members.addAll(object.getMethods());
          }
        }
        for (PhpClass anInterface : currentClass.getImplementedInterfaces()) {
          members.addAll(anInterface.getMethods());
        }
        for (PhpClass trait : currentClass.getTraits()) {
          members.addAll(trait.getMethods());
        }
      }
      if (classMember == null || classMember instanceof Field) {
        if (superClass != null) {
          for (Field field : superClass.getFields()) {
            PhpClass containingClass = field.getContainingClass();
            // Superclass fields declared in an interface are skipped, so they are never suggested
            // here.
            if (containingClass != null && !containingClass.isInterface()) {
              members.add(field);
            }
          }
        }
        for (PhpClass trait : currentClass.getTraits()) {
          members.addAll(trait.getFields());
        }
      }
      // The own-member scan is skipped when nothing was collected.
      if (!members.isEmpty()) {
        final Collection<PhpNamedElement> ownMembers = ContainerUtil.newArrayList();
        if (classMember == null || classMember instanceof Method) {
          ownMembers.addAll(Arrays.asList(currentClass.getOwnMethods()));
        }
        if (classMember == null || classMember instanceof Field) {
          ownMembers.addAll(Arrays.asList(currentClass.getOwnFields()));
        }
        // Exact string set, so a name is treated as already declared only if it matches with the
        // same case.
        final Set<String> ownMembersNames = ContainerUtil.newHashSet(ownMembers.size());
        for (PhpNamedElement ownMember : ownMembers) {
          ownMembersNames.add(ownMember.getName());
        }

        for (final PhpClassMember member : members) {
          final PhpModifier memberModifier = member.getModifier();
          final String memberName = member.getName();
          if (!memberModifier.isFinal() &&
              !memberModifier.isPrivate() &&
              !ownMembersNames.contains(memberName) &&
              (classMember == null || memberModifier.isStatic() == positionModifier.isStatic() &&
                                      (!memberModifier.getAccess().isWeakerThan(positionModifier.getAccess()) ||
                                       includeMagic && memberName.startsWith("__")) && isConstant(member) == isConstant(classMember))) {
            // When a position member exists, its modifiers are already typed, so the lookup shows
            // only the name.
            filtered.add(getLookupItemToSuggestName(currentClass, member, classMember != null));
          }
        }
      }
    }
    return filtered;
  }

  /**
   * With hasModifiers the lookup string is the bare name, bold when the member's class is
   * currentClass by reference. Otherwise it is the full declaration prefix plus the name, e.g.
   * "protected static function foo". The tail is "()" plus "{...}" unless currentClass is an
   * interface. Methods from an interface get the implementing icon. Inputs come from getMethods
   * and getFields, so only the two handled kinds reach the final throw.
   */
  private static LookupElement getLookupItemToSuggestName(@NotNull PhpClass currentClass,
                                                          @NotNull PhpClassMember member,
                                                          boolean hasModifiers) {
    PhpClass clazz = member.getContainingClass();
    if (member instanceof Method) {
      return (hasModifiers ? LookupElementBuilder.create(member, member.getName()).withBoldness(currentClass == clazz)
                           : LookupElementBuilder.create(member, (getModifiers(member) + member.getName()).trim()))
        .withTailText("()" + (currentClass.isInterface() ? "" : "{...}"), true)
        .withIcon(createOverridingIcon(PhpClassMemberIconProvider.getMethodIcon((Method)member), clazz != null && clazz.isInterface()))
        .withInsertHandler(PhpOverriddenMethodInsertHandler.getInstance());
    }
    else if (member instanceof Field) {
      boolean constant = ((Field)member).isConstant();
      // Properties are offered with $, constants without it.
      String fieldName = (constant ? "" : "$") + member.getName();
      return (hasModifiers ? LookupElementBuilder.create(member, fieldName).withBoldness(currentClass == clazz)
                           : LookupElementBuilder.create(member, getModifiers(member) + fieldName))
        .withIcon(createOverridingIcon(PhpClassMemberIconProvider.getFieldIcon((Field)member), false))
        .withInsertHandler(PhpOverriddenFieldInsertHandler.getInstance());
    }
    throw new IllegalStateException("Unexpected class member " + member.getClass().getName());
  }

  /**
   * Builds space-terminated declaration keywords. A protected static method gives "protected
   * static function ". A public constant gets "public const " only when the language level has
   * CLASS_CONSTANT_VISIBILITY, otherwise "const ". Static is never emitted for constants.
   */
  private static @NotNull String getModifiers(@NotNull PhpClassMember member) {
    StringBuilder result = new StringBuilder();
    PhpModifier modifier = member.getModifier();
    if (modifier.isPrivate()) {
      result.append("private ");
    }
    else if (modifier.isProtected()) {
      result.append("protected ");
    }
    else if (!(member instanceof Field) || !((Field)member).isConstant() || hasFeature(member.getProject(), PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY)) {
      result.append("public ");
    }
    if (modifier.isStatic() && (!(member instanceof Field) || !((Field)member).isConstant())) {
      result.append("static ");
    }
    if (member instanceof Method) {
      result.append("function ");
    }
    else if (member instanceof Field && ((Field)member).isConstant()) {
      result.append("const ");
    }
    return result.toString();
  }

  /**
   * When the base is already a RowIcon, only its first layer is kept, so the result is always that
   * base plus one gutter marker rather than a nested row.
   */
  private static @NotNull Icon createOverridingIcon(@NotNull Icon icon, boolean implemented) {
    Icon overriding = implemented ? AllIcons.Gutter.ImplementingMethod
                                  : AllIcons.Gutter.OverridingMethod;
    RowIcon icon1 = new RowIcon(icon instanceof RowIcon ? ((RowIcon)icon).getIcon(0) : icon, overriding);
    return icon1;
  }

  /**
   * False for methods and for any non-Field member; the instanceof check also makes null return
   * false.
   */
  private static boolean isConstant(PhpClassMember member) {
    return member instanceof Field && ((Field)member).isConstant();
  }

  /**
   * Scope variables at the position come first. Code fragments add variables defined in the
   * current debugger runtime environment, with resolved type text. Without a debugger environment,
   * they add variables visible at the fragment's context element instead.
   */
  public static @NotNull Collection<LookupElement> getVariableVariants(@NotNull PsiElement position,
                                                                       boolean includeGlobals,
                                                                       boolean includeSuperGlobals,
                                                                       @NotNull PrefixMatcher prefixMatcher) {
    final Collection<LookupElement> variants = ContainerUtil.newArrayList();
    variants.addAll(Arrays.asList(VariableImpl.getVariableVariants(position, includeGlobals)));

    final PsiFile containingFile = position.getContainingFile();
    if (containingFile instanceof PhpExpressionCodeFragment) {
      PhpDebugRuntimeEnvironment environment = PhpDebugUtil.getCurrentRuntimeEnvironment(position.getProject());
      if (environment != null) {
        Collection<PhpRuntimeVariable> runtimeVariables = environment.getDefinedVariables();
        for (PhpRuntimeVariable variable : runtimeVariables) {
          LookupElementBuilder lookupElement = LookupElementBuilder.create(variable.getPresentableName())
            .withIcon(PhpIcons.VARIABLE)
            .withTypeText(variable.getType().toStringResolved())
            .withInsertHandler(PhpVariableInsertHandler.getInstance());
          variants.add(lookupElement);
        }
      }
      else {
        PsiElement positionContext = containingFile.getContext();
        if (positionContext != null) {
          variants.addAll(Arrays.asList(VariableImpl.getVariableVariants(positionContext, includeGlobals)));
        }
      }
    }


    if (includeSuperGlobals) {
      // Superglobals come from the runtime library file _superglobals.php. Its top-level Variable
      // definitions are wrapped with a null context, so they are never bold.
      final VirtualFile superglobals = PhpRuntimeLibraryRootsProvider.findFile("_superglobals.php", position.getProject());
      final PsiFile include = superglobals != null ? position.getManager().findFile(superglobals) : null;
      // Skipped when completion runs inside that file itself, whose variables already came from
      // the scope lookup above.
      if (include != null && include != containingFile && include instanceof PhpFile) {
        ((PhpFile)include).getTopLevelDefs().values().stream().filter(v -> v instanceof Variable).forEach(v -> variants
          .add(getLookupItem(v, null)));
      }
    }

    return variants;
  }
}
