package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * Persistent record of translations that failed, keyed by entry and remembered against the exact
 * English text and service it failed for. An entry that already failed {@link #MAX_RUNS} times
 * is skipped. A change to the source text or to the service starts its count over.
 */
public final class FailureLog {

	public static final int MAX_RUNS = 3;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private static final class Entry {

		/** English text the failures were for. */
		String o;

		/** API URL + model the failures were for; a service/model switch clears the history. */
		String ai;

		/** Number of recorded failures. */
		int n;
	}

	private final Path file;
	private final Map<String, Entry> entries;
	private boolean dirty;

	/** Fingerprint of the translating service; a different one starts a fresh history. */
	public static String aiId(Config cfg) {
		// Joined with a space; changing either the URL or the model gives a new id and a fresh
		// count.
		return cfg.apiUrl + " " + cfg.model;
	}

	/**
	 * @param target e.g. {@code es_es}; each target keeps its own history file.
	 */
	public FailureLog(String target) {
		file = Config.DIR.resolve("fallidos_" + target + ".json");
		Map<String, Entry> loaded = null;
		try {
			if (Files.exists(file)) {
				loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8),
						new TypeToken<TreeMap<String, Entry>>() {
						}.getType());
			}
		} catch (Exception e) {
			// A corrupt history only costs rediscovering which keys fail.
			TraductorES.LOG.warn("[Traductor ES] {} dañado, se empieza de cero", file.getFileName());
		}
		entries = loaded != null ? loaded : new TreeMap<>();
		// Hand-edited or partial entries without text or service are dropped, so the equals calls
		// below cannot hit null.
		entries.values().removeIf(e -> e == null || e.o == null || e.ai == null);
	}

	/** Whether this entry already failed {@link #MAX_RUNS} times for the same text and service. */
	public synchronized boolean shouldSkip(String ns, String key, String text, String ai) {
		Entry e = entries.get(ns + ":" + key);
		// Skips only after MAX_RUNS failures with the same text and service; a change to either
		// stops the skipping.
		return e != null && e.n >= MAX_RUNS && e.o.equals(text) && e.ai.equals(ai);
	}

	public synchronized void failed(String ns, String key, String text, String ai) {
		Entry e = entries.get(ns + ":" + key);
		// A changed text or service replaces the record, so the count starts again at 1.
		if (e == null || !e.o.equals(text) || !e.ai.equals(ai)) {
			e = new Entry();
			e.o = text;
			e.ai = ai;
			entries.put(ns + ":" + key, e);
		}
		// dirty marks unsaved changes; save() writes only when it is set.
		e.n++;
		dirty = true;
	}

	public synchronized void succeeded(String ns, String key) {
		if (entries.remove(ns + ":" + key) != null) {
			dirty = true;
		}
	}

	/** Writes the history through a temporary file; a failure is only logged. */
	public synchronized void save() {
		if (!dirty) {
			return;
		}
		try {
			Files.createDirectories(file.getParent());
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, GSON.toJson(entries), StandardCharsets.UTF_8);
			// If writing fails, dirty stays true, so the next save() tries again.
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			dirty = false;
		} catch (IOException e) {
			TraductorES.LOG.error("[Traductor ES] No se pudo guardar {}", file.getFileName(), e);
		}
	}
}
