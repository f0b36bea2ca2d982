/*
 * Completion item for a PHP class. It shows the class name and icon, optionally shows the
 * namespace in grey as tail text, and passes insertion to an optional handler. The lookup string,
 * its singleton set and the tail text are computed on first use and then kept in nullable fields.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassLookupElement extends LookupElement {
  @NotNull private final PhpClass myClass;
  private final boolean myShowNamespace;
  @Nullable private final InsertHandler<LookupElement> myInsertHandler;

  /**
   * These are lazy caches, and null means not computed yet. They are filled from myClass and
   * myShowNamespace, which never change, so each cached value stays valid for the element's
   * lifetime.
   */
  @Nullable private String myLookupString;
  @Nullable private Set<String> myAllLookupStrings;
  @Nullable private String myTailText;

  public PhpClassLookupElement(@NotNull PhpClass phpClass, boolean showNamespace, @Nullable InsertHandler<LookupElement> insertHandler) {
    myClass = phpClass;
    myShowNamespace = showNamespace;
    myInsertHandler = insertHandler;
  }

  @NotNull
  @Override
  public String getLookupString() {
    if (myLookupString == null) {
      // The class name is read once, so later changes to it are not picked up by this element.
      myLookupString = myClass.getName();
    }
    return myLookupString;
  }

  @NotNull
  @Override
  public Set<String> getAllLookupStrings() {
    if (myAllLookupStrings == null) {
      // The set always holds exactly the one lookup string, so the class can be matched only by
      // its short name.
      myAllLookupStrings = Collections.singleton(getLookupString());
    }
    return myAllLookupStrings;
  }

  @NotNull
  @Override
  public PhpClass getObject() {
    return myClass;
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());

    String tailText = getTailText();
    // An empty tail means there is no namespace to show, so no tail text is set.
    if (!StringUtil.isEmpty(tailText)) {
      presentation.setTailText(tailText, JBColor.GRAY);
    }
    presentation.setIcon(myClass.getIcon());
  }

  @NotNull
  private String getTailText() {
    if (myTailText == null) {
      // With showNamespace set, a namespace that toName gives as Foo becomes the tail " (Foo)". A
      // class without a namespace, or showNamespace false, caches the empty string, which is
      // non-null and so also prevents recomputation.
      if (myShowNamespace) {
        final String namespaceName = PhpLangUtil.toName(myClass.getNamespaceName());
        if (!StringUtil.isEmpty(namespaceName)) {
          myTailText = " (" + namespaceName + ")";
        }
        else {
          myTailText = "";
        }
      }
      else {
        myTailText = "";
      }
    }

    return myTailText;
  }

  @Override
  public void handleInsert(InsertionContext context) {
    // Without a handler, the element adds no insertion behaviour of its own.
    if (myInsertHandler != null) {
      myInsertHandler.handleInsert(context, this);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpClassLookupElement element = (PhpClassLookupElement) o;

    // The derived strings take part in equality through their getters, so results do not depend
    // on which caches have been filled.
    if (myShowNamespace != element.myShowNamespace) return false;
    if (!getAllLookupStrings().equals(element.getAllLookupStrings()))
      return false;
    if (!myClass.equals(element.myClass)) return false;
    if (myInsertHandler != null ? !myInsertHandler.equals(element.myInsertHandler) : element.myInsertHandler != null) return false;
    if (!getLookupString().equals(element.getLookupString())) return false;
    if (!getTailText().equals(element.getTailText())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals compares using the usual 31-multiplier chain, so equal
    // elements hash alike.
    int result = myClass.hashCode();
    result = 31 * result + (myShowNamespace ? 1 : 0);
    result = 31 * result + (myInsertHandler != null ? myInsertHandler.hashCode() : 0);
    result = 31 * result + getLookupString().hashCode();
    result = 31 * result + getAllLookupStrings().hashCode();
    result = 31 * result + getTailText().hashCode();
    return result;
  }
}
