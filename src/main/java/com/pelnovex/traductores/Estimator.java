/*
 * Walks each namespace that is not excluded and takes its en_us texts. Texts already covered by a
 * real official translation, trivial texts, texts found in another Spanish variant (when enabled)
 * and texts whose cached translation passes validation are all dropped. What remains is counted
 * once per distinct English text. A namespace counts as a mod when at least one of its texts
 * remains.
 */
package com.pelnovex.traductores;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts how many unique, uncached texts the current settings would send to the service,
 * and in how many mods.
 */
public final class Estimator {

	public record Result(int texts, int mods) {
		public String duration(Config cfg) {
			// Zero texts returns "nada" without asking ServiceGuide for an estimate.
			return texts == 0 ? "nada" : ServiceGuide.estimate(cfg).duration(texts);
		}
	}

	private Estimator() {
	}

	public static Result estimate(Map<String, Map<String, Map<String, String>>> lang, String target, Config cfg) {
		TranslationCache cache = new TranslationCache(target);
		// Deduplicates by English text alone: "Stone" left in two mods adds one text but two mods.
		Set<String> uniqueTexts = new HashSet<>();
		int mods = 0;
		for (Map.Entry<String, Map<String, Map<String, String>>> ns : lang.entrySet()) {
			if (cfg.excludedNamespaces.contains(ns.getKey())) {
				continue;
			}
			Map<String, Map<String, String>> langs = ns.getValue();
			Map<String, String> source = langs.getOrDefault("en_us", Map.of());
			Map<String, String> official = langs.getOrDefault(target, Map.of());
			boolean any = false;
			for (Map.Entry<String, String> kv : source.entrySet()) {
				String key = kv.getKey();
				String text = kv.getValue();
				if (official.containsKey(key) && !Validator.isEnglishCopy(text, official.get(key))) {
					continue; // the mod already ships a translation
				}
				if (Validator.isTrivial(text)) {
					continue; // nothing worth translating
				}
				if (cfg.useSpanishVariants && inVariant(langs, target, key, text)) {
					continue; // another Spanish variant already has it
				}
				String cached = cache.get(ns.getKey(), key, text);
				// A cached translation that fails validation still counts, because it would be
				// sent again.
				if (cached != null && Validator.check(text, cached) == null) {
					continue;
				}
				uniqueTexts.add(text);
				any = true;
			}
			if (any) {
				mods++;
			}
		}
		return new Result(uniqueTexts.size(), mods);
	}

	private static boolean inVariant(Map<String, Map<String, String>> langs, String target, String key,
			String english) {
		for (String v : SpanishTarget.fallbacks(target)) {
			Map<String, String> m = langs.get(v);
			// A variant entry that only copies the English does not count as translated.
			if (m != null && m.containsKey(key) && !Validator.isEnglishCopy(english, m.get(key))) {
				return true;
			}
		}
		return false;
	}
}
