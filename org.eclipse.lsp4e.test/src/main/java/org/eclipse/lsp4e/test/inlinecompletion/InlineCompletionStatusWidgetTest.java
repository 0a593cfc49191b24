package org.eclipse.lsp4e.test.inlinecompletion;

import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.openEditor;
import static org.eclipse.lsp4e.test.inlinecompletion.InlineCompletionTest.processEvents;
import static org.eclipse.lsp4e.test.utils.TestUtils.createUniqueTestFile;
import static org.eclipse.lsp4e.test.utils.TestUtils.waitForAndAssertCondition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.lsp4e.LanguageServerPlugin;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionStatus;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionStatus.State;
import org.eclipse.lsp4e.operations.inlinecompletion.internal.InlineCompletionStatusWidget;
import org.eclipse.lsp4e.test.utils.AbstractTestWithProject;
import org.eclipse.lsp4e.tests.mock.MockLanguageServerFactory;
import org.eclipse.lsp4e.ui.UI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.keys.IBindingService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests for the widget showing {@link InlineCompletionStatus} and the actions
 * around it.
 */
public class InlineCompletionStatusWidgetTest extends AbstractTestWithProject {

	/** How long to wait for the widget to be updated. */
	private static final int TIMEOUT = 5000;

	/**
	 * Must match the command id the plugin registers; it is used both to run the command and to
	 * look up its key binding.
	 */
	private static final String TOGGLE = "org.eclipse.lsp4e.inlineCompletion.toggleTriggerMode"; //$NON-NLS-1$

	/**
	 * The plugin's shared preference store: the trigger mode set here is put back to its default
	 * after each test.
	 */
	private final IPreferenceStore store = LanguageServerPlugin.getDefault().getPreferenceStore();
	private final InlineCompletionStatus status = InlineCompletionStatus.getInstance();

	private Shell shell;
	private CLabel label;

	@BeforeEach
	public void createWidget() {
		// Runs events queued by earlier tests now, so they cannot update the status or the widget
		// after this setup.
		while (UI.getDisplay().readAndDispatch()) {
			// Drain events left by previous tests first
		}
		this.store.setValue("inlineCompletion.automatic", true);
		// Every test starts hidden, from INITIALIZING, with the automatic trigger mode on.
		this.status.setState(State.INITIALIZING);
		this.shell = new Shell(UI.getDisplay());
		this.shell.setLayout(new FillLayout());
		new InlineCompletionStatusWidget().fill(this.shell);
		// The cast relies on fill adding the label as the shell's first child.
		this.label = (CLabel) this.shell.getChildren()[0];
	}

	@AfterEach
	public void disposeWidget() {
		this.shell.dispose();
		this.store.setToDefault("inlineCompletion.automatic");
		// The status is shared, so it is reset for the tests that follow.
		this.status.setState(State.INITIALIZING);
	}

	/**
	 * Test that the widget is hidden while there is nothing to show for, and shows
	 * the state and its tooltip as soon as there is.
	 */
	@Test
	public void showsTheStateWhileThereIsSomethingToShow() {
		assertFalse(this.label.getVisible(), "no server is known to have the capability");

		this.status.setState(State.READY_AUTOMATIC);
		assertTrue(this.label.getVisible());
		assertTrue(this.label.getToolTipText().contains("Ready (automatic)"), this.label::getToolTipText);
		Image ready = this.label.getImage();
		assertNotNull(ready);

		this.status.setState(State.ERROR);
		assertTrue(this.label.getToolTipText().contains("Error"), this.label::getToolTipText);
		assertNotSame(ready, this.label.getImage());

		this.status.setState(State.INITIALIZING);
		assertFalse(this.label.getVisible());
	}

	/**
	 * Test that the widget does not show while inline completions are disabled.
	 */
	@Test
	public void isHiddenWhileDisabled() {
		// The flag is static, so it is restored in finally; left false, it would keep the widget
		// hidden in later tests.
		SwitchableEnablement.enabled = false;
		try {
			this.status.setState(State.READY_AUTOMATIC);
			assertFalse(this.label.getVisible());
		} finally {
			SwitchableEnablement.enabled = true;
		}
	}

	/**
	 * Test that a request in flight is shown as an animation, and that the widget
	 * settles to the state's icon once that is over.
	 */
	@Test
	public void animatesWhileFetching() {
		this.status.setState(State.READY_AUTOMATIC);
		Image ready = this.label.getImage();

		this.status.setState(State.FETCHING);
		// Instances are compared, not contents. The animation runs on a timer, so the change is
		// waited for.
		waitForAndAssertCondition(TIMEOUT, () -> this.label.getImage() != ready);
		Image frame = this.label.getImage();

		// The animation moves on to another frame
		waitForAndAssertCondition(TIMEOUT, () -> this.label.getImage() != frame);

		this.status.setState(State.READY_AUTOMATIC);
		// Leaving FETCHING brings back the very same image at once, without waiting.
		assertSame(ready, this.label.getImage());
		// … and nothing is animating anymore
		processEvents(200);
		// After a while, the image must still not have been replaced by a late frame.
		assertSame(ready, this.label.getImage(), "the animation has stopped");
	}

