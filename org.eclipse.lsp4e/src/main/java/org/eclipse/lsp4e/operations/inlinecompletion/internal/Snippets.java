package org.eclipse.lsp4e.operations.inlinecompletion.internal;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;

/**
 * Expands protocol snippets (tab stops, placeholders, choices, file variables)
 * and walks their tab stops in linked mode. Malformed syntax stays as text.
 */
public final class Snippets {

	/** A tab stop: its number (0 is the final one), offset and length. */
	public record TabStop(int number, int offset, int length) {
	}

	/** The text a snippet inserts and its tab stops, in opening order. */
	public record Expansion(String text, List<TabStop> tabStops) {
	}

	private final String s;
	private final Map<String, String> vars;
	private final Map<Integer, String> mirrors;
	private final StringBuilder out = new StringBuilder();
	private final List<TabStop> stops = new ArrayList<>();
	private final BitSet failed = new BitSet();
	private int i;

	private Snippets(String s, Map<String, String> vars, Map<Integer, String> mirrors) {
		this.s = s;
		this.vars = vars;
		this.mirrors = mirrors;
		parse(false);
	}

	/** Expands {@code snippet}; variables describe {@code file}, if known. */
	public static Expansion expand(String snippet, @Nullable URI file) {
		Map<String, String> vars = variables(file);
		// a second pass gives bare tab stops the text of their placeholder
		Snippets first = new Snippets(snippet, vars, Map.of());
		Map<Integer, String> mirrors = new HashMap<>();
		for (TabStop t : first.stops) {
			if (t.length() > 0) {
				mirrors.putIfAbsent(t.number(), first.out.substring(t.offset(), t.offset() + t.length()));
			}
		}
		Snippets done = mirrors.isEmpty() ? first : new Snippets(snippet, vars, mirrors);
		return new Expansion(done.out.toString(), List.copyOf(done.stops));
	}

	private static Map<String, String> variables(@Nullable URI file) {
		Map<String, String> vars = new HashMap<>();
		if (file != null && "file".equalsIgnoreCase(file.getScheme())) { //$NON-NLS-1$
			try {
				Path path = Path.of(file).toAbsolutePath();
				vars.put("TM_FILEPATH", path.toString()); //$NON-NLS-1$
				String name = path.getNameCount() > 0 ? path.getFileName().toString() : ""; //$NON-NLS-1$
				vars.put("TM_FILENAME", name); //$NON-NLS-1$
				vars.put("TM_FILENAME_BASE", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name); //$NON-NLS-1$
				Path parent = path.getParent();
				if (parent != null) {
					vars.put("TM_DIRECTORY", parent.toString()); //$NON-NLS-1$
				}
			} catch (RuntimeException e) {
				// not a local path: no variables
			}
		}
		return vars;
	}

