package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7529;
import net.minecraft.class_7919;

/**
 * Lists every cached AI translation plus the user's corrections, with a search box and a
 * one-line preview per entry. Clicking an entry opens an editor where the Spanish text can be
 * fixed; the fix is saved to correcciones.json and applied.
 *
 * <p>Loading the list reads the whole cache, so it happens off the client thread; the screen
 * itself only filters and paginates in-memory data on each keystroke.
 */
public class CorrectionScreen extends BaseScreen {

	/** One line the user may want to fix: English source, AI text and optional correction. */
	private static final class Entry {
		final String ns;
		final String key;
		/** English source; empty when only a correction exists. */
		final String original;
		/** AI translation; empty when there is none. */
		final String ai;
		/** Manual correction, or null when there is none. */
		String corrected;
		/**
		 * Lowercased concatenation used for substring search. The correction can change while the
		 * screen is open, so it is searched apart.
		 */
		final String haystack;
		/** Alphabetical sort key: leading codes and non-letter/digit characters removed, lowercased. */
		final String sortKey;

		Entry(String ns, String key, String original, String ai, String corrected) {
			this.ns = ns;
			this.key = key;
			this.original = original;
			this.ai = ai;
			this.corrected = corrected;
			// Leading colour codes and punctuation are stripped so "§e[Gold] Ingot" sorts under
			// "gold"; an entry with empty original sorts first with key "".
			this.sortKey = SORT_PREFIX.matcher(original).replaceFirst("").toLowerCase(Locale.ROOT);
			// Original, AI text and "ns:key" are joined with newlines so a query can never match
			// across two fields.
			this.haystack = (original + "\n" + ai + "\n" + ns + ":" + key).toLowerCase(Locale.ROOT);
		}

		String current() {
			return corrected != null ? corrected : ai;
		}
	}

	private static final Pattern SECTION = Pattern.compile("§([0-9a-fk-orA-FK-OR])");
	private static final Pattern AMP_CODE = Pattern.compile("&[0-9a-fk-orA-FK-OR]");
	/** Marker shown in the editor instead of §, picked per entry so it doesn't collide with &amp; codes in the text. */
	private String codeMark = "&";
	/**
	 * Strips any run of §x/&x codes and non-letter, non-digit characters from the start only;
	 * "§6§l> Iron" gives "Iron".
	 */
	private static final Pattern SORT_PREFIX = Pattern.compile("^(?:[§&][0-9a-fk-orA-FK-OR]|[^\\p{L}\\p{N}])+");

	private final class_437 parent;
	/**
	 * Null until the loader thread finishes; written once from that thread and read on the client
	 * thread, hence volatile.
	 */
	private volatile List<Entry> entries;
	private volatile String loadError;

	private final List<Entry> matches = new ArrayList<>();
	private String query;
	private int page;

	private int width;
	private int left;
	private int perPage;
	private class_342 search;
	private final List<class_4185> rows = new ArrayList<>();
	private class_4185 prev;
	private class_4185 next;

	private Entry editing;
	private class_7529 editor;
	private String warning;
	private String draft;
	private boolean confirmWarning;
	private String status;

	public CorrectionScreen(class_437 parent, String query) {
		super(class_2561.method_43470("Corregir traducciones"));
		this.parent = parent;
		this.query = query == null ? "" : query;
		load();
	}

