/*
 * Builds candidate statement ranges for extracting code out of one PHP function. The constructor
 * first records the direct statements of each group statement in the function, nested groups
 * included. It then pairs each statement with itself and with every later sibling in the same
 * block. A range is kept when it is valid, shorter than three quarters of the function's text, and
 * spans more than one statement, unless that single statement is itself a group.
 */
package com.jetbrains.php.architecture.complexityMetrics.quickFixes.extractFunction;

import com.jetbrains.php.architecture.complexityMetrics.PhpRecursiveElementWalkingVisitor;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class PhpFunctionBlockCandidatesGenerator {
  /**
   * Statement lists, one per visited group, filled during construction.
   */
  private final List<List<Statement>> myBlocks = new ArrayList<>();

  public Collection<PhpExtractMethodCandidate> getCandidates() {
    return myFragmentSet;
  }

  private final Collection<PhpExtractMethodCandidate> myFragmentSet;

  /**
   * Indexes function to get blocks extracting by pairs of first statement and last statement
   */
  public PhpFunctionBlockCandidatesGenerator(Function function) {
    function.accept(new PhpRecursiveElementWalkingVisitor() {
      @Override
      public void visitPhpGroupStatement(GroupStatement groupStatement) {
        myBlocks.add(
          Arrays.stream(groupStatement.getStatements()).filter(e -> e instanceof Statement).map(e -> (Statement)e)
            .collect(Collectors.toList()));
        // Continuing the walk adds nested groups as blocks of their own.
        super.visitPhpGroupStatement(groupStatement);
      }
    });

    this.myFragmentSet = new ArrayList<>();
    for (List<Statement> block : myBlocks) {
      for (int i = 0; i < block.size(); i++) {
        // A block of n statements gives n(n+1)/2 pairs; with 3 statements that is 6 ranges, 3 of
        // them single statements.
        for (int j = i; j < block.size(); j++) {
            Statement firstStatement = block.get(i);
          PhpScopeHolder scope = PhpPsiUtil.getParentByCondition(firstStatement, PhpScopeHolder.INSTANCE_OF);
          if (scope == null) continue;
          PhpExtractMethodCandidate codeFragmentCandidate = new PhpExtractMethodCandidate(firstStatement, block.get(j), scope);
          // For a 200-character function, a candidate must be under 150 characters.
          if (codeFragmentCandidate.isValid() && codeFragmentCandidate.getTextRange().getLength() < function.getTextRange().getLength() * 0.75 &&
            (i!=j || firstStatement instanceof GroupStatement)) {
            myFragmentSet.add(codeFragmentCandidate);
          }
        }
      }
    }
  }
}
