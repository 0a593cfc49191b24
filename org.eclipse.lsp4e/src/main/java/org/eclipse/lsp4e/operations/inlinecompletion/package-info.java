/**
 * Makes unannotated types in this package non-null for JDT null analysis.
 */
@NonNullByDefault
package org.eclipse.lsp4e.operations.inlinecompletion;

import org.eclipse.jdt.annotation.NonNullByDefault;
