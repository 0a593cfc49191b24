package org.eclipse.lsp4e;

import java.net.URI;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.Position;

/** Conversions between the Eclipse and the protocol's view of documents. */
public final class LSPEclipseUtils {

	private LSPEclipseUtils() {
	}

	/** @return the URI of the file behind the document, {@code null} for a document without a file */
	public static @Nullable URI toUri(IDocument document) {
		ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(document);
		IFileStore store = buffer == null ? null : buffer.getFileStore();
		return store == null ? null : store.toURI();
	}

	/** @return the protocol position of a document offset */
	public static Position toPosition(int offset, IDocument document) throws BadLocationException {
		int line = document.getLineOfOffset(offset);
		return new Position(line, offset - document.getLineOffset(line));
	}
}
