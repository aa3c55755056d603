package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TextPagesTest {

    /** Descompone el texto y devuelve los trozos a traducir, clave «/n» → texto. */
    private static Map<String, String> chunks(JsonObject o) {
        Map<String, String> out = new LinkedHashMap<>();
        TextPages.extract(o, out::put);
        return out;
    }

    /** Pone cada traducción en su trozo, como lo hace Books.apply, y vuelve a montar el texto. */
    private static String write(JsonObject o, List<String> translations) {
        int i = 0;
        for (String key : chunks(o).keySet()) o.addProperty(key.substring(1), translations.get(i++));
        return TextPages.write(o);
    }

    @Test
    void markdownKeepsStructureAndProtectedParts() throws IOException {
        String md = """
                ---
                title: "Getting Started"
                navigation: x
                ---
                # Power Basics

                Feed the `machine` with
                [energy](power.md) and ![icon](i.png) here.
                - First item
                  continued
                | Name | Cost |
                |------|------|
                | Wire | 5 |
                ```java
                code line text
                ```
                <div
                class="x">
                """;
        JsonObject o = TextPages.parse(new StringReader(md), TextPages.Kind.MARKDOWN);
        // Solo el título del front matter, la cabecera, el párrafo unido, el ítem y las celdas;
        // el código, los enlaces y las imágenes quedan como etiquetas numeradas.
        assertEquals(List.of("Getting Started", "Power Basics",
                "Feed the <t1> with <l3>energy</l3> and <t2> here.", "First item continued",
                "Name", "Cost", "Wire"), List.copyOf(chunks(o).values()));

        String out = write(o, List.of("Primeros pasos", "Conceptos de energía",
                "Alimentá la <t1> con <l3>energía</l3>\ny <t2> acá.", "Primer ítem seguido",
                "Nombre", "Costo", "Cable"));
        assertEquals("""
                ---
                title: "Primeros pasos"
                navigation: x
                ---
                # Conceptos de energía

                Alimentá la `machine` con [energía](power.md) y ![icon](i.png) acá.
                - Primer ítem seguido
                | Nombre | Costo |
                |------|------|
                | Cable | 5 |
                ```java
                code line text
                ```
                <div
                class="x">
                """, out);
    }

    @Test
    void ieLinesRestoreTagsAndDropInventedOnes() throws IOException {
        String txt = "<&recipe>Build the <link;ie:wires;copper wire;anchor> first.\\\n"
                + "<config;i;range> blocks of range.\n\n";
        JsonObject o = TextPages.parse(new StringReader(txt), TextPages.Kind.IE);
        assertEquals(Map.of("/0", "<t1>Build the <l3>copper wire</l3> first.<t2>",
                "/1", "<t4> blocks of range."), chunks(o));
        // Una etiqueta fuera de rango, un cierre </tN> y un enlace sin pareja se quitan.
        assertEquals("<&recipe>Construí primero el <link;ie:wires;cable de cobre;anchor>.\\\n"
                        + "<config;i;range> bloques de alcance.\n\n",
                write(o, List.of("<t1>Construí primero el <l3>cable de cobre</l3>.<t2><t9></t1>",
                        "<t4> bloques de alcance.<l3>")));
    }

    @Test
    void plainLinesAreOneChunkEachWithoutProtection() throws IOException {
        JsonObject o = TextPages.parse(new StringReader("Hello <b>x</b>\r\n\r\n42\r\nBye"), TextPages.Kind.LINES);
        assertEquals(Map.of("/0", "Hello <b>x</b>", "/3", "Bye"), chunks(o));
        assertEquals("Hola <b>x</b>\n\n42\nChau\n", write(o, List.of("Hola <b>x</b>", "Chau")));
    }
}