	/** Parses text up to the end, or past the closing brace when inner. */
	private boolean parse(boolean inner) {
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && "$}\\".indexOf(s.charAt(i + 1)) >= 0) { //$NON-NLS-1$
				out.append(s.charAt(i + 1));
				i += 2;
			} else if (c == '}' && inner) {
				i++;
				return true;
			} else if (c != '$' || !dollar()) {
				out.append(c);
				i++;
			}
		}
		return !inner;
	}

	/** Parses the element at a {@code $}, or restores the state. */
	private boolean dollar() {
		int start = i;
		int length = out.length();
		int count = stops.size();
		if (!failed.get(start)) {
			i++;
			if (element()) {
				return true;
			}
			failed.set(start);
		}
		i = start;
		out.setLength(length);
		stops.subList(count, stops.size()).clear();
		return false;
	}

	private boolean element() {
		boolean brace = eat('{');
		int start = i;
		boolean digits = i < s.length() && Character.isDigit(s.charAt(i));
		while (i < s.length() && (Character.isDigit(s.charAt(i)) || !digits && (s.charAt(i) == '_' || Character.isLetter(s.charAt(i))))) {
			i++;
		}
		String id = s.substring(start, i);
		if (id.isEmpty() || digits && id.length() > 9) {
			return false;
		}
		int number = digits ? Integer.parseInt(id) : -1;
		int at = out.length();
		if (!brace || eat('}')) {
			if (number < 0) {
				out.append(vars.getOrDefault(id, "")); //$NON-NLS-1$
			} else {
				out.append(mirrors.getOrDefault(number, "")); //$NON-NLS-1$
				stops.add(new TabStop(number, at, out.length() - at));
			}
			return true;
		}
		if (number >= 0 && eat('|')) {
			return choice(number);
		}
		if (!eat(':')) {
			return false;
		}
		int index = stops.size();
		if (number >= 0) {
			stops.add(new TabStop(number, at, 0)); // keeps the opening order
		}
		if (!parse(true)) {
			return false;
		}
		if (number >= 0) {
			stops.set(index, new TabStop(number, at, out.length() - at));
		} else if (vars.containsKey(id)) {
			out.setLength(at);
			out.append(vars.get(id));
			stops.subList(index, stops.size()).clear();
		}
		return true;
	}

	/** Parses the options of a choice up to {@code |}}, keeping the first. */
	private boolean choice(int number) {
		int at = out.length();
		boolean more = false;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c == '\\' && i < s.length() && ",|$}\\".indexOf(s.charAt(i)) >= 0) { //$NON-NLS-1$
				c = s.charAt(i++);
			} else if (c == '|') {
				if (!eat('}')) {
					return false;
				}
				stops.add(new TabStop(number, at, out.length() - at));
				return true;
			} else if (c == ',') {
				more = true;
				continue;
			}
			if (!more) {
				out.append(c);
			}
		}
		return false;
	}

	private boolean eat(char c) {
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	/**
	 * Links the tab stops of {@code expansion}, just inserted at {@code offset}
	 * in the viewer, selecting the first; exits at {@code $0} or the end.
	 */
	public static void enterLinkedMode(ITextViewer viewer, int offset, Expansion expansion) {
		IDocument doc = viewer.getDocument();
		int end = offset + expansion.text().length();
		if (doc == null || offset < 0 || end > doc.getLength()) {
			return;
		}
		int exit = end;
		TreeMap<Integer, List<TabStop>> byNumber = new TreeMap<>();
		for (TabStop t : expansion.tabStops()) {
			if (t.number() == 0 && exit == end) {
				exit = offset + t.offset();
			} else if (t.number() > 0) {
				byNumber.computeIfAbsent(t.number(), n -> new ArrayList<>()).add(t);
			}
		}
		try {
			LinkedModeModel model = new LinkedModeModel();
			List<Position> taken = new ArrayList<>();
			LinkedPosition first = null;
			for (List<TabStop> group : byNumber.values()) {
				LinkedPositionGroup linked = new LinkedPositionGroup();
				for (TabStop t : group) {
					int start = offset + t.offset();
					if (taken.stream().anyMatch(p -> p.overlapsWith(start, t.length()))) {
						continue;
					}
					LinkedPosition position = new LinkedPosition(doc, start, t.length(),
							linked.isEmpty() ? taken.size() : LinkedPositionGroup.NO_STOP);
					try {
						linked.addPosition(position);
					} catch (BadLocationException e) {
						continue; // its text differs from the group's
					}
					taken.add(position);
					if (first == null) {
						first = position;
					}
				}
				if (!linked.isEmpty()) {
					model.addGroup(linked);
				}
			}
			if (first == null) {
				viewer.setSelectedRange(exit, 0);
				return;
			}
			model.forceInstall();
			LinkedModeUI ui = new LinkedModeUI(model, viewer);
			ui.setExitPosition(viewer, exit, 0, Integer.MAX_VALUE);
			ui.setCyclingMode(LinkedModeUI.CYCLE_WHEN_NO_PARENT);
			ui.enter();
			viewer.setSelectedRange(first.getOffset(), first.getLength());
		} catch (BadLocationException e) {
			// the document changed: nothing to link
		}
	}
}
