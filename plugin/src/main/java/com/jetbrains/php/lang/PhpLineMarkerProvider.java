/*
 * Supplies PHP gutter markers of two kinds: a separator line drawn above named functions, classes
 * and namespaces, and icons that link a class or member to the elements that extend, implement,
 * override or use it, or to those it overrides. getLineMarkerInfo builds the separators one
 * element at a time. collectSlowLineMarkers runs findChildren and findParents, which walk the
 * hierarchy through PhpIndex and PhpClassHierarchyUtils and gather members in
 * MyHierarchyMemberProcessor. Each icon gets a tooltip generator and a navigation handler that
 * keep smart pointers to the targets, re-resolve them on hover or click, and drop any that no
 * longer resolve.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzerSettings;
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.codeInsight.daemon.impl.PsiElementListNavigator;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.SeparatorPlacement;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.findUsages.PhpGotoTargetRendererProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLineMarkerProvider extends LineMarkerProviderDescriptor {

  /**
   * Orders elements by fully qualified name; used both to sort member lists and as the TreeSet
   * order in the tooltip, where two elements with the same FQN collapse into one entry.
   */
  private static final Comparator<PhpNamedElement> PHP_NAMED_ELEMENT_COMPARATOR = Comparator.comparing(PhpNamedElement::getFQN);
  /**
   * Read on every getLineMarkerInfo call, so toggling method separators takes effect on the next
   * pass without recreating the provider.
   */
  private final DaemonCodeAnalyzerSettings myDaemonSettings;
  /**
   * The global scheme is looked up each time a separator marker is built, so the separator takes
   * the color current at that moment.
   */
  private final EditorColorsManager myColorsManager;

  /**
   * HTML fragments joined into tooltip text; the non-breaking space keeps the words of one tooltip
   * line from wrapping apart.
   */
  public static final String SPACE = "&nbsp;";
  public static final String BREAK = "<br>";

  /**
   * Lets the settings and color manager be passed in directly instead of fetched from the
   * application services.
   */
  public PhpLineMarkerProvider(final DaemonCodeAnalyzerSettings daemonSettings, final EditorColorsManager colorsManager) {
    myDaemonSettings = daemonSettings;
    myColorsManager = colorsManager;
  }

  /**
   * As the IDE creates the provider: it injects no settings, so they come from their services.
   */
  public PhpLineMarkerProvider() {
    this(DaemonCodeAnalyzerSettings.getInstance(), EditorColorsManager.getInstance());
  }

  @Nullable
  @Override
  public String getName() {
    return "Extends/Implements/Overrides";
  }

  /**
   * Adds at most one "children" icon, on the element's name identifier, and only when at least one
   * target is found and the identifier exists; other element kinds add nothing.
   */
  private static void findChildren(final PhpNamedElement element, final Collection<LineMarkerInfo> markers) {
    final Project project = element.getProject();
    if (element instanceof PhpClass) {
      // Interfaces get the implemented icon; all other classes, including abstract classes and
      // traits, get the overridden one.
      final Icon icon = ((PhpClass) element).isInterface() ? PhpIcons.IMPLEMENTED : PhpIcons.OVERRIDEN;
      final PhpClass clazz = (PhpClass) element;
      final PhpIndex phpIndex = PhpIndex.getInstance(project);
      // A trait has no subclasses, so its targets are the classes that use it; any other class
      // looks up all subclasses by its FQN.
      final Collection<PhpClass> subclasses = clazz.isTrait() ? phpIndex.getTraitUsages(clazz) : phpIndex.getAllSubclasses(clazz.getFQN());
      if (!subclasses.isEmpty()) {
        final PsiElement identifier = element.getNameIdentifier();
        if (identifier != null) {
          markers.add(new LineMarkerInfo(identifier, identifier.getTextRange(), icon, 11,
                                         new OverridenTooltipGenerator(subclasses, element, project),
                                         new PhpGutterIconNavigationHandler(subclasses, getChildTitle(element), getPinTitle(element), project),
                                         GutterIconRenderer.Alignment.LEFT));
        }
      }
    }
    else if (element instanceof Method || element instanceof Field) {
      // false selects the downward direction, so the processor picks from the
      // overridden/implemented icons; its icon field holds whatever the last accepted member set.
      final MyHierarchyMemberProcessor memberProcessor = new MyHierarchyMemberProcessor(false);
      final PhpIndex phpIndex = PhpIndex.getInstance(project);
      PhpClassHierarchyUtils.processOverridingMembers((PhpClassMember) element, phpIndex, memberProcessor);
      if (!memberProcessor.myMembers.isEmpty()) {
        // Sorting here fixes the order of the navigation popup; class subclasses above are passed
        // on in index order.
        Collections.sort(memberProcessor.myMembers, PHP_NAMED_ELEMENT_COMPARATOR);
        final PsiElement identifier = element.getNameIdentifier();
        if (identifier != null) {
          markers.add(new LineMarkerInfo(identifier, identifier.getTextRange(), memberProcessor.icon, 11,
                                         new OverridenTooltipGenerator(memberProcessor.myMembers, element, project),
                                         new PhpGutterIconNavigationHandler(memberProcessor.myMembers, getChildTitle(element), getPinTitle(element), project),
                                         GutterIconRenderer.Alignment.LEFT));
        }
      }
    }
  }

  /**
   * Interfaces get the "select implementation" wording; every other element, including methods and
   * fields, gets the "select subclass" wording. getPinTitle below makes the same choice for the
   * pinned-popup title.
   */
  private static String getChildTitle(final PhpNamedElement element) {
    return element instanceof PhpClass && ((PhpClass) element).isInterface()
           ? PhpBundle.message("gutter.overriden.select.implementation.title", element.getName())
           : PhpBundle.message("gutter.overriden.select.subclass.title", element.getName());
  }

  private static String getPinTitle(final PhpNamedElement element) {
    return element instanceof PhpClass && ((PhpClass) element).isInterface()
           ? PhpBundle.message("gutter.pin.overriden.select.implementation.title", element.getName())
           : PhpBundle.message("gutter.pin.overriden.select.subclass.title", element.getName());
  }

  /**
   * Only methods and fields get an upward icon; classes get none from this method. Super members
   * are passed to the tooltip and popup in the order the hierarchy walk reports them.
   */
  private static void findParents(final PhpNamedElement element, final Collection<LineMarkerInfo> markers) {
    if (element instanceof Method || element instanceof Field) {
      final MyHierarchyMemberProcessor memberProcessor = new MyHierarchyMemberProcessor(true);
      PhpClassHierarchyUtils.processSuperMembers((PhpClassMember) element, memberProcessor);
      if (!memberProcessor.myMembers.isEmpty()) {
        final PsiElement identifier = element.getNameIdentifier();
        if (identifier != null) {
          Project project = identifier.getProject();
          markers.add(new LineMarkerInfo(identifier, identifier.getTextRange(), memberProcessor.icon, 11,
                                         new OverridesTooltipGenerator(memberProcessor.myMembers, project),
                                         new PhpGutterIconNavigationHandler(memberProcessor.myMembers, PhpBundle.message("gutter.overriding.select.title"),
                                                                            PhpBundle.message("gutter.pin.overriding.select.title", element.getName()), project),
                                         GutterIconRenderer.Alignment.LEFT));
        }
      }
    }
  }

  @Nullable
  @Override
  public LineMarkerInfo getLineMarkerInfo(@NotNull final PsiElement element) {
    // Function separators depend on the setting, while class and namespace separators are produced
    // regardless of it.
    if (myDaemonSettings.SHOW_METHOD_SEPARATORS && element instanceof Function) {
      final Function function = (Function) element;
      // Functions with an empty name and methods declared through a PhpDoc tag get no separator.
      if (!StringUtil.isEmpty(function.getName()) && !(function instanceof PhpDocMethod)) {
        return getLineMarker(((PhpNamedElement) element));
      }
      return null;
    }
    else if ((element instanceof PhpClass && !((PhpClass)element).isAnonymous()) || element instanceof PhpNamespace) {
      return getLineMarker((PhpNamedElement) element);
    }
    return null;
  }

  /**
   * Anchors the separator at the doc comment's first child when a doc comment exists, so the line
   * sits above the documentation rather than between it and the declaration.
   */
  private LineMarkerInfo getLineMarker(@NotNull PhpNamedElement namedElement) {
    final PhpDocComment comment = namedElement.getDocComment();
    PsiElement element = comment != null ? comment.getFirstChild() : namedElement.getFirstChild();
    // A modifier list is descended into so the anchor is its first token; an empty modifier list
    // has no children, so the `function` keyword is used instead.
    if (element instanceof PhpModifierList) {
      element = element.getFirstChild();
      if (element == null) {
        element = PhpPsiUtil.getChildOfType(namedElement, PhpTokenTypes.kwFUNCTION);
      }
    }
    else if (element instanceof FunctionReference) {
      element = element.getFirstChild();
    }
    // With no anchor, no marker is produced at all.
    if (element == null) return null;
    // The marker carries no icon, tooltip or navigation; it exists only to draw the separator
    // placed on top of the anchor's line.
    final LineMarkerInfo info = new LineMarkerInfo(element, element.getTextRange(), null, 11, null, null,
                                                   GutterIconRenderer.Alignment.RIGHT);
    final EditorColorsScheme scheme = myColorsManager.getGlobalScheme();
    info.separatorColor = scheme.getColor(CodeInsightColors.METHOD_SEPARATORS_COLOR);
    info.separatorPlacement = SeparatorPlacement.TOP;
    return info;
  }

  /**
   * Each named element is checked in both directions, so one method can receive both an
   * "overridden" and an "overrides" icon.
   */
  @Override
  public void collectSlowLineMarkers(@NotNull final List<PsiElement> elements, @NotNull final Collection<LineMarkerInfo> result) {
    for (PsiElement element : elements) {
      if (element instanceof PhpNamedElement) {
        findChildren(((PhpNamedElement) element), result);
        findParents(((PhpNamedElement) element), result);
      }
    }
  }

  /**
   * Builds the tooltip for a downward icon from smart pointers to the anchor element and its
   * targets; the argument of fun is ignored and the anchor is re-resolved instead.
   */
  private static class OverridenTooltipGenerator implements com.intellij.util.Function<PsiElement,String> {

    private final Collection<? extends SmartPsiElementPointer<? extends PhpNamedElement>> myElements;
    private final SmartPsiElementPointer<PsiElement> myElement;

    OverridenTooltipGenerator(final Collection<? extends PhpNamedElement> elements, final PsiElement element, final Project project) {
      final SmartPointerManager manager = SmartPointerManager.getInstance(project);
      myElements = StreamEx.of(elements).map(manager::createSmartPsiElementPointer).toList();
      myElement = manager.createSmartPsiElementPointer(element);
    }

    @Override
    public String fun(final PsiElement ignored) {
      final StringBuilder buffer = new StringBuilder();
      final PsiElement element = myElement.getElement();
      // The limit counts stored pointers, including stale ones: up to five entries are listed by
      // name, and six or more give a short "Has …" summary.
      if (myElements.size() < 6) {
        buffer.append("Is").append(SPACE);
        final Collection<PhpNamedElement> elements = new TreeSet<>(PHP_NAMED_ELEMENT_COMPARATOR);
        StreamEx.of(myElements).map(SmartPsiElementPointer::getElement).nonNull().forEach(elements::add);
        if (element instanceof PhpClass) {
          PhpClass superclass = (PhpClass) element;
          for (PhpNamedElement subclass : elements) {
            buffer.append(BREAK).append(SPACE).append(SPACE).append(SPACE).append(SPACE);
            // For each subclass (cast to PhpClass): an abstract parent with a concrete subclass
            // reads "implemented by", otherwise a non-trait reads "extended by", and a trait reads
            // "used by". For example, abstract Base with abstract X and concrete Y gives "extended
            // by 'X'" and "implemented by 'Y'".
            if (superclass.isAbstract() && !((PhpClass) subclass).isAbstract()) {
              buffer.append("implemented").append(SPACE).append("by");
            }
            else if (!superclass.isTrait()) {
              buffer.append("extended").append(SPACE).append("by");
            }
            else {
              buffer.append("used").append(SPACE).append("by");
            }
            buffer.append(SPACE).append("'").append(subclass.getName()).append("'");
          }
        }
        else if (element instanceof PhpClassMember) {
          // For members the wording is chosen from the anchor's containing class: if that class is
          // abstract every entry reads "implemented in class", otherwise "overridden in" the
          // subclass's kind. Entries with no containing class are skipped.
          PhpClass superclass = ((PhpClassMember) element).getContainingClass();
          if (superclass != null) {
            for (PhpNamedElement namedElement : elements) {
              PhpClass subclass = ((PhpClassMember) namedElement).getContainingClass();
              if (subclass != null) {
                buffer.append(BREAK).append(SPACE).append(SPACE).append(SPACE).append(SPACE);
                if (superclass.isAbstract()) {
                  buffer.append("implemented").append(SPACE).append("in").append(SPACE).append("class");
                }
                else {
                  buffer.append("overridden").append(SPACE).append("in").append(SPACE).append(subclass.isInterface() ? "interface" : "class");
                }
                buffer.append(SPACE).append("'").append(subclass.getName()).append("'");
              }
            }
          }
        }
      }
      else if (element instanceof PhpClass) {
        buffer.append("Has").append(SPACE);
        if (((PhpClass) element).isInterface()) {
          buffer.append("implementations");
        }
        else {
          buffer.append("subclasses");
        }
      }
      else if (element instanceof Method || element instanceof Field) {
        buffer.append("Has").append(SPACE);
        if (element instanceof Method && ((Method) element).isAbstract()) {
          buffer.append("implementations");
        }
        else {
          buffer.append("overrides");
        }
      }

      return buffer.toString();
    }
  }

  /**
   * Builds the tooltip for an upward icon, one line per super member that still resolves, such as
   * "Overrides method in class 'Base'" followed by a break.
   */
  private static class OverridesTooltipGenerator implements com.intellij.util.Function<PsiElement,String> {

    private final Collection<? extends SmartPsiElementPointer<? extends PhpNamedElement>> myElements;

    private OverridesTooltipGenerator(final Collection<? extends PhpNamedElement> elements, final Project project) {
      final SmartPointerManager manager = SmartPointerManager.getInstance(project);
      myElements = StreamEx.of(elements).map(manager::createSmartPsiElementPointer).toList();
    }

    @Override
    public String fun(final PsiElement identifier) {
      final StringBuilder buffer = new StringBuilder();
      for (SmartPsiElementPointer<? extends PhpNamedElement> pointer: myElements) {
        PhpNamedElement element = pointer.getElement();
        if (element != null) {
          // The verb depends on whether the super member is abstract, while "method" or "field" is
          // chosen from the parent of the hovered identifier, not from the super member.
          buffer.append(((PhpElementWithModifier)element).getModifier().isAbstract() ? "Implements" : "Overrides");
          final PsiElement parent = identifier.getParent();
          if (parent instanceof Method) {
            buffer.append("&nbsp;").append("method").append("&nbsp;").append("in").append("&nbsp;");
          } else {
            buffer.append("&nbsp;").append("field").append("&nbsp;").append("in").append("&nbsp;");
          }
          // The containing class is found by walking up from the super member; if none is found
          // the line ends in "class unknown place".
          final PhpNamedElement container = (PhpNamedElement)PhpPsiUtil.getParentByCondition(element, false, PhpClass.INSTANCEOF);
          buffer.append(container != null && ((PhpClass)container).isInterface() ? "interface" : "class").append("&nbsp;");
          if (container != null) {
            buffer.append("'").append(container.getName()).append("'");
          } else {
            buffer.append("unknown place");
          }
          buffer.append("<br>");
        }
      }
      return buffer.toString();
    }
  }

  /**
   * Acts as the callback for hierarchy walks, recording each accepted member in myMembers and
   * returning true, or returning false for a rejected one. The up flag selects the icon family for
   * upward or downward markers.
   */
  private static class MyHierarchyMemberProcessor implements PhpClassHierarchyUtils.HierarchyClassMemberProcessor {
    private Icon icon;
    private final ArrayList<PhpClassMember> myMembers = new ArrayList<>();
    private final boolean up;

    MyHierarchyMemberProcessor(final boolean up) {
      this.up = up;
    }

    @Override
    public boolean process(PhpClassMember member, final PhpClass subClass, final PhpClass baseClass) {
      // A field pair is rejected when the base class has a same-named own field of the same
      // constant kind and either side is private. It is also rejected whenever either class is an
      // interface; otherwise it always uses the plain overrides/overridden icons.
      if (member instanceof Field) {
        Boolean isConstant = ((Field)member).isConstant();
        final Field superField = baseClass.findOwnFieldByName(member.getName(), isConstant);
        if (superField != null && isAnyPrivate(member, superField)) {
          return false;
        }

        if (subClass.isInterface() || baseClass.isInterface()) {
          return false;
        }

        icon = up ? PhpIcons.OVERRIDES : PhpIcons.OVERRIDEN;
        myMembers.add(member);
        return true;
      }
      else if (member instanceof Method) {
        // A method is rejected when the base class has a same-named own method and either of the
        // two is private.
        final Method superMethod = baseClass.findOwnMethodByName(member.getName());
        if (superMethod != null && isAnyPrivate(member, superMethod)) {
          return false;
        }

        // b is true when both classes are interfaces or neither is; a mix gives the implement
        // icons. For example, a class method whose base is an interface method gives IMPLEMENTS
        // upward and IMPLEMENTED downward.
        final boolean b = baseClass.isInterface() == subClass.isInterface();
        icon = up ? (b ? PhpIcons.OVERRIDES : PhpIcons.IMPLEMENTS) : (b ? PhpIcons.OVERRIDEN : PhpIcons.IMPLEMENTED);
        myMembers.add(member);

        return true;
      }
      return false;
    }

    /**
     * Returns true when either the member or its counterpart in the base class is private.
     */
    private static boolean isAnyPrivate(final PhpClassMember member, final PhpClassMember superMember) {
      PhpModifier.Access superAccess = superMember.getModifier().getAccess();
      PhpModifier.Access childAccess = member.getModifier().getAccess();
      return childAccess.isPrivate() || superAccess.isPrivate();
    }
  }

  /** The members overriding or implementing the given one, sorted by FQN. */
  public static List<PhpClassMember> findChildrenMembers(@NotNull PhpClassMember member) {
    // Runs the same downward walk as findChildren but returns the list instead of a marker; each
    // call gets a fresh processor and so a fresh list.
    final MyHierarchyMemberProcessor memberProcessor = new MyHierarchyMemberProcessor(false);
    PhpClassHierarchyUtils.processOverridingMembers(member, PhpIndex.getInstance(member.getProject()), memberProcessor);
    memberProcessor.myMembers.sort(PHP_NAMED_ELEMENT_COMPARATOR);
    return memberProcessor.myMembers;
  }

  /** Navigates from a class to its subclasses (from a trait: to the classes using it), found at click time. */
  public static class PhpClassGutterIconNavigationHandler implements GutterIconNavigationHandler<PsiElement> {
    private final PhpClass myClass;

    public PhpClassGutterIconNavigationHandler(@NotNull PhpClass phpClass) {
      myClass = phpClass;
    }

    @Override
    public void navigate(final MouseEvent e, final PsiElement element) {
      // Subclasses or trait users are looked up on every click, so the popup reflects the index at
      // that moment rather than when the marker was built.
      final Project project = myClass.getProject();
      final PhpIndex phpIndex = PhpIndex.getInstance(project);
      final Collection<PhpClass> subclasses =
        myClass.isTrait() ? phpIndex.getTraitUsages(myClass) : phpIndex.getAllSubclasses(myClass.getFQN());
      new PhpGutterIconNavigationHandler(subclasses, getChildTitle(myClass), getPinTitle(myClass), project).navigate(e, element);
    }
  }

  /** Navigates from a member to the members its finder gives, found at click time. */
  public static class PhpMemberGutterIconNavigationHandler implements GutterIconNavigationHandler<PsiElement> {
    private final PhpClassMember myMember;
    private final java.util.function.Function<? super PhpClassMember, ? extends Collection<? extends PhpNamedElement>> myFinder;

    public PhpMemberGutterIconNavigationHandler(@NotNull PhpClassMember member,
                                                @NotNull java.util.function.Function<? super PhpClassMember, ? extends Collection<? extends PhpNamedElement>> finder) {
      myMember = member;
      myFinder = finder;
    }

    @Override
    public void navigate(final MouseEvent e, final PsiElement element) {
      // The finder is applied to the member on every click; the titles come from getChildTitle and
      // getPinTitle, which for a member are always the subclass wording.
      new PhpGutterIconNavigationHandler(myFinder.apply(myMember), getChildTitle(myMember), getPinTitle(myMember), myMember.getProject())
        .navigate(e, element);
    }
  }

  /**
   * Keeps a fixed list of targets as smart pointers and, on click, shows them in a chooser that
   * uses the PHP named-element renderer; the clicked element passed to navigate is not used.
   */
  public static class PhpGutterIconNavigationHandler implements GutterIconNavigationHandler<PsiElement> {
    private final Collection<? extends SmartPsiElementPointer<? extends PhpNamedElement>> myList;
    private final String myTitle;
    private final String myPinTitle;

    PhpGutterIconNavigationHandler(final Collection<? extends PhpNamedElement> list,
                                   final String title, final String pinTitle, final Project project) {
      final SmartPointerManager manager = SmartPointerManager.getInstance(project);
      myList = StreamEx.of(list).map(manager::createSmartPsiElementPointer).toList();
      myTitle = title;
      myPinTitle = pinTitle;
    }

    @Override
    public void navigate(final MouseEvent e, final PsiElement ignored) {
      // Pointers that no longer resolve are dropped; every resolved target must be a
      // NavigatablePsiElement, since storing anything else in this array type throws
      // ArrayStoreException.
      final NavigatablePsiElement[] na = StreamEx.of(myList)
        .map(SmartPsiElementPointer::getElement).nonNull().toArray(new NavigatablePsiElement[0]);
      final PsiElementListCellRenderer renderer = new PhpGotoTargetRendererProvider.PhpNamedElementPsiElementListCellRenderer();
      PsiElementListNavigator.openTargets(e, na, myTitle, myPinTitle, renderer);
    }
  }

}
