// Stand-in for the IDE platform's BaseElementAtCaretIntentionAction: an intention judged on the element at the caret.
package com.intellij.codeInsight.intention;

public abstract class BaseElementAtCaretIntentionAction extends PsiElementBaseIntentionAction {
}
