/**
 * Has JDT null analysis treat unannotated types here as non-null.
 */
@NonNullByDefault
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
