/**
 * Unannotated types in this package count as non-null for null analysis.
 */
@NonNullByDefault
package org.eclipse.lsp4e.server;

import org.eclipse.jdt.annotation.NonNullByDefault;
