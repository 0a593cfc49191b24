/**
 * Types in this package are non-null unless marked nullable.
 */
@NonNullByDefault
package org.eclipse.lsp4e.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
