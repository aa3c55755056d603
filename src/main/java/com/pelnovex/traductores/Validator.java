package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Señales sobre una traducción.
 *
 * <p>{@link #check} detecta un código o marcador <b>distinto</b> entre la
 * traducción y el original. Un {@code %s} de menos no es una diferencia de
 * estilo: es un texto que muestra el código en vez de los datos.
 *
 * <p>{@link #isTrivial}, {@link #words} y {@link #related} miden si un texto
 * necesita traductor y cuánto se parece a otro.
 */
public final class Validator {
    private Validator() {}

    /**
     * Covers java.util.Formatter placeholders, including positional ones such as %1$s and %.2f,
     * plus %% itself.
     */
    static final Pattern PRINTF = Pattern.compile("%(?:\\d+\\$)?[-#+0,(]*\\d*(?:\\.\\d+)?[sdfxXcbeEgGo%]");
    static final Pattern FORMAT = Pattern.compile("§[0-9a-fk-orA-FK-OR]");
    static final Pattern AMP_FORMAT = Pattern.compile("&[0-9a-fk-orA-FK-OR]");
    /**
     * Braces with 1 to 40 non-space characters count; "{ }" or a long block in braces do not.
     */
    static final Pattern BRACES = Pattern.compile("\\{[^{}\\s]{1,40}}");
    static final Pattern PATCHOULI = Pattern.compile("\\$\\([^)]{0,60}\\)");
    static final Pattern TAGS = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9_:#-]{0,30}>");
    /**
     * Guiones bajos de resaltado: uno que abre una palabra o uno que la
     * cierra (tras letra, número o puntuación). Los de adentro de un
     * identificador ({@code generate_power}) no cuentan.
     */
    static final Pattern HIGHLIGHT = Pattern.compile(
            "(?<![\\p{L}\\p{N}])_(?=[\\p{L}\\p{N}])|(?<=[\\p{L}\\p{N}.!?)])_(?![\\p{L}\\p{N}])");

    /** @return descripción del problema, o {@code null} si la traducción está bien. */
    public static String check(String source, String translated) {
        if (translated == null) return "sin traducción";
        // A blank translation is accepted only when the original is blank too.
        if (translated.isBlank() && !source.isBlank()) return "traducción vacía";

        // The checks run in a fixed order and only the first mismatch is reported.
        String why = compare("marcadores %", PRINTF, source, translated);
        if (why == null) why = compare("códigos §", FORMAT, source, translated);
        if (why == null) why = compare("códigos &", AMP_FORMAT, source, translated);
        if (why == null) why = compare("marcadores {}", BRACES, source, translated);
        if (why == null) why = compare("marcadores $()", PATCHOULI, source, translated);
        if (why == null) why = compare("etiquetas <>", TAGS, source, translated);
        if (why == null) why = compare("resaltados _ _", HIGHLIGHT, source, translated);

        // Se miden las DOS formas de salto: el real y el "\n" literal de 2 caracteres.
        if (why == null && count(source, '\n') != count(translated, '\n'))
            why = NEWLINES;
        if (why == null && literalNewlines(source) != literalNewlines(translated))
            why = NEWLINES;
        return why;
    }

    /** Cuántos {@code \n} de 2 caracteres hay. */
    private static int literalNewlines(String text) {
        int n = 0;
        // Steps by 2 so each "\\n" is counted once.
        for (int i = text.indexOf("\\n"); i >= 0; i = text.indexOf("\\n", i + 2)) n++;
        return n;
    }

    /** Motivo que devuelve {@link #check} cuando no coinciden los saltos de línea. */
    public static final String NEWLINES = "saltos de línea distintos";

    /** ¿Esa traducción es una copia del inglés? Una traducción {@code null} no lo es. */
    public static boolean isEnglishCopy(String english, String spanish) {
        return spanish != null && looksUntranslated(english, spanish);
    }

    /**
     * ¿La traducción es igual al original y, quitados los marcadores
     * {@code %}, {@code §} y {@code $()}, quedan al menos dos palabras de tres
     * letras o más? Textos cortos iguales (un nombre propio) no cuentan.
     */
    public static boolean looksUntranslated(String source, String translated) {
        if (!source.equals(translated)) return false;
        String words = PRINTF.matcher(source).replaceAll(" ");
        words = FORMAT.matcher(words).replaceAll(" ");
        words = PATCHOULI.matcher(words).replaceAll(" ");
        int count = 0;
        // Splitting a blank string gives a single empty element, which counts as zero words.
        for (String w : words.trim().split("\\s+"))
            if (w.codePoints().filter(Character::isLetter).count() >= 3) count++;
        return count >= 2;
    }

    private static String compare(String label, Pattern pattern, String a, String b) {
        List<String> ta = tokens(pattern, a);
        List<String> tb = tokens(pattern, b);
        return ta.equals(tb) ? null : label + " distintos: " + ta + " → " + tb;
    }

    private static List<String> tokens(Pattern pattern, String text) {
        List<String> out = new ArrayList<>();
        Matcher m = pattern.matcher(text);
        while (m.find()) out.add(m.group());
        // Only the multiset of tokens is compared: "%s de %d" against "%d de %s" passes.
        Collections.sort(out); // el orden distinto entre idiomas no es un error
        return out;
    }

    private static int count(String text, char ch) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == ch) n++;
        return n;
    }

    /** Lo que no son palabras para traducir: URLs, códigos &, ids con namespace, identificadores y palabras con dígitos. */
    private static final Pattern NOT_WORDS = Pattern.compile(
            "https?://\\S+|&[0-9a-fk-orA-FK-OR]|\\b[a-z0-9_.-]+:[a-z0-9_/.-]+\\b"
                    + "|\\b[a-z0-9]+(?:[_.][a-z0-9]+)+\\b|\\b[a-z]+[A-Z]\\w*(?:\\(\\))?|\\b(?=\\w*\\d)\\w+\\b");
    /** Un número romano solo (II, IV): no hay nada que traducir. */
    private static final Pattern ROMAN = Pattern.compile(
            "^M{0,4}(?:CM|CD|D?C{0,3})(?:XC|XL|L?X{0,3})(?:IX|IV|V?I{0,3})$");
    /** Una "palabra" para un traductor: dos letras o más seguidas, o siglas con puntos ({@code U.S.}). */
    private static final Pattern WORD = Pattern.compile("\\p{L}{2,}|(?:\\p{Lu}\\.){2,}");

    /**
     * ¿No tiene nada que un traductor deba decir?
     *
     * <p>Se quitan los marcadores y lo que no son palabras; una mayúscula
     * sola no se considera trivial.
     */
    public static boolean isTrivial(String s) {
        String rest = PATCHOULI.matcher(BRACES.matcher(FORMAT.matcher(PRINTF.matcher(s).replaceAll(""))
                .replaceAll("")).replaceAll("")).replaceAll("");
        rest = NOT_WORDS.matcher(rest).replaceAll(" ").strip();
        // A lone capital letter is kept as something to translate before the WORD test, which
        // needs two letters and would call it trivial.
        if (rest.length() == 1 && rest.charAt(0) >= 'A' && rest.charAt(0) <= 'Z') return false;
        // An empty rest also matches ROMAN, so a string left with nothing once markers are removed
        // is trivial.
        if (ROMAN.matcher(rest).matches()) return true;
        return !WORD.matcher(rest).find();
    }

    // ── El parecido, que en realidad es vecindad ───────────────────────────

    /** Palabras de cuatro letras o más: las que cuentan para el parecido. */
    private static final Pattern LONG_WORD = Pattern.compile("\\p{L}{4,}");
    /**
     * Common English four-letter words are ignored so they alone never make two texts related.
     */
    private static final Set<String> COMMON = Set.of("with", "from", "this",
            "that", "your", "have", "when", "will", "into", "more", "than");

    /** ¿Comparten al menos una palabra larga que no sea de las comunes? */
    public static boolean related(String a, String b) {
        Set<String> words = words(a);
        words.retainAll(words(b));
        return !words.isEmpty();
    }

    /**
     * Returns a new mutable set; related relies on this when it calls retainAll.
     */
    public static Set<String> words(String s) {
        Set<String> out = new HashSet<>();
        Matcher m = LONG_WORD.matcher(s);
        while (m.find()) {
            String w = m.group().toLowerCase(Locale.ROOT);
            if (!COMMON.contains(w)) out.add(w);
        }
        return out;
    }
}
