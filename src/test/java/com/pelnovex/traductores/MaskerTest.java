package com.pelnovex.traductores;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MaskerTest {

    @Test
    void everyMarkerKindGoesOutAsATokenAndComesBackInItsNewPlace() {
        String source = "§aPress %1$s_ & {key}: $(item)<b>Craft</b>&r 100%%\nline_two";
        Masker.Masked m = Masker.mask(source);
        assertEquals("⟦1⟧Press ⟦2⟧_ & ⟦3⟧: ⟦4⟧⟦5⟧Craft⟦6⟧⟦7⟧ 100⟦8⟧\nline_two", m.text());
        assertEquals(List.of("§a", "%1$s", "{key}", "$(item)", "<b>", "</b>", "&r", "%%"), m.tokens());

        // el modelo cambia el orden de las fichas: cada código vuelve con su ficha
        String translated = "⟦1⟧⟦5⟧Fabricar⟦6⟧⟦7⟧ ⟦4⟧: pulsa ⟦2⟧_ & ⟦3⟧ 100⟦8⟧\nlínea_dos";
        assertEquals("§a<b>Fabricar</b>&r $(item): pulsa %1$s_ & {key} 100%%\nlínea_dos",
                Masker.unmask(translated, m.tokens()));
        // una ficha escrita en el original también se protege, y no choca con las nuevas
        assertEquals("%s y ⟦1⟧", Masker.unmask("⟦2⟧ y ⟦1⟧", Masker.mask("⟦1⟧ %s").tokens()));
    }

    @Test
    void brokenTokensGiveNull() {
        List<String> tokens = List.of("%s", "%d");
        assertNull(Masker.unmask("Tienes ⟦1⟧", tokens));            // falta ⟦2⟧
        assertNull(Masker.unmask("⟦1⟧ ⟦1⟧ ⟦2⟧", tokens));           // repetida
        assertNull(Masker.unmask("⟦1⟧ ⟦2⟧ ⟦3⟧", tokens));           // inventada
        assertNull(Masker.unmask(null, tokens));                     // sin traducción
    }
}
