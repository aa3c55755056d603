package com.pelnovex.traductores;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Capitaliza como Minecraft.
 * <p>
 * En los nombres en Title Case del inglés, la traducción al español solo
 * lleva mayúscula al inicio, en nombres propios, siglas y palabras con
 * mayúsculas internas. Qué palabras van siempre con mayúscula y cuáles en
 * minúscula se aprende de los nombres oficiales de bloques, objetos,
 * entidades y biomas, contando solo las palabras que no abren el nombre.
 */
public final class Capitalization {

  private final Set<String> upper;
  private final Set<String> lower;

  private Capitalization(Set<String> upper, Set<String> lower) {
    this.upper = upper;
    this.lower = lower;
  }

  /** Punto de partida sin aprender: nombres con mayúscula y préstamos en minúscula. */
  public static final Capitalization DEFAULT = new Capitalization(
      Set.of("Nether", "End", "Wither"),
      Set.of("redstone", "ender", "magma", "acacia", "lava"));

  /**
   * Aprende las capitalizaciones de un lenguaje oficial.
   * @param official entradas oficiales (clave → texto en español)
   */
  public static Capitalization learn(Map<String, String> official) {
    Set<String> up = new HashSet<>(DEFAULT.upper);
    Set<String> low = new HashSet<>(DEFAULT.lower);
    // Solo nombres de bloques, objetos, entidades y biomas.
    for (var e : official.entrySet()) {
      String k = e.getKey();
      // Only these key families are read, so UI text and descriptions do not teach casing rules.
      if (!k.startsWith("block.") && !k.startsWith("item.")
          && !k.startsWith("entity.") && !k.startsWith("biome.")) continue;
      Matcher m = WORD.matcher(e.getValue());
      boolean first = true;
      while (m.find()) {
        String w = m.group();
        // The first word is capitalised by sentence rule, so it says nothing about the word itself
        // and is not counted.
        if (!first) {
          // A word seen both ways ends up in both sets; keepAsIs then favours lower.
          if (Character.isUpperCase(w.charAt(0))) up.add(w);
          else low.add(w.toLowerCase(Locale.ROOT));
        }
        first = false;
      }
    }
    return new Capitalization(up, low);
  }

  // ---------------------------------------------------------------
  // Aplicación
  // ---------------------------------------------------------------

  /**
   * Corrige la capitalización dentro de una traducción guiándose por su
   * original inglés. Útil también sin instancia aprendida (DEFAULT).
   */
  public static String fix(String english, String translation) {
    return DEFAULT.apply(english, translation);
  }

  private static final Pattern WORD = Pattern.compile("\\p{L}[\\p{L}'’]*");
  private static final Set<String> SMALL = Set.of(
      "a", "an", "the", "of", "and", "or", "for", "to", "in", "on", "at", "by", "with", "from");
  /** Formato/marcadores donde cambiar mayúsculas es riesgoso → no tocar. */
  private static final Pattern FORMATTED = Pattern.compile("[§&%{}<>$\\\\\\n\\[\\]]");

  public String apply(String english, String translation) {
    // Solo nombres compactos en Title Case; con códigos de formato no se toca.
    if (english == null || translation == null || !isTitleCaseName(english)) return translation;
    // Formatting codes, placeholders and markup could have case-sensitive meaning, so any such
    // character leaves the text untouched.
    if (FORMATTED.matcher(translation).find()) return translation;

    // Palabras del original inglés: se conservan tal cual.
    Set<String> keep = new HashSet<>();
    Matcher em = WORD.matcher(english);
    // The part before an apostrophe is kept too, so "Steve's" also preserves a plain "Steve".
    while (em.find()) { keep.add(em.group()); keep.add(em.group().split("['’]")[0]); }

    StringBuilder out = new StringBuilder(translation.length());
    Matcher m = WORD.matcher(translation);
    int last = 0;
    boolean first = true;
    while (m.find()) {
      String w = m.group();
      out.append(translation, last, m.start());
      // The first word and words after ":", " -", dashes or "(" keep their capital.
      boolean sentenceStart = first || endsPhrase(out);
      out.append(sentenceStart || keepAsIs(w, keep)
          ? w : Character.toLowerCase(w.charAt(0)) + w.substring(1));
      last = m.end();
      first = false;
    }
    out.append(translation.substring(last));
    return out.toString();
  }

  /** Tras «:», « -», un guion largo o «(» la palabra cuenta como inicio de frase. */
  private static boolean endsPhrase(StringBuilder sb) {
    String s = sb.toString().stripTrailing();
    return s.endsWith(":") || s.endsWith(" -") || s.endsWith("—") || s.endsWith("–") || s.endsWith("(");
  }

  private boolean keepAsIs(String w, Set<String> english) {
    if (!Character.isUpperCase(w.charAt(0))) return true;   // ya en minúscula
    String lw = w.toLowerCase(Locale.ROOT);
    // A learned capital word is kept only if it was never also seen lowercase in official names.
    if (upper.contains(w) && !lower.contains(lw)) return true;   // Nombre propio
    if (lower.contains(lw)) return false;             // Préstamo → minúscula
    if (english.contains(w)) return true;             // Nombre propio inglés
    // A single capital letter is not treated as an acronym; its case is lowered.
    if (w.length() > 1 && w.equals(w.toUpperCase(Locale.ROOT))) return true; // Siglas
    for (int i = 1; i < w.length(); i++)
      if (Character.isUpperCase(w.charAt(i))) return true;   // MediKit, CoFH
    return false;                                     // Mayúscula de arranque sobrante → fuera
  }

  /** Jerga compacta en Title Case: 2–8 palabras de contenido, todas capitalizadas. */
  static boolean isTitleCaseName(String english) {
    String s = english.strip();
    // Ending punctuation marks a sentence, not a name.
    if (s.isEmpty() || s.endsWith(".") || s.endsWith("!") || s.endsWith("?")) return false;
    int words = 0;
    int capitalized = 0;
    Matcher m = WORD.matcher(s);
    while (m.find()) {
      String w = m.group();
      // No cuentan las palabras chicas ni las pegadas detrás de un número («2x»).
      if ((m.start() > 0 && Character.isDigit(s.charAt(m.start() - 1)))
          || SMALL.contains(w.toLowerCase(Locale.ROOT))) continue;
      words++;
      if (Character.isUpperCase(w.charAt(0))) capitalized++;
    }
    // Example: "Block of Iron" has two content words, both capitalised, so it qualifies; "Block of
    // iron" does not.
    return words >= 2 && words <= 8 && capitalized == words;
  }
}
