/*
 * Checked exception whose only state is the message given to its constructor.
 */
package com.jetbrains.php.refactoring;

import org.jetbrains.annotations.NotNull;

public class PhpRefactoringErrorException extends Exception {
    public PhpRefactoringErrorException(@NotNull String message) {
        super(message);
    }
}
