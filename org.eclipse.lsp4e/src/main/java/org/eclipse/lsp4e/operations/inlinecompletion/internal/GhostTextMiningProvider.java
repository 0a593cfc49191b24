/*
 * Supplies the code minings that paint the current inline suggestion in a viewer.
 * provideCodeMinings looks up the viewer's controller and returns an already completed future
 * holding the minings that controller builds from its drawn layout, or an empty list when the
 * viewer has no controller. Each mining keeps the ghost text it was built for and reports it to
 * the controller when drawn. The controller counts that as painted only while that ghost text is
 * still the one shown.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.codemining.AbstractCodeMiningProvider;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.ICodeMiningProvider;
import org.eclipse.jface.text.codemining.LineContentCodeMining;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * Draws the ghost text of the viewer's {@link InlineCompletionController} as
 * code minings: its first row in the line, its further rows above the next line.
 */
public class GhostTextMiningProvider extends AbstractCodeMiningProvider {

	@Override
	public CompletableFuture<List<? extends ICodeMining>> provideCodeMinings(ITextViewer viewer, IProgressMonitor monitor) {
		InlineCompletionController controller = InlineCompletionController.get(viewer);
		// An editor already closed has no controller, so no minings are given rather than an
		// error.
		return CompletableFuture.completedFuture(controller == null ? List.of() : controller.minings(this));
	}

	/** The first row of the ghost text, in the line. */
	static final class FirstRow extends LineContentCodeMining {
		private final @Nullable GhostText ghost;
		private final InlineCompletionController controller;

		FirstRow(GhostTextLayout.MiningSpec spec, @Nullable GhostText ghost, InlineCompletionController controller, ICodeMiningProvider provider) {
			super(new Position(spec.offset(), spec.length()), provider);
			this.ghost = ghost;
			this.controller = controller;
			setLabel(spec.firstRow());
		}

		@Override
		public Point draw(GC gc, StyledText widget, Color color, int x, int y) {
			GhostText current = ghost;
			// Without a ghost the label is still drawn; only the painted report is skipped.
			if (current != null) {
				controller.painted(current);
			}
			gc.setFont(widget.getFont());
			// Dark gray is drawn instead of the given color, so the row reads as a suggestion, not
			// text.
			gc.setForeground(widget.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			gc.drawString(getLabel(), x, y, true);
			// The extent returned is the room the mining takes in the line, measured in the
			// widget's font set just above.
			return gc.stringExtent(getLabel());
		}
	}

	/** The further rows of the ghost text, above the next line, the moved text at their end. */
	static final class Rows extends LineHeaderCodeMining {
		private final GhostTextLayout.MiningSpec spec;
		private final @Nullable GhostText ghost;
		private final InlineCompletionController controller;

		Rows(GhostTextLayout.MiningSpec spec, @Nullable GhostText ghost, InlineCompletionController controller, ICodeMiningProvider provider)
				throws BadLocationException {
			super(new Position(spec.offset(), spec.length()), provider, null);
			this.spec = spec;
			this.ghost = ghost;
			this.controller = controller;
			// One label line per row, e.g. rows "a" and "b" give "a\nb".
			setLabel(String.join("\n", spec.rows())); //$NON-NLS-1$
		}

		@Override
		public Point draw(GC gc, StyledText widget, Color color, int x, int y) {
			GhostText current = ghost;
			if (current != null) {
				controller.painted(current);
			}
			// The size returned is the widest row by the rows' count times the line height, e.g.
			// three rows at 17 pixels are 51 high.
			return controller.drawRows(gc, spec, x, y);
		}
	}
}
