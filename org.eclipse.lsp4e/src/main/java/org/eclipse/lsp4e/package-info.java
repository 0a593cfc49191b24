/**
 * JDT null analysis treats this package's unannotated types as non-null.
 */
@NonNullByDefault
package org.eclipse.lsp4e;

import org.eclipse.jdt.annotation.NonNullByDefault;