	/**
	 * Test that a click switches the trigger mode, but not a click with the mouse
	 * button that opens the context menu.
	 */
	@Test
	public void clickingSwitchesTheTriggerMode() {
		this.status.setState(State.READY_AUTOMATIC);

		// Button 1 switches the mode; button 3 must not, since it opens the context menu.
		click(1);
		assertFalse(this.store.getBoolean("inlineCompletion.automatic"));
		assertTrue(this.label.getToolTipText().contains("Ready (manual)"), this.label::getToolTipText);

		click(3);
		assertFalse(this.store.getBoolean("inlineCompletion.automatic"),
				"not the context menu's button");

		click(1);
		assertTrue(this.store.getBoolean("inlineCompletion.automatic"));
		assertTrue(this.label.getToolTipText().contains("Ready (automatic)"), this.label::getToolTipText);
	}

	/**
	 * Simulates a mouse click with the given button.
	 */
	private void click(int button) {
		Event event = new Event();
		event.button = button;
		// Only MouseUp is sent, so the switch must happen on release.
		this.label.notifyListeners(SWT.MouseUp, event);
	}

	/**
	 * Test that the status is announced in the menu, together with the actions.
	 */
	@Test
	public void theContextMenuOffersTheStatusAndTheActions() {
		this.status.setState(State.READY_AUTOMATIC);
		Menu menu = this.label.getMenu();
		// The Show event a menu gets when it opens, so its items reflect the current state.
		menu.notifyListeners(SWT.Show, new Event());

		// Separators are left out, so the count and the indices cover real entries only.
		List<MenuItem> items = Arrays.stream(menu.getItems())
				.filter(item -> (item.getStyle() & SWT.SEPARATOR) == 0)
				.toList();
		assertEquals(4, items.size(), Arrays.toString(menu.getItems()));
		MenuItem state = items.get(0);
		assertEquals("Inline Completion Status: Ready (automatic)", state.getText());
		assertNotNull(state.getImage());
		// The status entry only tells the state, so it cannot be chosen.
		assertFalse(state.getEnabled());
		// Checked because the automatic mode was turned on before each test.
		assertTrue(items.get(1).getSelection());

		// Hide the menu again
		menu.notifyListeners(SWT.Hide, new Event());
	}

	/**
	 * Test that the command toggles the trigger mode.
	 */
	@Test
	public void theCommandSwitchesTheTriggerMode() throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// Run twice so the preference ends where it started.
		handlers.executeCommand(TOGGLE, null);
		assertFalse(this.store.getBoolean("inlineCompletion.automatic"));
		handlers.executeCommand(TOGGLE, null);
		assertTrue(this.store.getBoolean("inlineCompletion.automatic"));
	}

	/**
	 * Test that the command is bound to its key stroke in text editors.
	 */
	@Test
	public void theCommandIsBoundInTextEditors(MockLanguageServerFactory factory) throws Exception {
		factory.withCapabilities(InlineCompletionTest::capabilities);
		openEditor(createUniqueTestFile(project, "hello\n"));

		IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
		boolean mac = "macosx".equals(Platform.getOS()); //$NON-NLS-1$
		// Shift with Ctrl on macOS and Shift with Alt elsewhere, by the M2, M3 and M4 modifier
		// keys.
		KeySequence expected = KeySequence.getInstance(mac ? "M2+M4+\\" : "M2+M3+\\"); //$NON-NLS-1$ //$NON-NLS-2$
		List<TriggerSequence> active =
				List.of(bindings.getActiveBindingsFor(TOGGLE));
		assertTrue(active.contains(expected), "active bindings: " + active);
	}

	/**
	 * Test that the widget is added to the status bar of the workbench window, and
	 * is high enough for its icon.
	 */
	@Test
	public void theStatusBarOfTheWorkbenchWindowHasTheWidget(MockLanguageServerFactory factory) throws Exception {
		factory.withCapabilities(InlineCompletionTest::capabilities);
		openEditor(createUniqueTestFile(project, "hello\n"));
		// Once ready, the widget is visible and can be found by its tooltip.
		waitForAndAssertCondition(TIMEOUT, () -> assertEquals(State.READY_AUTOMATIC, this.status.getState()));

		List<CLabel> labels = new ArrayList<>();
		collectStatusLabels(UI.getActiveShell(), labels);
		// Exactly one, so the widget is not added to the window twice.
		assertEquals(1, labels.size(), labels::toString);
		CLabel label = labels.get(0);
		assertTrue(label.getVisible());
		int imageHeight = label.getImage().getBounds().height;
		// The label may get to its full height only after a moment
		waitForAndAssertCondition(TIMEOUT,
				() -> assertTrue(label.getSize().y >= imageHeight, () -> "the icon is clipped: " + label.getSize()
						+ " for an image of height " + imageHeight));
	}

	/**
	 * Walks all nested composites; a matched label is not searched any further.
	 */
	private static void collectStatusLabels(Composite parent, List<CLabel> labels) {
		for (Control child : parent.getChildren()) {
			if (child instanceof CLabel label && label.getToolTipText() != null
					&& label.getToolTipText().contains("Inline Completion")) { //$NON-NLS-1$
				labels.add(label);
			} else if (child instanceof Composite composite) {
				collectStatusLabels(composite, labels);
			}
		}
	}
}
