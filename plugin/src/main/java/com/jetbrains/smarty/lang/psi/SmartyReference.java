/*
 * Reference element for a Smarty variable name that resolves itself. Its targets are loop
 * variables declared by enclosing for/foreach tags or, for config access, config variables
 * collected from the containing Smarty file. multiResolve drives resolution with candidates from
 * getPossibleDefinition, and resolve narrows the result to a single target. getVariants reuses
 * both sources to build completion items. The element is its own reference over its whole text,
 * and renaming or rebinding is refused.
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

  public SmartyReference(@NotNull final ASTNode node) {
    super(node);
  }

  @NotNull
  public ResolveResult[] multiResolve(final boolean incompleteCode) {
    // Loop variables are tried first and matched against the whole text; config variables are
    // consulted only when no loop variable matches.
    Collection<PsiNameIdentifierOwner> possibleDefinition = getPossibleDefinition(getText());
    if (!possibleDefinition.isEmpty()) {
      final ResolveResult[] results = ContainerUtil.map2Array(possibleDefinition, ResolveResult.class, new Function<PsiNameIdentifierOwner, ResolveResult>() {
        public ResolveResult fun(PsiNameIdentifierOwner psiNameIdentifierOwner) {
          return new PsiElementResolveResult(psiNameIdentifierOwner);
        }
      });
      return results;
    }
    else {
      // "smarty.config.<name>" resolves to the config variables of the file
      PsiElement firstChild = getFirstChild();
      // The first child must itself be a reference whose text is exactly smarty.config, and the
      // last child's text is then the wanted name: a last child title matches every config
      // variable named title.
      if (firstChild instanceof SmartyReference && "smarty.config".equals(firstChild.getText())) {
        PsiFile containingFile = getContainingFile();
        final PsiElement lastChild = getLastChild();
        if (containingFile instanceof SmartyFile && lastChild != null) {
          final String configVariableName = lastChild.getText();
          final Collection<ResolveResult> result = new LinkedList<ResolveResult>();
          ((SmartyFile)containingFile).visitAllConfigVariables(new Function<SmartyConfigVariable, Boolean>() {
            public Boolean fun(SmartyConfigVariable smartyConfigVariable) {
              if (configVariableName.equals(smartyConfigVariable.getName())) {
                result.add(new PsiElementResolveResult(smartyConfigVariable));
              }
              // Returning true keeps the visit going, so every config variable with the same name
              // is collected, not just the first.
              return true;
            }
          });

          if (!result.isEmpty()) {
            return result.toArray(new ResolveResult[result.size()]);
          }
        }
      }
      // An empty candidate list and a config lookup that finds nothing both end here with no
      // results.
      return ResolveResult.EMPTY_ARRAY;
    }
  }


  @NotNull
  private Collection<PsiNameIdentifierOwner> getPossibleDefinition(@Nullable final String name) {
    PsiElement parent = getParent();

    Collection<PsiNameIdentifierOwner> definitionOwners = new ArrayList<PsiNameIdentifierOwner>();
    while (!(parent instanceof PsiFile)) {
      if (parent instanceof SmartyTag) {
        String tagName = ((SmartyTag)parent).getName();

        // Only for and foreach tags contribute loop variables, but the walk continues past other
        // tags to outer loops.
        if ("for".equals(tagName) || "foreach".equals(tagName)) {
          for (SmartyLoopVariable loopVariable : PsiTreeUtil.findChildrenOfType(parent, SmartyLoopVariable.class)) {
            // The loop's own variables only, not those of loops nested in its body.
            if (PsiTreeUtil.getParentOfType(loopVariable, SmartyTag.class) == parent && (name == null || name.equals(loopVariable.getName()))) {
              definitionOwners.add(loopVariable);
            }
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
    // The range spans the entire element text, so the whole reference is the resolved part.
    return new TextRange(0, getElement().getTextLength());
  }

  @Override
  public PsiElement resolve() {
    final ResolveResult[] results = multiResolve(false);
    // Ambiguity yields null: if nested loops both declare item, multiResolve returns two results
    // and resolve returns nothing.
    if (results.length == 1) return results[0].getElement();
    return null;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    String name = getElement().getText();
    return name != null ? name : "";
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    // Renaming through this reference is rejected outright.
    throw new IncorrectOperationException();
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException();
  }

  @Override
  public boolean isReferenceTo(final PsiElement element) {
    // Only loop variables are matched here, by plain name equality with the reference text, so
    // config variables are never reported as targets.
    if (element instanceof SmartyLoopVariable && ((SmartyLoopVariable)element).getName().equals(getText())) return true;
    return false;
  }


  @Override
  public boolean isSoft() {
    return false;
  }

  @NotNull
  public Object[] getVariants() {

    final Collection<Object> result = new ArrayList<Object>();
    // Completion branches on the first child reference. A loop variable gives its tag's
    // properties, smarty.config gives config names, and a reference with no children at all offers
    // the smarty root.
    SmartyReference childByClass = findChildByClass(SmartyReference.class);
    if (childByClass != null) {
      PsiElement resolve = childByClass.resolve();
      if (resolve instanceof SmartyLoopVariable) {
        String resolveName = ((SmartyLoopVariable)resolve).getName();
        SmartyTag variableTag = PsiTreeUtil.getParentOfType(resolve, SmartyTag.class);
        if (variableTag == null) {
          // When the loop variable has no enclosing tag, completion returns empty at once and
          // skips the in-scope loop variables added below.
          return ArrayUtil.EMPTY_OBJECT_ARRAY;
        }
        String name = variableTag.getName();
        String[] properties = null;
        if ("for".equals(name)) {
          properties = SmartyCustomDelimiterLexer.getForProperties();
        } else if ("foreach".equals(name)) {
          properties = SmartyCustomDelimiterLexer.getForeachProperties();
        }
        if (properties != null) {
          result.addAll(ContainerUtil.map2List(properties, new Function<String, Object>() {
            @Override
            public Object fun(final String s) {
              // Each property is joined to the variable name with an at sign, so a variable item
              // and a property p become item@p.
              return resolveName + "@" + s;
            }
          }));
        }

      } else if ("smarty.config".equals(childByClass.getText())) {
        PsiFile containingFile = getContainingFile();
        if (containingFile instanceof SmartyFile) {
          ((SmartyFile)containingFile).visitAllConfigVariables(new Function<SmartyConfigVariable, Boolean>() {
            @Override
            public Boolean fun(final SmartyConfigVariable smartyConfigVariable) {
              // Items carry the full smarty.config. prefix, matching the text being completed.
              result.add(LookupElementBuilder.create("smarty.config." + smartyConfigVariable.getName()));
              return true;
            }
          });
        }
      }
    } else if (getChildren().length == 0) {
      result.add(LookupElementBuilder.create("smarty"));
    }

    // Loop variables of every enclosing loop are added whichever branch ran above, and a nameless
    // one becomes an empty lookup string.
    Collection<PsiNameIdentifierOwner> possibleDefinition = getPossibleDefinition(null);
    result.addAll(ContainerUtil.map2List(possibleDefinition, new Function<PsiNameIdentifierOwner, Object>() {
      @Override
      public Object fun(final PsiNameIdentifierOwner s) {
        String name = s.getName();
        return LookupElementBuilder.create(name == null ? "" : name);
      }
    }));
    return result.toArray();
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  public String toString() {
    // The debug text is the node's element type, not the source text.
    return getNode().getElementType().toString();
  }
}
