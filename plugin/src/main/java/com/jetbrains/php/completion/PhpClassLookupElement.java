/*
 * A completion item for one PHP class: the class name is what gets typed and matched, the
 * namespace can be shown as gray tail text, and insertion is handed to an optional handler. Lookup
 * strings and tail text are computed on first use and cached in fields, which equals and hashCode
 * also read, so both fill the caches.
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
  @NotNull
  private final PhpClass myClass;
  private final boolean myShowNamespace;
  @Nullable private final InsertHandler<LookupElement> myInsertHandler;

  /**
   * Caches, null until first requested and never reset, so later changes to the class are not
   * reflected.
   */
  @Nullable private String myLookupString;
  @Nullable private Set<String> myAllLookupStrings;
  @Nullable private String myTailText;

  public PhpClassLookupElement(@NotNull PhpClass phpClass, boolean showNamespace, @Nullable InsertHandler<LookupElement> insertHandler) {
    myClass = phpClass;
    myShowNamespace = showNamespace;
    myInsertHandler = insertHandler;
  }

  @Override
  @NotNull
  public String getLookupString() {
    if (myLookupString == null) {
      myLookupString = myClass.getName();
    }
    return myLookupString;
  }

  @NotNull
  @Override
  public Set<String> getAllLookupStrings() {
    if (myAllLookupStrings == null) {
      // Only the class name matches; the namespace is never part of the lookup strings.
      myAllLookupStrings = Collections.singleton(getLookupString());
    }
    return myAllLookupStrings;
  }

  @NotNull
  @Override
  public PhpClass getObject() {
    return myClass;
  }

  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
    String tail = getTailText();
    // An empty tail, as when showNamespace is false or the class has no namespace, adds no tail
    // text.
    if (!StringUtil.isEmpty(tail)) {
      presentation.setTailText(tail, JBColor.GRAY);
    }
    presentation.setIcon(myClass.getIcon());
  }

  @NotNull
  private String getTailText() {
    if (myTailText == null) {
      if (myShowNamespace) {
        String namespaceName = PhpLangUtil.toName(myClass.getNamespaceName());
        if (!StringUtil.isEmpty(namespaceName)) {
          // For example, if toName gives Foo\Bar, the item reads as Name (Foo\Bar) with the part
          // in parentheses in gray.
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

  public void handleInsert(InsertionContext context) {
    // With no handler, nothing further happens after the lookup string is inserted.
    if (myInsertHandler != null) {
      myInsertHandler.handleInsert(context, this);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpClassLookupElement element = (PhpClassLookupElement)o;

    if (myShowNamespace != element.myShowNamespace) return false;
    // Comparing computed strings fills both elements' caches as a side effect.
    if (!getAllLookupStrings().equals(element.getAllLookupStrings())) {
      return false;
    }
    if (!myClass.equals(element.myClass)) return false;
    if (myInsertHandler != null ? !myInsertHandler.equals(element.myInsertHandler) : element.myInsertHandler != null) return false;
    if (!getLookupString().equals(element.getLookupString())) return false;
    if (!getTailText().equals(element.getTailText())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Mixes the same values equals compares, with the usual multiplier 31, so equal elements get
    // equal hashes.
    int result = myClass.hashCode();
    result = 31 * result + (myShowNamespace ? 1 : 0);
    result = 31 * result + (myInsertHandler != null ? myInsertHandler.hashCode() : 0);
    result = 31 * result + getLookupString().hashCode();
    result = 31 * result + getAllLookupStrings().hashCode();
    result = 31 * result + getTailText().hashCode();
    return result;
  }
}
