package com.pelnovex.traductores;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cambia los códigos del texto ({@code %s}, {@code §a}, {@code &a}, {@code {0}}, {@code $(item)},
 * {@code <b>}) por fichas ⟦1⟧, ⟦2⟧… antes de mandarlo a la IA, y los devuelve a su lugar en la
 * traducción. Así el modelo no puede traducirlos ni romperlos: solo tiene que copiar cada ficha
 * una vez.
 */
final class Masker {

    /** El texto con fichas y los códigos originales; el índice 0 es ⟦1⟧. */
    record Masked(String text, List<String> tokens) {}

    /**
     * Los mismos marcadores que compara {@link Validator#check}, en una sola expresión para
     * tomarlos en el orden en que aparecen. Va también una ficha ⟦n⟧ escrita en el original, para
     * que no se confunda con las nuestras. Los resaltados _ y los saltos de línea quedan a la vista.
     */
    private static final Pattern CODE = Pattern.compile(String.join("|", "⟦\\d+⟧",
            Validator.PRINTF.pattern(), Validator.FORMAT.pattern(), Validator.AMP_FORMAT.pattern(),
            Validator.BRACES.pattern(), Validator.PATCHOULI.pattern(), Validator.TAGS.pattern()));

    /** Una ficha en la respuesta del modelo. */
    private static final Pattern TOKEN = Pattern.compile("⟦(\\d+)⟧");

    private Masker() {}

    static Masked mask(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        Matcher m = CODE.matcher(text);
        while (m.find()) {
            tokens.add(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement("⟦" + tokens.size() + "⟧"));
        }
        m.appendTail(sb);
        return new Masked(sb.toString(), tokens);
    }

    /**
     * Devuelve los códigos a su lugar; null si la traducción falta o si alguna ficha se perdió,
     * se repitió o no existía.
     */
    static String unmask(String translated, List<String> tokens) {
        if (translated == null) return null;
        boolean[] seen = new boolean[tokens.size()];
        StringBuilder sb = new StringBuilder();
        Matcher m = TOKEN.matcher(translated);
        while (m.find()) {
            int i;
            try {
                i = Integer.parseInt(m.group(1)) - 1;
            } catch (NumberFormatException e) {
                return null; // un número enorme: inventada
            }
            if (i < 0 || i >= seen.length || seen[i]) return null; // inventada o repetida
            seen[i] = true;
            m.appendReplacement(sb, Matcher.quoteReplacement(tokens.get(i)));
        }
        m.appendTail(sb);
        for (boolean s : seen) if (!s) return null; // perdida
        return sb.toString();
    }
}
