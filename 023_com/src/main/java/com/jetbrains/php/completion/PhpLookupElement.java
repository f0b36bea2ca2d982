/*
 * Completion item for a PHP named element, built either from a name plus the stub index key it
 * came from, or from a PSI element held through a smart pointer. A name-built item looks its
 * element up lazily in the matching index on first use, and a hit replaces its name and icon with
 * the element's own. Rendering reads the resolved element to fill the item text, a tail of
 * parameters, values or namespace, and a type text, caching the global PHP type. Equality uses the
 * FQN plus the index key, which getId derives from the element's kind when none was given.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import java.util.Collection;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLookupElement extends LookupElement {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.completion");

  /**
   * Names that getNamedElement never searches for in any index and never logs as missing.
   */
  private static final Set<String> KEYWORDS_TO_IGNORE = ContainerUtil.newHashSet("this", "parent", "self", "static");

  @Nullable
  public InsertHandler handler;
  @NotNull
  public String lookupString = "";
  /**
   * Chooses which index getNamedElement searches; null for items built from an element, in which
   * case getId fills it in from the element's kind on first call.
   */
  private ID myId;
  /**
   * Identity for equals and hashCode: the given name for name-built items, the FQN for classes,
   * namespaces, non-method functions and constants, and the short name otherwise.
   */
  protected final String myFQN;
  @NotNull
  private final Project myProject;
  /**
   * typeText and tailText are assigned by renderElement and kept between renders, so a branch that
   * does not assign one leaves its earlier value.
   */
  @NotNull
  public String typeText = "";
  @NotNull
  public String tailText = "";
  public boolean bold;
  public Icon icon;

  /**
   * Set by the element constructor, or by getNamedElement after its first successful index lookup;
   * once set, no further index searches happen.
   */
  @Nullable
  private SmartPsiElementPointer<PhpNamedElement> myNamedElementPointer;
  PhpType myPhpType;

  /**
   * Key never searched by getNamedElement; getId gives it to parameters and use statements so
   * equals tells them apart from variables.
   */
  private static final ID PARAM_FAKE_KEY = ID.create("PARAM_FAKE_KEY");

  /**
   * Name-based item with a known icon and type; the element itself is not looked up until
   * something asks for it.
   */
  public PhpLookupElement(@NotNull String name, @NotNull StubIndexKey indexKey, @NotNull Icon ico, PhpType phpType, @NotNull Project project, InsertHandler handler) {
    bold = false;
    lookupString = name;
    myFQN = name;
    icon = ico;
    myId = indexKey;
    myPhpType = phpType;
    myProject = project;
    this.handler = handler;
  }

  /**
   * Leaves icon and type unset: the icon comes only from a later successful lookup, and the type
   * from the first real render or getPhpType call.
   */
  public PhpLookupElement(@NotNull String name, @NotNull StubIndexKey indexKey, @NotNull Project project, InsertHandler handler) {
    bold = false;
    lookupString = name;
    myFQN = name;
    myId = indexKey;
    myProject = project;
    this.handler = handler;
  }

  public PhpLookupElement(@NotNull PhpNamedElement namedElement) {
    myProject = namedElement.getProject();
    myNamedElementPointer = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(namedElement);

    // Must run before myFQN is chosen, because the fallback branch copies lookupString, which
    // updatePresentation sets to the element's name.
    updatePresentation();

    if (namedElement instanceof PhpClass || namedElement instanceof PhpNamespace ||
        (namedElement instanceof Function && !(namedElement instanceof Method)) ||
        namedElement instanceof Constant) {
      myFQN = namedElement.getFQN();
    }
    else {
      myFQN = lookupString;
    }
  }

  /**
   * Copies icon and name from the resolved element; callers must ensure it resolves, and an
   * invalid element is rethrown with its description.
   */
  private void updatePresentation() {
    PhpNamedElement myNamedElement = getNamedElement();
    assert myNamedElement != null;
    try {
      icon = myNamedElement.getIcon();
      lookupString = myNamedElement.getName();
    } catch (PsiInvalidElementAccessException e) {
      throw new RuntimeException("myNamedElement = " + myNamedElement + " '" + myNamedElement.getName(), e);
    }
  }

  @Override
  @NotNull
  public Object getObject() {
    final PhpNamedElement myNamedElement = getNamedElement();
    // Returns an empty string when the element cannot be resolved, so the non-null contract holds.
    Object o = myNamedElement == null ? "" : myNamedElement;
    return o;
  }

  @Override
  @NotNull
  public String getLookupString() {
    return lookupString;
  }

  public void handleInsert(InsertionContext context) {
    if (handler != null) {
      final TemplateManager manager = TemplateManager.getInstance(myProject);
      final Template template = manager.getActiveTemplate(context.getEditor());
      // Inside an active template whose key is params, the completion character is not inserted;
      // with no handler nothing happens at all.
      if (template != null && "params".equals(template.getKey()))
        context.setAddCompletionChar(false);
      handler.handleInsert(context, this);
    }
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
    final PhpNamedElement myNamedElement = getNamedElement();
    if (myNamedElement != null) {
      // The global type is computed and cached only on real renders; other renders use whatever
      // type is already cached.
      if (myPhpType == null && presentation.isReal()) {
        myPhpType = myNamedElement.getType().global(myProject);
      }
      if (presentation.isReal()) presentation.setStrikeout(myNamedElement.isDeprecated());
      // Classes show their bracketed namespace as tail and never a type text, since the check near
      // the end skips classes.
      if (myNamedElement instanceof PhpClass) {
        typeText = "";
        tailText = getNamespaceName(myFQN, myNamedElement);
        presentation.setItemText(myNamedElement.getName());
      }
      else {
        typeText = (myPhpType != null) ? myPhpType.toStringRelativized("\\") : "";
        if (myNamedElement instanceof Function) {
          StringBuilder builder = new StringBuilder();
          PhpPresentationUtil.formatParameters(builder, ((Function)myNamedElement).getParameters());
          // Methods get only their parameter list; other functions also get the bracketed
          // namespace.
          if (!(myNamedElement instanceof Method))
            builder.append(getNamespaceName(myFQN, myNamedElement));
          tailText = builder.toString();
        }
        else if (myNamedElement instanceof Constant) {
          final StringBuilder builder = new StringBuilder();
          final String value = ((Constant)myNamedElement).getValuePresentation();

          if (value != null) {
            builder.append(" = ").append(value);
          }

          builder.append(getNamespaceName(myFQN, myNamedElement));
          tailText = builder.toString();
        }
        else if (myNamedElement instanceof Field) {
          final String value = ((Field)myNamedElement).getDefaultValuePresentation();
          if (value != null) {
            tailText = " = " + value;
          }
        }
      }
    }

    // Covers items whose element does not resolve, using the type passed to the constructor when
    // no branch set a type text.
    if (typeText.isEmpty() && myPhpType != null) {
      typeText = myPhpType.toStringRelativized("\\");
    }

    if (!tailText.isEmpty()) {
      presentation.setTailText(tailText, true);
    }

    if (bold) {
      presentation.setItemTextBold(true);
    }

    if (!StringUtil.isEmpty(typeText) && !(myNamedElement instanceof PhpClass)) {
      presentation.setTypeText(typeText);
    }

    presentation.setIcon(icon);
  }

  /**
   * Uses the FQN's parent namespace when an FQN exists, else asks the element; the first and last
   * characters are cut, so a value like \A\B\ yields " [A\B]" and a value of two characters or
   * fewer yields an empty string.
   */
  private static String getNamespaceName(@Nullable String fqn, @NotNull PhpNamedElement namedElement) {
    String namespaceName = (fqn != null) ? PhpLangUtil.getParentNamespaceFQN(fqn) : namedElement.getNamespaceName();
    return (namespaceName.length() > 2) ? " [" + namespaceName.substring(1, namespaceName.length() - 1) + "]" : "";
  }

  /**
   * Without a pointer, searches only the index named by myId for lookupString and takes whichever
   * match the index returns first; a hit is pinned with a smart pointer and refreshes the
   * presentation. With a pointer, returns whatever it currently points at, which can be null.
   */
  @Nullable
  public PhpNamedElement getNamedElement() {
    PhpNamedElement myNamedElement = null;
    if (myNamedElementPointer == null) {
      final PhpIndex index = PhpIndex.getInstance(myProject);

      if (!KEYWORDS_TO_IGNORE.contains(lookupString)) {
        if (myId == PhpFunctionIndex.KEY) {
          final Collection<Function> items = index.getFunctionsByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }

        if (myId == PhpClassIndex.KEY) {
          final Collection<PhpClass> items = index.getClassesByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }

        if (myId == PhpConstantIndex.KEY) {
          final Collection<Constant> items = index.getConstantsByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }

        if (myId == PhpVariableIndex.KEY) {
          String name = lookupString;
          final Collection<Variable> items = index.getVariablesByName(name);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }

        if (myId == PhpNamespaceIndex.KEY) {
          final Collection<PhpNamespace> items = index.getNamespacesByName(lookupString);
          if (items.size() > 0) {
            myNamedElement = items.iterator().next();
          }
        }
      }

      // The warning is logged only in internal mode, and a missing key defaults to the variable
      // index so later getId calls return it directly.
      if (myNamedElement == null) {
        if (!KEYWORDS_TO_IGNORE.contains(lookupString) && ApplicationManagerEx.getApplicationEx().isInternal()) {
          LOG.warn("target element not found for lookupString = " + lookupString + " index=" + myId);
        }
        if (myId == null) {
          myId = PhpVariableIndex.KEY;
        }
      }
      else {
        myNamedElementPointer = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(myNamedElement);
        // Overwrites lookupString and icon with the found element's name and icon.
        updatePresentation();
      }
    }
    else {
      myNamedElement = myNamedElementPointer.getElement();
    }
    return myNamedElement;
  }


  /**
   * Computed once from the resolved element and cached; stays null, and is retried on the next
   * call, while the element cannot be resolved.
   */
  @Nullable
  public PhpType getPhpType() {
    if (myPhpType == null) {
      final PhpNamedElement namedElement = getNamedElement();
      if (namedElement != null) {
        myPhpType = namedElement.getType().global(myProject);
      }
    }
    return myPhpType;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpLookupElement)) return false;

    PhpLookupElement that = (PhpLookupElement)o;

    // Index keys are compared by reference; getId may resolve the element to fill in a missing
    // key.
    return myFQN.equals(that.myFQN) && getId() == that.getId();
  }

  @Override
  public int hashCode() {
    // Combines the same two parts as equals, so equal items hash alike.
    return myFQN.hashCode() * 31 + getId().hashCode();
  }

  /**
   * Returns the given key, or derives one from the element's kind and caches it; checks run in
   * order, so a method that is also a Function gets the function key, and the assertions require
   * the element to resolve to one of the listed kinds.
   */
  ID getId() {
    if (myId != null) {
      return myId;
    }
    final PhpNamedElement myNamedElement = getNamedElement();
    if (myNamedElement instanceof Function) {
      myId = PhpFunctionIndex.KEY;
    }
    else if (myNamedElement instanceof Variable || myNamedElement instanceof PhpDocVariable) {
      myId = PhpVariableIndex.KEY;
    }
    else if (myNamedElement instanceof Field) {
      myId = PhpFieldIndex.KEY;
    }
    else if (myNamedElement instanceof Constant) {
      myId = PhpConstantIndex.KEY;
    }
    else if (myNamedElement instanceof PhpClass) {
      myId = PhpClassIndex.KEY;
    }
    else if (myNamedElement instanceof Parameter) {
      myId = PARAM_FAKE_KEY; // fake id to distinguish parameters from variables
    }
    else if (myNamedElement instanceof PhpUse) {
      myId = PARAM_FAKE_KEY;
    }
    else if (myNamedElement instanceof PhpNamespace) {
      myId = PhpNamespaceIndex.KEY;
    }

    assert myNamedElement != null;
    assert myId != null: myNamedElement.getClass().getName();
    return myId;
  }
}
