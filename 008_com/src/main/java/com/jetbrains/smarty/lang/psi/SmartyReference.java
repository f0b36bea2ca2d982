/*
 * Resolves and completes Smarty variable references in the editor, with the element acting as its
 * own reference. Resolution first walks up the tree to enclosing for/foreach tags and matches
 * their loop variables against the whole text. Failing that, a first child reading "smarty.config"
 * makes the last child's text be looked up among the file's config variables. Completion reuses
 * the same parent walk and adds loop-property names, config variable names or "smarty".
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.SmartyFile;
import com.jetbrains.smarty.lang.lexer.SmartyCustomDelimiterLexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyReference extends ASTWrapperPsiElement implements PsiPolyVariantReference {

  public SmartyReference(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * Loop variables take priority: config variables are only searched when no enclosing for/foreach
   * loop variable has a name equal to the full text.
   */
  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    Collection<PsiNameIdentifierOwner> possibleDefinition = getPossibleDefinition(getText());
    if(!possibleDefinition.isEmpty()) {
      return ContainerUtil.map2Array(possibleDefinition, ResolveResult.class,
        new Function<PsiNameIdentifierOwner, ResolveResult>() {
          @Override
          public ResolveResult fun(PsiNameIdentifierOwner psiNameIdentifierOwner) {
            return new PsiElementResolveResult(psiNameIdentifierOwner);
          }
        });
    }
    PsiElement firstChild = getFirstChild();
    // The text is matched exactly, so only a first child reading "smarty.config" takes this
    // branch; in "smarty.config.title" the last child's text, "title", is the name compared
    // against each config variable.
    if (firstChild instanceof SmartyReference && "smarty.config".equals(firstChild.getText())) {
      PsiFile containingFile = getContainingFile();
      final PsiElement lastChild = getLastChild();
      if (containingFile instanceof SmartyFile && lastChild != null) {
        final String configVariableName = lastChild.getText();
        final Collection<ResolveResult> result = new LinkedList<ResolveResult>();
        ((SmartyFile)containingFile).visitAllConfigVariables(new Function<SmartyConfigVariable, Boolean>() {
          @Override
          public Boolean fun(SmartyConfigVariable smartyConfigVariable) {
            if (configVariableName.equals(smartyConfigVariable.getName())) {
              result.add(new PsiElementResolveResult(smartyConfigVariable));
            }
            return true;
          }
        });
        // When no config variable matches, this falls through to the empty array instead of
        // returning an empty list, so callers get the shared constant.
        if (!result.isEmpty()) {
          return result.toArray(new ResolveResult[result.size()]);
        }
      }
    }
    return ResolveResult.EMPTY_ARRAY;
  }

  @NotNull
  private Collection<PsiNameIdentifierOwner> getPossibleDefinition(@Nullable String name) {
    Collection<PsiNameIdentifierOwner> definitionOwners = new ArrayList<PsiNameIdentifierOwner>();
    PsiElement parent = getParent();
    while(!(parent instanceof PsiFile)) {
      if(parent instanceof SmartyTag) {
        String tagName = ((SmartyTag)parent).getName();
        if("for".equals(tagName) || "foreach".equals(tagName)) {
          final SmartyLoopVariable childOfType = PsiTreeUtil.findChildOfType(parent, SmartyLoopVariable.class);
          if(childOfType != null && (name == null || name.equals(childOfType.getName()))) {
            definitionOwners.add(childOfType);
          }
        }
      }
      parent = parent.getParent();
    }
    return definitionOwners;
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public TextRange getRangeInElement() {
    return new TextRange(0, getElement().getTextLength());
  }

  /**
   * Returns a target only when resolution is unambiguous: zero or several results both give null.
   */
  @Override
  public PsiElement resolve() {
    ResolveResult[] resolveResults = multiResolve(false);
    if(resolveResults.length == 1) return resolveResults[0].getElement();
    return null;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    final String name = getElement().getText();
    return name != null ? name : "";
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    if(element instanceof SmartyLoopVariable && getText().equals(((SmartyLoopVariable)element).getName())) {
      return true;
    }
    return false;
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    final Collection<Object> result = new ArrayList<Object>();
    SmartyReference childByClass = (SmartyReference)findChildByClass(SmartyReference.class);
    if(childByClass != null) {
      PsiElement resolve = childByClass.resolve();
      if(resolve instanceof SmartyLoopVariable) {
        final String resolveName = ((SmartyLoopVariable)resolve).getName();
        SmartyTag variableTag = (SmartyTag)PsiTreeUtil.getParentOfType(resolve, SmartyTag.class);
        // A resolved loop variable outside any SmartyTag gets no variants at all, skipping even
        // the loop variable names added below.
        if(variableTag == null) return ArrayUtil.EMPTY_OBJECT_ARRAY;
        String name = variableTag.getName();
        String[] properties = null;
        if("for".equals(name)) {
          properties = SmartyCustomDelimiterLexer.FOR_PROPERTIES();
        }
        else if("foreach".equals(name)) {
          properties = SmartyCustomDelimiterLexer.FOR_EACH_PROPERTIES();
        }
        if(properties != null) {
          result.addAll(ContainerUtil.map2List(properties, new Function<String, Object>() {
            @Override
            public Object fun(String s) {
              return resolveName + "@" + s;
            }
          }));
        }
      }
      else
      if ("smarty.config".equals(childByClass.getText())) {
        PsiFile containingFile = getContainingFile();
        if (containingFile instanceof SmartyFile) {
          ((SmartyFile)containingFile).visitAllConfigVariables(new Function<SmartyConfigVariable, Boolean>() {
            @Override
            public Boolean fun(SmartyConfigVariable smartyConfigVariable) {
              result.add(LookupElementBuilder.create("smarty.config." + smartyConfigVariable.getName()));
              return true;
            }
          });
        }
      }
    }
    else if(getChildren().length == 0) {
      result.add(LookupElementBuilder.create("smarty"));
    }
    Collection<PsiNameIdentifierOwner> possibleDefinition = getPossibleDefinition(null);
    result.addAll(ContainerUtil.map2List(possibleDefinition, new Function<PsiNameIdentifierOwner, Object>() {
        @Override
        public Object fun(PsiNameIdentifierOwner s) {
          String name = s.getName();
          // A loop variable without a name still yields an entry, built from the empty string.
          return LookupElementBuilder.create(name == null ? "" : name);
        }
      }));
    return result.toArray();
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  public String toString() {
    return getNode().getElementType().toString();
  }
}
