// Stand-in for the IDE platform's CommenterDataHolder: the state a self-managing commenter keeps during one comment action.
package com.intellij.codeInsight.generation;

import com.intellij.openapi.util.UserDataHolderBase;

public class CommenterDataHolder extends UserDataHolderBase {
}
