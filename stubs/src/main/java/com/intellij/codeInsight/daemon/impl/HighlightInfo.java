// Stand-in for the IDE platform's HighlightInfo: one highlighted range of a file with its severity, colours and fixes.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class HighlightInfo {
  public final HighlightInfoType type;
  public final int startOffset;
  public final int endOffset;
  private final HighlightSeverity mySeverity;
  private final String myDescription;
  private final String myToolTip;
  private final TextAttributesKey myForcedTextAttributesKey;
  private final TextAttributes myForcedTextAttributes;
  private final boolean myNeedsUpdateOnTyping;
  private final List<IntentionAction> myFixes;

  private HighlightInfo(Builder builder) {
    type = builder.myType;
    startOffset = builder.myStart;
    endOffset = builder.myEnd;
    // With no severity set, the type is asked with a null element; the platform passes the element
    // given to range(PsiElement), so a type whose severity depends on it may differ.
    mySeverity = builder.mySeverity != null ? builder.mySeverity : builder.myType.getSeverity(null);
    myDescription = builder.myDescription;
    myToolTip = builder.myToolTip;
    myForcedTextAttributesKey = builder.myAttributesKey;
    myForcedTextAttributes = builder.myAttributes;
    myNeedsUpdateOnTyping = builder.myNeedsUpdateOnTyping;
    myFixes = List.copyOf(builder.myFixes);
  }

  public static Builder newHighlightInfo(HighlightInfoType type) {
    return new Builder(type);
  }

  public HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public String getDescription() {
    return myDescription;
  }

  public String getToolTip() {
    return myToolTip;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  public TextAttributesKey getForcedTextAttributesKey() {
    return myForcedTextAttributesKey;
  }

  public TextAttributes getForcedTextAttributes() {
    return myForcedTextAttributes;
  }

  public boolean needUpdateOnTyping() {
    return myNeedsUpdateOnTyping;
  }

  public List<IntentionAction> getFixes() {
    return myFixes;
  }

  public static final class Builder {
    private final HighlightInfoType myType;
    private int myStart = -1;
    private int myEnd = -1;
    private HighlightSeverity mySeverity;
    private String myDescription;
    private String myToolTip;
    private TextAttributesKey myAttributesKey;
    private TextAttributes myAttributes;
    private boolean myNeedsUpdateOnTyping = true;
    private final List<IntentionAction> myFixes = new ArrayList<>();

    private Builder(HighlightInfoType type) {
      myType = type;
    }

    public Builder range(int start, int end) {
      myStart = start;
      myEnd = end;
      return this;
    }

    public Builder range(TextRange range) {
      return range(range.getStartOffset(), range.getEndOffset());
    }

    public Builder range(ASTNode node) {
      return range(node.getTextRange());
    }

    public Builder range(PsiElement element) {
      return range(element.getTextRange());
    }

    public Builder severity(HighlightSeverity severity) {
      mySeverity = severity;
      return this;
    }

    public Builder description(String description) {
      myDescription = description;
      return this;
    }

    public Builder descriptionAndTooltip(String description) {
      myDescription = description;
      myToolTip = description;
      return this;
    }

    public Builder textAttributes(TextAttributesKey attributesKey) {
      myAttributesKey = attributesKey;
      return this;
    }

    public Builder textAttributes(TextAttributes attributes) {
      myAttributes = attributes;
      return this;
    }

    public Builder needsUpdateOnTyping(boolean update) {
      myNeedsUpdateOnTyping = update;
      return this;
    }

    /**
     * Only the action is kept; the platform also stores the options, display name, fix range and
     * key with it, which this stub drops.
     */
    public Builder registerFix(IntentionAction action, List<?> options, String displayName, TextRange fixRange,
                               HighlightDisplayKey key) {
      myFixes.add(action);
      return this;
    }

    /** The info, or null where no range was given. */
    public HighlightInfo create() {
      // The platform's create also gives null when a highlight filter rejects the info; this stub
      // runs no filters.
      return myStart < 0 ? null : new HighlightInfo(this);
    }

    public HighlightInfo createUnconditionally() {
      if (myStart < 0) throw new IllegalStateException("no range given");
      return new HighlightInfo(this);
    }
  }
}
