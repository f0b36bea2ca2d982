/*
 * Rebuilds a function's PHPDoc comment so that its @param, @return and @throws tags match the
 * function's current signature, and parses the result into a new comment element. The constructor
 * records the owning function and the scope used to present type names. constructUpdatedComment
 * first collects the reusable descriptions of the old tags. It then copies the old comment's
 * children into the shared myTemplate builder, dropping the old tags and their continuation lines.
 * At one anchor element it splices in regenerated tags. myTemplate is never cleared, so each
 * instance builds one comment.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.findScopeForUseOperator;
import static com.jetbrains.php.lang.PhpLangUtil.isNull;
import static com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil.getTypePresentation;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_COMMENT_END;
import static com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes.DOC_LEADING_ASTERISK;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocParam;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocReturn;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocThrows;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.VOID;

public class PhpFunctionDocCommentUpdater {
  private static final TokenSet PARAM_RETURN_THROWS_END = TokenSet.create(phpDocParam, phpDocReturn, phpDocThrows, DOC_COMMENT_END);
  private final PhpDocComment myOriginal;
  private final Project myProject;
  private final Function myFunction;
  /**
   * Set only when the owner is a function, and passed to getTypePresentation so that type names
   * are rendered relative to that scope.
   */
  private PhpPsiElement myUseOperatorScope;
  /**
   * Appended to by constructUpdatedComment, ensurePrevLineTerminated and
   * addParametersAndReturnTag, and trimmed in place by truncateEmptyLine.
   */
  private final StringBuilder myTemplate;

  public PhpFunctionDocCommentUpdater(@NotNull Project project, @NotNull PhpDocComment original) {
    myTemplate = new StringBuilder();
    myOriginal = original;
    myProject = project;

    PsiElement owner = original.getOwner();
    // For any other owner these fields stay null and constructUpdatedComment returns null.
    myFunction = owner instanceof Function ? (Function)owner : null;
    if (myFunction != null) {
      myUseOperatorScope = findScopeForUseOperator(myFunction);
    }
  }

  /**
   * Callers pass one more flag (true for functions and non-abstract methods, false for abstract
   * ones and from refactorings); what it selects shows in no body here, so it is taken and not used.
   */
  public PhpFunctionDocCommentUpdater(@NotNull Project project, @NotNull PhpDocComment original, boolean flag) {
    this(project, original);
  }

  @Nullable
  public PhpDocComment constructUpdatedComment() {
    if (myFunction == null) {
      return null;
    }

    // The anchor can be null when stepping back from the first tag runs out of siblings, so the
    // first PSI child is used instead.
    PsiElement paramPlace = findParameterPlace();
    if (paramPlace == null) {
      paramPlace = myOriginal.getFirstPsiChild();
      assert paramPlace != null;
    }

    // These are gathered before the copy loop because that loop drops the old tags from the
    // template.
    Map<Parameter, String> paramDocMap = collectExistingParamDoc();
    String returnDoc = collectExistingReturnDoc();
    Map<String, String> throwsDocMap = collectThrowsDoc();

    PsiElement nextChild = myOriginal.getFirstChild();
    // Once set by an old tag, this stays true until the next tag that starts a line or the comment
    // end, so the tag's continuation lines are dropped with it.
    boolean skipTag = false;

    for (; nextChild != null; nextChild = nextChild.getNextSibling()) {
      // The reset comes before the tag check, so a tag that directly follows another dropped tag
      // is skipped too.
      if (isMultilineTagEnd(nextChild)) {
        skipTag = false;
      }

      // @global tags are parsed as param tags but name no parameter, so they are copied unchanged.
      if (nextChild instanceof PhpDocParamTag && !((PhpDocParamTag) nextChild).getName().equals("@global") ||
          isOfType(nextChild, phpDocReturn, phpDocThrows)) {
        skipTag = true;
      }
      else if (isOfType(nextChild, DOC_COMMENT_END)) {
        truncateEmptyLine(myTemplate);
        ensurePrevLineTerminated();
      }

      if (!skipTag) {
        myTemplate.append(nextChild.getText());
      }

      // Generated tags go right after the anchor, in the order given by the generator's anchor
      // list.
      if (nextChild == paramPlace) {
        addParametersAndReturnTag(paramDocMap, throwsDocMap, returnDoc);
      }
    }
    return PhpPsiElementFactory.createFromText(myProject, PhpDocComment.class, myTemplate.toString());
  }

  private String collectExistingReturnDoc() {
    final PhpDocReturnTag returnTag = myOriginal.getReturnTag();
    if (returnTag != null) {
      StringBuilder builder = new StringBuilder();

      if (PhpDocSignatureInspection.returnTypesMatch(returnTag, myFunction)) {
        builder.append("* ").append(returnTag.getText());
      }
      else {
        builder.append("* @return ").append(getRetTypeString()).append(' ');
        appendValue(builder, returnTag.getTagValue());
      }

      for (PsiElement next = returnTag.getNextSibling(); next != null && !isMultilineTagEnd(next); next = next.getNextSibling()) {
        builder.append(next.getText());
      }

      truncateEmptyLine(builder);
      return builder.toString();
    }
    return null;
  }

  private Map<String, String> collectThrowsDoc() {
    Map<String, String> throwsDocMap = new HashMap<>();
    for (PsiElement child = myOriginal.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpDocThrowsTag) {
        for (PsiElement throwsChild = child.getFirstChild(); throwsChild != null; throwsChild = throwsChild.getNextSibling()) {
          if (throwsChild instanceof PhpDocType) {
            final PhpType throwsType = ((PhpDocType) throwsChild).getType();
            final PhpPsiElement ns = findScopeForUseOperator(throwsChild);
            final String typeText = PhpDocUtil.getTypePresentation(myProject, throwsType, ns);
            throwsDocMap.put(typeText, ((PhpDocTag)child).getTagValue());
          }
        }
      }
    }
    return throwsDocMap;
  }

  private static void truncateEmptyLine(StringBuilder template) {
    if (!StringUtil.endsWithChar(template, '\n') && !StringUtil.equals(template, "/**")) {
      String templateString = template.toString().trim();
      if (templateString.endsWith("*")) {
        templateString = templateString.substring(0, templateString.length() - 1).trim();
      }
      template.setLength(0);
      template.append(templateString);
    }
  }

  private Map<Parameter, String> collectExistingParamDoc() {
    Map<Parameter, String> paramDocMap = new HashMap<>();

    PsiElement nextChild = myOriginal.getFirstChild();

    ParameterMatchInfo currParamMatchInfo = null;
    StringBuilder paramDocBuilder = new StringBuilder();
    for (; nextChild != null; nextChild = nextChild.getNextSibling()) {
      // Flushes the previous parameter's text before a new tag or the comment end is handled.
      if (currParamMatchInfo != null && isMultilineTagEnd(nextChild)) {
        truncateEmptyLine(paramDocBuilder);
        addParamToMap(paramDocMap, currParamMatchInfo, paramDocBuilder.toString());
        currParamMatchInfo = null;
        paramDocBuilder = new StringBuilder();
      }

      if (nextChild instanceof PhpDocParamTag) {
        PhpDocParamTag docParamTag = (PhpDocParamTag)nextChild;
        // An unmatched tag sets this to null, so its continuation lines are discarded.
        currParamMatchInfo = getMatchingParameter(docParamTag);

        if (currParamMatchInfo != null) {
          paramDocBuilder.append("* ");
          final PhpType parameterType = PhpDocUtil.getParameterType(currParamMatchInfo.myParameter);
          // A tag whose type still matches is kept verbatim; otherwise the type and name are
          // regenerated and only the first line of the old description survives.
          if (PhpDocSignatureInspection.typesMatch(docParamTag.getType(), parameterType)) {
            paramDocBuilder.append(nextChild.getText());
          }
          else {
            paramDocBuilder.append("@param ");
            appendParamInfo(paramDocBuilder, currParamMatchInfo.myParameter.getName(), parameterType, currParamMatchInfo.myParameter.isVariadic());
            appendValue(paramDocBuilder, PhpDocUtil.getParamTagValue(docParamTag, myFunction));
          }
        }
      }
      else if (currParamMatchInfo != null) {
        paramDocBuilder.append(nextChild.getText());
      }
    }

    // Flushes the last entry in case the loop ends without reaching the comment end.
    if (currParamMatchInfo != null) {
      truncateEmptyLine(paramDocBuilder);
      addParamToMap(paramDocMap, currParamMatchInfo, paramDocBuilder.toString());
    }
    return paramDocMap;
  }

  private static void addParamToMap(Map<Parameter, String> paramMap,
                                    ParameterMatchInfo parameterMatchInfo,
                                    String paramDoc) {
    // The first tag for a parameter wins unless a later tag matches it by name. For example,
    // "@param int" matched by type followed by "@param int $a" keeps the second one.
    if (!paramMap.containsKey(parameterMatchInfo.myParameter) || parameterMatchInfo.isMatchedByName()) {
      paramMap.put(parameterMatchInfo.getParameter(), paramDoc);
    }
  }

  /**
   * Null and the comment end both count as ends, so continuation loops stop at the end of the
   * comment.
   */
  private static boolean isMultilineTagEnd(PsiElement element) {
    return element == null || isOfType(element, DOC_COMMENT_END) || isNonInlineTag(element);
  }

  /**
   * A tag counts only if a leading asterisk precedes it, with optional whitespace in between; tags
   * preceded by other text on their line stay part of the current description.
   */
  private static boolean isNonInlineTag(@NotNull PsiElement element) {
    if (element instanceof PhpDocTag) {
      PsiElement prev = element.getPrevSibling();
      if (prev instanceof PsiWhiteSpace) {
        prev = prev.getPrevSibling();
      }
      return isOfType(prev, DOC_LEADING_ASTERISK);
    }
    return false;
  }

  private void ensurePrevLineTerminated() {
    int lastLFPos = myTemplate.lastIndexOf("\n");
    String lineStart = lastLFPos > 0 ? myTemplate.substring(lastLFPos) : myTemplate.toString();

    if (!lineStart.trim().isEmpty()) {
      myTemplate.append('\n');
    }
  }

  /**
   * Produces "type ...$name " for a variadic, using the unpluralized type, or "type $name "
   * otherwise. An empty type presentation is left out.
   */
  private void appendParamInfo(StringBuilder template, String paramName, PhpType paramType, boolean isVariadic) {
    // dealing with a variadic?
    String typeString = getTypePresentation(myProject, isVariadic ? paramType.unpluralize() : paramType, myUseOperatorScope);
    if (!typeString.isEmpty()) {
      template.append(typeString).append(' ');
    }
    if (isVariadic) {
      template.append("...");
    }
    template.append('$').append(paramName).append(' ');
  }

  /**
   * An empty description becomes a newline; otherwise only its first line is kept.
   */
  private static void appendValue(StringBuilder template, String value) {
    if (value.isEmpty()) {
      template.append('\n');
    }
    else {
      int eolPos = value.indexOf('\n');
      template.append(value.substring(0, eolPos > 0 ? eolPos : value.length()));
    }
  }

  @Nullable
  private ParameterMatchInfo getMatchingParameter(PhpDocParamTag paramTag) {
    final String docParamName = PhpDocUtil.getParamName(paramTag, myFunction);
    final PhpType docParamType = PhpDocUtil.getParamType(paramTag, myFunction);

    Parameter paramMatchedByType = null;
    int typeMatches = 0;
    Parameter[] parameters = myFunction.getParameters();
    for (Parameter param : parameters) {
      if (param.getName().equals(docParamName)) {
        return new ParameterMatchInfo(param, true);
      }

      if (docParamName == null) {
        if (PhpDocSignatureInspection.typesMatch(docParamType, PhpDocUtil.getParameterType(param))) {
          paramMatchedByType = param;
          ++typeMatches;
        }
      }
    }

    if (paramMatchedByType != null && typeMatches == 1) {
      return new ParameterMatchInfo(paramMatchedByType, false);
    }

    return null;
  }

  /**
   * Records how a tag found its parameter, so that addParamToMap can let name matches override
   * type matches.
   */
  private static class ParameterMatchInfo {
    private final boolean isMatchedByName;
    private final Parameter myParameter;


    private ParameterMatchInfo(Parameter parameter, boolean isMatchedByName) {
      this.isMatchedByName = isMatchedByName;
      myParameter = parameter;
    }

    public boolean isMatchedByName() {
      return isMatchedByName;
    }

    public Parameter getParameter() {
      return myParameter;
    }
  }

  /**
   * From the first anchor token, steps back over whitespace, a leading asterisk and whitespace
   * again, to reach the last element of the preceding line.
   */
  @Nullable
  private PsiElement findParameterPlace() {
    PsiElement place = PhpPsiUtil.getChildOfType(myOriginal, PARAM_RETURN_THROWS_END);
    if (place != null) {
      place = place.getPrevSibling();

      if (place instanceof PsiWhiteSpace) {
        place = place.getPrevSibling();
      }

      if (isOfType(place, DOC_LEADING_ASTERISK)) {
        place = place.getPrevSibling();
      }

      if (place instanceof PsiWhiteSpace) {
        place = place.getPrevSibling();
      }
    }
    return place;
  }

  private void addParametersAndReturnTag(Map<Parameter, String> paramDocMap, Map<String, String> throwsDocMap, @Nullable String returnDoc) {
    final StringBuilder template = myTemplate;

    for (PhpDocCommentGenerator.AnchorInfo anchorInfo : PhpDocCommentGenerator.getAnchorInfoList(myFunction)) {
      if ("@param".equals(anchorInfo.tagName)) {
        for (final Parameter parameter : myFunction.getParameters()) {
          if (paramDocMap.containsKey(parameter)) {
            template.append('\n').append(paramDocMap.get(parameter));
          }
          else {
            template.append("\n* @param ");

            final PhpType type = PhpDocUtil.getParameterType(parameter);
            final String paramType = getTypePresentation(myProject, type, myUseOperatorScope);
            if (paramType.length() > 0) {
              template.append(paramType);

              final PsiElement defaultValue = parameter.getDefaultValue();
              if (defaultValue instanceof ConstantReference && !PhpType.intersects(type, PhpType.NULL) && isNull((ConstantReference)defaultValue)) {
                template.append("|null");
              }

              template.append(' ');
            }
            template.append('$').append(parameter.getName());
          }
        }
      }
      else if ("@throws".equals(anchorInfo.tagName)) {
        // Emits every exception name the analyzer reports, so old @throws tags for other types are
        // not carried over. A reused multi-line description continues on lines starting with "*".
        for (String typeKey : PhpThrownExceptionsAnalyzer.getDistinctExceptionNames(myFunction, myProject)) {
          template.append("\n* @throws ").append(typeKey);
          if (throwsDocMap.containsKey(typeKey)) {
            final String[] lines = throwsDocMap.get(typeKey).split("\n");
            for (int lineNum = 0; lineNum < lines.length; lineNum++) {
              template.append(lineNum > 0 ? "\n*" : " ").append(lines[lineNum]);
            }
          }
        }
      }
      else if ("@return".equals(anchorInfo.tagName)) {
        PsiElement returnTagElement = PhpPsiUtil.getChildByCondition(myOriginal, PhpDocReturnTag.INSTANCEOF);
        PhpDocReturnTag returnTag = returnTagElement instanceof PhpDocReturnTag ? (PhpDocReturnTag)returnTagElement : null;
        // A return tag is written when the return type is not void or an old tag exists, but never
        // for a constructor.
        boolean needsRetTag = (!VOID.equals(PhpDocUtil.getReturnType(myFunction)) || returnTag != null) &&
                              (!(myFunction instanceof Method)
                                || ((Method)myFunction).getMethodType(false) != Method.MethodType.CONSTRUCTOR);

        if (needsRetTag) {
          if (returnDoc != null) {
            template.append("\n").append(returnDoc);
          }
          else {
            template.append("\n* @return ").append(getRetTypeString());
          }
        }
      }
    }
  }

  /**
   * Yields an empty string when the owner is not a function.
   */
  @NotNull
  private String getRetTypeString() {
    if (myFunction != null) {
      final PhpType type = PhpDocUtil.getReturnType(myFunction);
      return getTypePresentation(myProject, type, myUseOperatorScope);
    }
    return "";
  }
}