	/**
	 * When no Spanish target resolves, the error and an empty list are set at once, so the screen
	 * shows the error instead of "Cargando…".
	 */
	private void load() {
		class_310 mc = class_310.method_1551();
		String target = SpanishTarget.resolve(Config.get().targetLanguage, mc.field_1690.field_1883);
		if (target == null) {
			loadError = "El juego no está en español: elegí tu español en Opciones → Idioma.";
			entries = List.of();
			return;
		}
		Thread t = new Thread(() -> {
			try {
				Map<String, Map<String, String>> corrections = Corrections.load();
				List<Entry> out = new ArrayList<>();
				new TranslationCache(target).loadAll().forEach((ns, m) -> m.forEach((key, e) -> {
					if (Validator.isTrivial(e.o)) {
						return; // nothing worth correcting
					}
					out.add(new Entry(ns, key, e.o, e.t, corrections.getOrDefault(ns, Map.of()).get(key)));
				}));
				// Corrections without a cached translation have no English source to show;
				// keep them visible so they can still be reviewed or removed.
				corrections.forEach((ns, m) -> m.forEach((key, text) -> {
					// Linear scan per correction, so this step is quadratic in the number of
					// entries; it only runs once per load.
					if (out.stream().noneMatch(e -> e.ns.equals(ns) && e.key.equals(key))) {
						out.add(new Entry(ns, key, "", "", text));
					}
				}));
				// Stable sort, so entries with equal sort keys keep cache order, followed by
				// correction-only entries.
				out.sort(Comparator.comparing(e -> e.sortKey));
				entries = out;
			} catch (Exception e) {
				loadError = "No se pudo leer lo traducido: " + e.getMessage();
				entries = List.of();
			}
			// The list is published through the volatile field first, then rebuilt on the client
			// thread; refresh ignores the call while the editor is open.
			mc.execute(this::refresh);
		}, "Traductor ES - correcciones");
		// Daemon so a slow cache read never keeps the game from exiting.
		t.setDaemon(true);
		t.start();
	}

	@Override
	protected void method_25426() {
		// The content column is at most 460 pixels wide and keeps a 12-pixel margin on each side.
		width = Math.min(field_22789 - 24, 460);
		left = (field_22789 - width) / 2;
		rows.clear();
		if (editing != null) {
			// A rebuild (a new window size, say) keeps what the user typed.
			if (editor != null) draft = editor.method_44405();
			initEditor();
		} else {
			initList();
		}
	}

