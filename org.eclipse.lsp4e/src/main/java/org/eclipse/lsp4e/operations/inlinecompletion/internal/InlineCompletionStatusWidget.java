/*
 * Shows the shared inline completion state as a status bar icon. The contribution builds a
 * composite holding one widget, whose label listens to the status singleton and calls refresh on
 * the label's UI thread. Refresh sets visibility, tooltip and icon, and starts or stops a timer
 * that cycles four frames while the state is FETCHING. A left click or the menu's check item
 * switches the trigger mode, and two menu items run the trigger and accept commands. Disposing the
 * label removes the listener and cancels the timer.
 */
package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.util.Locale;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.internal.PreferenceInitializer;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionStatus.State;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Shows the {@link InlineCompletionStatus} as an icon: hidden while there is
 * nothing to show for, animated while fetching. A click switches the trigger
 * mode; the context menu tells the state and offers the actions.
 */
public class InlineCompletionStatusWidget {

	/** Puts the widget in the status bar of a workbench window. */
	public static class Contribution extends WorkbenchWindowControlContribution {
		@Override
		protected Control createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new FillLayout());
			new InlineCompletionStatusWidget().fill(composite);
			return composite;
		}
	}

	private static final int FRAME_DELAY = 150;

	private final InlineCompletionStatus status = InlineCompletionStatus.getInstance();
	/**
	 * One icon per state, indexed by ordinal, so refresh and the menu look them up with
	 * icons[state.ordinal()]; FETCHING gets the first animation frame as its still icon.
	 */
	private final Image[] icons = Stream.of(State.values())
			.map(state -> image(state == State.FETCHING ? "fetching0" : state.name())) //$NON-NLS-1$
			.toArray(Image[]::new);
	private final Image[] frames = IntStream.range(0, 4).mapToObj(i -> image("fetching" + i)).toArray(Image[]::new); //$NON-NLS-1$
	/**
	 * Kept as one instance because SWT matches timer runnables by identity: timerExec(-1,
	 * animation) cancels only this exact runnable, which a fresh method reference would not match.
	 */
	private final Runnable animation = this::animate;
	private @Nullable CLabel label;
	private int frame;

	/** Adds the widget to the parent, as a {@link CLabel}. */
	public void fill(Composite parent) {
		CLabel label = this.label = new CLabel(parent, SWT.NONE);
		label.addListener(SWT.MouseUp, event -> {
			if (event.button == 1) {
				InlineCompletionHandler.toggleTriggerMode();
			}
		});
		label.setMenu(menu(label));
		Display display = label.getDisplay();
		// Status changes can be reported from any thread, so refresh runs at once only on the
		// label's display thread and is otherwise queued there, unless the display is already
		// disposed.
		Runnable listener = () -> {
			if (Display.getCurrent() == display) {
				refresh();
			} else if (!display.isDisposed()) {
				display.asyncExec(this::refresh);
			}
		};
		status.addListener(listener);
		// Without this, the status singleton would keep calling a disposed widget, and a queued
		// frame could fire after disposal.
		label.addDisposeListener(event -> {
			status.removeListener(listener);
			display.timerExec(-1, animation);
		});
		refresh();
	}

	private Menu menu(CLabel label) {
		Menu menu = new Menu(label);
		MenuItem state = new MenuItem(menu, SWT.PUSH);
		state.setEnabled(false);
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem automatic = new MenuItem(menu, SWT.CHECK);
		automatic.setText("Automatic Inline Completion"); //$NON-NLS-1$
		automatic.addListener(SWT.Selection, event -> InlineCompletionHandler.toggleTriggerMode());
		new MenuItem(menu, SWT.SEPARATOR);
		command(menu, "Trigger Inline Completion", InlineCompletionHandler.TRIGGER); //$NON-NLS-1$
		command(menu, "Accept Inline Completion", InlineCompletionHandler.ACCEPT); //$NON-NLS-1$
		// The menu is built once, so its state line, icon and check mark are read again each time
		// it opens.
		menu.addListener(SWT.Show, event -> {
			State current = status.getState();
			state.setText("Inline Completion Status: " + text(current)); //$NON-NLS-1$
			state.setImage(icons[current.ordinal()]);
			automatic.setSelection(LanguageServerPlugin.getDefault().getPreferenceStore()
					.getBoolean(PreferenceInitializer.AUTOMATIC));
		});
		return menu;
	}

	private static void command(Menu menu, String text, String commandId) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, event -> {
			try {
				// Failures are only logged, for example when no handler is active for the command.
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
			} catch (Exception e) {
				LanguageServerPlugin.logError(e);
			}
		});
	}

	private void refresh() {
		CLabel label = this.label;
		if (label == null || label.isDisposed()) {
			return;
		}
		State state = status.getState();
		// The extensions' enabled flag is read only here, so a change to it shows at the next
		// state change.
		label.setVisible(state != State.INITIALIZING && InlineCompletionExtensions.getInstance().isEnabled());
		label.setToolTipText("Inline Completion: " + text(state) + "\nClick to switch between automatic and manual"); //$NON-NLS-1$ //$NON-NLS-2$
		label.setImage(icons[state.ordinal()]);
		// Restarting from frame 0 matches the fetching0 still icon just set; a delay of -1 cancels
		// a pending frame, and scheduling the same runnable again replaces its earlier timer.
		frame = 0;
		label.getDisplay().timerExec(state == State.FETCHING ? FRAME_DELAY : -1, animation);
	}

	private void animate() {
		CLabel label = this.label;
		// Rescheduling stops by itself once the state leaves FETCHING or the label is gone.
		if (label != null && !label.isDisposed() && status.getState() == State.FETCHING) {
			// Wraps around the four frames: frame 3 becomes (3 + 1) % 4 = 0.
			frame = (frame + 1) % frames.length;
			label.setImage(frames[frame]);
			label.getDisplay().timerExec(FRAME_DELAY, animation);
		}
	}

	private static String text(State state) {
		return switch (state) {
		case INITIALIZING -> "Initializing"; //$NON-NLS-1$
		case READY_AUTOMATIC -> "Ready (automatic)"; //$NON-NLS-1$
		case READY_MANUAL -> "Ready (manual)"; //$NON-NLS-1$
		case FETCHING -> "Fetching"; //$NON-NLS-1$
		case ERROR -> "Error"; //$NON-NLS-1$
		};
	}

	/** @return the image of the icon, shared through the plug-in's image registry */
	private static Image image(String name) {
		ImageRegistry registry = LanguageServerPlugin.getDefault().getImageRegistry();
		// The state name is lowercased, so READY_MANUAL maps to
		// icons/inlinecompletion/ready_manual.png.
		String path = "icons/inlinecompletion/" + name.toLowerCase(Locale.ROOT) + ".png"; //$NON-NLS-1$ //$NON-NLS-2$
		// A descriptor is registered only once per path, so later calls, including from other
		// windows' widgets, get the registry's shared image.
		if (registry.getDescriptor(path) == null) {
			registry.put(path, ImageDescriptor.createFromURL(
					FileLocator.find(LanguageServerPlugin.getDefault().getBundle(), IPath.fromPortableString(path))));
		}
		return registry.get(path);
	}
}
