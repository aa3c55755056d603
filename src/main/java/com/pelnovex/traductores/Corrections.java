package com.pelnovex.traductores;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manual Spanish overrides, stored separately from the AI translations:
 *
 * <pre>{ "pneumaticcraft:block.pneumaticcraft.solar_compressor": "Compresor solar" }</pre>
 *
 * Keys are {@code namespace:translation-key}; keys starting with {@code _} are ignored.
 */
public final class Corrections {

	public static final Path FILE = Config.DIR.resolve("correcciones.json");

	private Corrections() {
	}

	/** Adds or replaces one correction on disk. Throws on I/O failure so the editor can report it. */
	public static void put(String ns, String key, String text) throws IOException {
		// Read, change and write the whole file for each edit, so a hand edit made since the last
		// load is kept.
		Map<String, String> all = raw();
		all.put(ns + ":" + key, text);
		save(all);
	}

	/** Removes one correction on disk; a no-op when it does not exist. */
	public static void remove(String ns, String key) throws IOException {
		Map<String, String> all = raw();
		if (all.remove(ns + ":" + key) != null) {
			save(all);
		}
	}

	private static Map<String, String> raw() throws IOException {
		// load() writes the example file when it is missing, so readString below finds a file.
		load(); // creates the example file when missing, so the path is real before first save
		Map<String, String> m = new Gson().fromJson(Files.readString(FILE, StandardCharsets.UTF_8),
				new TypeToken<LinkedHashMap<String, String>>() {
				}.getType());
		// An empty file parses to null in Gson, which is treated as having no corrections.
		return m == null ? new LinkedHashMap<>() : m;
	}

	private static void save(Map<String, String> all) throws IOException {
		Path tmp = FILE.resolveSibling("correcciones.json.tmp");
		Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(all),
				StandardCharsets.UTF_8);
		// The temporary file is renamed over the target, so a failed write leaves the old
		// correcciones.json unchanged.
		Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
	}

	public static Map<String, Map<String, String>> load() {
		Map<String, Map<String, String>> out = new HashMap<>();
		try {
			if (!Files.exists(FILE)) {
				Files.createDirectories(Config.DIR);
				Map<String, String> example = new LinkedHashMap<>();
				example.put("_comentario", "Formato: \"namespace:clave\": \"texto\". Ejemplo: "
						+ "\"pneumaticcraft:block.pneumaticcraft.solar_compressor\": \"Compresor solar\". "
						+ "Las claves que empiezan con _ se ignoran.");
				Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(example),
						StandardCharsets.UTF_8);
				return out;
			}
			Map<String, String> m = new Gson().fromJson(Files.readString(FILE, StandardCharsets.UTF_8),
					new TypeToken<LinkedHashMap<String, String>>() {
					}.getType());
			if (m == null) {
				return out;
			}
			for (Map.Entry<String, String> e : m.entrySet()) {
				// The split is on the first ':', so the namespace never contains one but the key
				// may; sep <= 0 skips keys that have no namespace.
				int sep = e.getKey().indexOf(':');
				if (e.getKey().startsWith("_") || sep <= 0 || e.getValue() == null) {
					continue;
				}
				out.computeIfAbsent(e.getKey().substring(0, sep), k -> new HashMap<>())
						.put(e.getKey().substring(sep + 1), e.getValue());
			}
		} catch (Exception e) {
			TraductorES.LOG.error("[Traductor ES] correcciones.json inválido, se ignora", e);
		}
		return out;
	}
}
