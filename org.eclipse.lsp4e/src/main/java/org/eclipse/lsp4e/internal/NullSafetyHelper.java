package org.eclipse.lsp4e.internal;

import org.eclipse.jdt.annotation.Nullable;

/** Helps the null analysis where it cannot see that a value is there. */
public final class NullSafetyHelper {

	private NullSafetyHelper() {
	}

	/** @return the value, typed non-null */
	@SuppressWarnings("null")
	public static <T> T castNonNull(@Nullable T value) {
		return value;
	}
}