	private void initList() {
		search = new class_342(field_22793, left, 26, width, 20, class_2561.method_43470("Buscar"));
		search.method_1880(200);
		search.method_1852(query);
		search.method_47404(class_2561.method_43470("Buscá en inglés o en español (nombre, descripción, mod…)")
				.method_27692(class_124.field_1063));
		search.method_1863(s -> {
			query = s;
			page = 0;
			refresh();
		});
		method_37063(search);
		method_48265(search);

		// At least 3 rows per page; rows start at y 52, and 34 pixels are kept for the bottom bar,
		// 24 pixels per row.
		perPage = Math.max(3, (field_22790 - 52 - 34) / 24);
		int by = field_22790 - 28;
		prev = method_37063(class_4185.method_46430(class_2561.method_43470("<"), b -> {
			page--;
			refresh();
		}).method_46434(left, by, 20, 20).method_46431());
		next = method_37063(class_4185.method_46430(class_2561.method_43470(">"), b -> {
			page++;
			refresh();
		}).method_46434(left + 24, by, 20, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), b -> method_25419())
				.method_46434(left + width - 100, by, 100, 20).method_46431());
		refresh();
	}

	private void initEditor() {
		Entry e = editing;
		// The editor box starts below the wrapped original, which takes at most six lines.
		int boxTop = originalBottom() + 16;
		int by = field_22790 - 28;
		// The box is at least 40 pixels high and shrinks by 34 when a warning must fit under it.
		int boxH = Math.max(40, (by - 22) - boxTop - (warning != null ? 34 : 0));

		editor = new class_7529(field_22793, left, boxTop, width, boxH,
				class_2561.method_43470("Escribí la traducción correcta"),
				class_2561.method_43470("Traducción"));
		editor.method_44402(10000);
		// Show §x codes with a typeable marker (¤ when the text already uses &x codes);
		// saved back to its real §x form.
		codeMark = AMP_CODE.matcher(e.original + e.current()).find() ? "¤" : "&";
		// A draft exists only after a rebuild of the open editor; it keeps what the user typed.
		editor.method_44400(draft != null ? draft : visibleCodes(e.current()));
		method_37063(editor);
		method_48265(editor);

		class_4185 save = method_37063(class_4185.method_46430(class_2561.method_43470("Guardar"), b -> save())
				.method_46434(left + width - 90, by, 90, 20).method_46431());
		save.method_47400(class_7919.method_47407(class_2561.method_43470(
				"Se guarda en correcciones.json y se aplica enseguida.")));
		method_37063(class_4185.method_46430(class_2561.method_43470("Cancelar"), b -> closeEditor(null))
				.method_46434(left + width - 184, by, 90, 20).method_46431());
		// Offered only when there is both a correction and an AI text to go back to.
		if (e.corrected != null && !e.ai.isEmpty()) {
			method_37063(class_4185.method_46430(class_2561.method_43470("Volver a la de la IA"), b -> restore())
					.method_46434(left, by, 130, 20).method_46431());
		}
	}

	private int originalBottom() {
		int lines = Math.min(6,
				Math.max(1, field_22793.method_1728(class_2561.method_43470(editing.original), width).size()));
		return 46 + lines * (field_22793.field_2000 + 1);
	}

	private void refresh() {
		// Also runs before initList has built the search box when the loader finishes early; the
		// guard stops it from touching null buttons.
		if (editing != null || search == null) {
			return;
		}
		for (class_4185 b : rows) {
			method_37066(b);
		}
		rows.clear();
		// Read once into a local so the volatile field cannot change between the null check and
		// the loop.
		List<Entry> all = entries;
		matches.clear();
		if (all == null) {
			return;
		}
		String q = query.trim().toLowerCase(Locale.ROOT);
		for (Entry e : all) {
			if (q.isEmpty() || e.haystack.contains(q)
					|| e.corrected != null && e.corrected.toLowerCase(Locale.ROOT).contains(q)) {
				matches.add(e);
			}
		}
		// Ceiling division: 25 matches at 10 per page give 3 pages; an empty list still counts as
		// one page.
		int pages = Math.max(1, (matches.size() + perPage - 1) / perPage);
		// Clamped because a new query or a smaller window can leave the page past the end.
		page = Math.max(0, Math.min(page, pages - 1));
		int y = 52;
		for (int i = page * perPage; i < Math.min(matches.size(), (page + 1) * perPage); i++) {
			Entry e = matches.get(i);
			rows.add(method_37063(new Row(left, y, width, 22, e, b -> openEditor(e))));
			y += 24;
		}
		prev.field_22763 = page > 0;
		next.field_22763 = page < pages - 1;
	}

	private void openEditor(Entry e) {
		editing = e;
		draft = null;
		warning = null;
		confirmWarning = false;
		status = null;
		method_41843();
	}

	private void closeEditor(String message) {
		editing = null;
		draft = null;
		warning = null;
		editor = null;
		status = message;
		method_41843();
	}

	/**
	 * Shows {@code text} in the warning area and rebuilds the screen so the text box shrinks
	 * to make room for the warning. The typed text is kept as {@link #draft}
	 * so rebuilding never loses what the user wrote. Later calls only update the wording.
	 */
	private void showWarning(String text) {
		// Only the first warning rebuilds the layout; later ones just change the text, which keeps
		// the box size and the draft.
		boolean relayout = warning == null;
		warning = text;
		if (relayout) {
			method_41843();
		}
	}

	private String visibleCodes(String s) {
		// The marker is quoted so that "$" or "\\" cannot be read as a group reference in the
		// replacement.
		return SECTION.matcher(s).replaceAll(Matcher.quoteReplacement(codeMark) + "$1");
	}

	private String realCodes(String s) {
		// \\Q..\\E makes the marker literal; "&a" becomes "§a", while a lone marker not followed
		// by a code stays as typed.
		return s.replaceAll("\\Q" + codeMark + "\\E([0-9a-fk-orA-FK-OR])", "§$1");
	}

	private void save() {
		Entry e = editing;
		String text = realCodes(editor.method_44405());
		if (text.isBlank()) {
			showWarning("La traducción está vacía. Si querés volver a la de la IA, usá «Volver a la de la IA».");
			return;
		}
		String problem = e.original.isEmpty() ? null : Validator.check(e.original, text);
		// The first save with a format mismatch only warns; confirmWarning lets the second press
		// go through. It is reset only when the editor is opened again.
		if (problem != null && !confirmWarning) {
			confirmWarning = true;
			showWarning("Ojo: " + visibleCodes(problem)
					+ " respecto del original (colores, %s, {0}…). Puede verse mal. Tocá Guardar otra vez para guardarla igual.");
			return;
		}
		try {
			// Saving exactly the AI's text means "go back to it": drop the entry instead of
			// storing a duplicate.
			if (text.equals(e.ai)) {
				Corrections.remove(e.ns, e.key);
			} else {
				Corrections.put(e.ns, e.key, text);
			}
			e.corrected = text.equals(e.ai) ? null : text;
			TraductorES.LOG.info("[Traductor ES] Corrección guardada: {}:{}", e.ns, e.key);
			closeEditor(applied(e));
		} catch (Exception ex) {
			showWarning("No se pudo guardar: " + ex.getMessage());
		}
	}

	private void restore() {
		Entry e = editing;
		try {
			Corrections.remove(e.ns, e.key);
			e.corrected = null;
			closeEditor(applied(e));
		} catch (Exception ex) {
			showWarning("No se pudo guardar: " + ex.getMessage());
		}
	}

	/** Status message shared by save and restore. */
	private static String applied(Entry e) {
		// False means a translation run is in progress and the correction takes effect once it
		// finishes.
		if (!Traductor.applyCorrections()) {
			return "Guardado. Se aplica cuando termine la traducción en curso.";
		}
		if (e.ns.equals(FtbQuests.NS)) {
			return "Guardado. Las misiones se ven al volver a entrar al mundo.";
		}
		return "Guardado y aplicado.";
	}

	@Override
	public void method_25419() {
		if (editing != null) {
			closeEditor(null);
		} else {
			field_22787.method_1507(parent);
		}
	}

	@Override
	public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
		super.method_25394(g, mouseX, mouseY, delta);
		if (editing != null) {
			renderEditor(g);
			return;
		}
		g.method_51433(field_22793, "Corregir traducciones", left, 10, UiKit.GOLD, true);
		List<Entry> all = entries;
		String info;
		if (loadError != null) {
			info = loadError;
		} else if (all == null) {
			info = "Cargando…";
		} else if (all.isEmpty()) {
			info = "Todavía no hay nada traducido por la IA.";
		} else if (matches.isEmpty()) {
			info = "Nada coincide con la búsqueda.";
		} else {
			int pages = Math.max(1, (matches.size() + perPage - 1) / perPage);
			info = Traductor.fmt(matches.size()) + " textos · página " + (page + 1) + " de " + pages;
		}
		g.method_51433(field_22793, field_22793.method_27523(info, width - 160), left + 50, field_22790 - 22,
				UiKit.MUTED, false);
		if (status != null) {
			g.method_51433(field_22793, field_22793.method_27523(status, width - 120), left + 150, 10,
					UiKit.GREEN, false);
		}
		if (all != null && all.isEmpty() && loadError == null) {
			UiKit.wrappedCentered(g, field_22793,
					class_2561.method_43470("Cuando la IA traduzca algo, aparece acá para corregirlo."),
					field_22789 / 2, 62, width, UiKit.MUTED);
		}
	}

	private void renderEditor(class_332 g) {
		Entry e = editing;
		g.method_51433(field_22793, "Corregir · " + sourceLabel(e.ns), left, 10, UiKit.GOLD, true);
		g.method_51433(field_22793, field_22793.method_27523(e.ns + ":" + e.key, width), left, 22,
				UiKit.DIM, false);
		g.method_51433(field_22793, "Original", left, 36, UiKit.MUTED, false);
		int y = 46;
		int shown = 0;
		for (class_5481 line : field_22793.method_1728(class_2561.method_43470(
				e.original.isEmpty() ? "(texto oficial, sin original guardado)" : visibleCodes(e.original)), width)) {
			// Shows the same six lines at most as originalBottom reserves, so the label and editor
			// line up with it.
			if (++shown > 6) {
				break;
			}
			g.method_51430(field_22793, line, left, y, UiKit.WHITE, false);
			y += field_22793.field_2000 + 1;
		}
		String label = e.corrected != null ? "Tu corrección" : "Traducción de la IA";
		if (SECTION.matcher(e.original + e.current()).find()) {
			label = label + "  ·  " + codeMark + "9, " + codeMark + "r… son colores: dejalos en su lugar";
		}
		g.method_51433(field_22793, field_22793.method_27523(label, width), left, originalBottom() + 4,
				UiKit.MUTED, false);
		if (warning != null && editor != null) {
			UiKit.wrapped(g, field_22793, class_2561.method_43470(warning), left,
					editor.method_46427() + editor.method_25364() + 13, width, UiKit.YELLOW);
		}
	}

	/**
	 * Human-friendly origin of an entry for the list and editor: "Misiones" for FTB Quests,
	 * "Libro: &lt;mod&gt; · &lt;book&gt;" for other {@code @} sources, otherwise the namespace itself.
	 */
	static String sourceLabel(String ns) {
		if (ns.equals(FtbQuests.NS)) {
			return "Misiones";
		}
		if (ns.startsWith("@")) {
			// "@x/mod/book" gives mod "mod" and book "book"; with no "/" both are the whole
			// namespace, so no book part is shown.
			String[] parts = ns.split("/");
			String mod = parts.length > 1 ? parts[1] : ns;
			String book = parts[parts.length - 1];
			return "Libro: " + mod + (book.equals(mod) ? "" : " · " + book);
		}
		return ns;
	}

	/** One list row: English on top, then the current Spanish text; whole row opens the editor. */
	private class Row extends class_4185 {

		private final Entry e;

		Row(int x, int y, int w, int h, Entry e, class_4185.class_4241 onPress) {
			super(x, y, w, h, class_2561.method_43470(e.original), onPress, field_40754);
			this.e = e;
		}

		private String oneLine(String s) {
			// Replaces real newlines and the escaped two-character "\\n" sequence, so each row
			// stays on one line.
			return s.replace('\n', ' ').replace("\\n", " ");
		}

		@Override
		protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
			int x = method_46426();
			int y = method_46427();
			int w = method_25368();
			int h = method_25364();
			boolean hover = method_25367();
			g.method_25294(x, y, x + w, y + h, hover ? -7697782 : -16777216);
			g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, hover ? -13420996 : -14408149);
			class_327 font = class_310.method_1551().field_1772;
			String tag = (e.corrected != null ? "★ " : "") + sourceLabel(e.ns);
			// The tag is capped at 110 pixels; the rest of the row width, minus 18 pixels of
			// padding, goes to the text.
			int tagW = Math.min(110, font.method_1727(tag));
			int textW = w - tagW - 18;
			g.method_51433(font, font.method_27523(oneLine(e.original), textW), x + 5, y + 3,
					UiKit.DIM, false);
			g.method_51433(font, font.method_27523(oneLine(e.current()), textW), x + 5, y + 13,
					e.corrected != null ? UiKit.GOLD : UiKit.WHITE, false);
			g.method_51433(font, font.method_27523(tag, tagW), x + w - tagW - 5, y + 8,
					e.corrected != null ? UiKit.GOLD : UiKit.MUTED, false);
		}
	}
}
