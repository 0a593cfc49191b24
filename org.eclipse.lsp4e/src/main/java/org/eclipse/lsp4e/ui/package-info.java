/**
 * Unannotated types in this package are non-null under JDT null analysis.
 */
@NonNullByDefault
package org.eclipse.lsp4e.ui;

import org.eclipse.jdt.annotation.NonNullByDefault;
