package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/**
 * Tarea 15: la guía, abierta con el botón «Guía» del panel: las páginas pasan y «Copiar prompt»
 * deja en el portapapeles el prompt para pedirle ayuda a una IA.
 */
class GuideJobTest {

    @Test
    void pagesTurnAndThePromptIsCopied() {
        TestGame.wipe();
        TestGame.config(TestGame.ai("translategemma:12b"), "translategemma:12b",
                "\"setupDone\": true, \"autoStart\": false");
        GameHost host = TestGame.start("es_ar");
        host.perform("/traductor panel");
        TestGame.click(host, "Guía");

        String first = host.perform("screen");
        int pages = Integer.parseInt(match(first, "«1 / (\\d+)»"));
        assertTrue(first.contains("«¿Qué hace?»") && first.contains("botón «< Anterior» inactivo")
                && first.contains("botón «Copiar prompt» oculto"), first);

        TestGame.click(host, "Siguiente >");
        String second = host.perform("screen");
        // el tema que no entra en una página sigue en la siguiente
        assertTrue(second.contains("«2 / " + pages + "»") && second.contains("«¿Qué hace? (cont.)»")
                && second.contains("«Traduce lo que falta»") && !second.contains("«< Anterior» inactivo"), second);

        // el último tema del índice: el de pedir ayuda a una IA
        TestGame.click(host, "11. Ayuda con una IA");
        TestGame.click(host, "Copiar prompt");
        String last = host.perform("screen");
        assertTrue(last.contains("«" + pages + " / " + pages + "»") && last.contains("botón «Siguiente >» inactivo")
                && last.contains("botón «¡Copiado!»"), last);
        String copied = host.client().field_1774.clipboard();
        assertEquals(HelpPrompt.TEXT, copied);
        // el prompt llega sin la sangría del código
        assertTrue(copied.startsWith("Quiero instalar") && copied.contains("\n- \"Se acabó el cupo\""), copied);
    }

    private static String match(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex + "\n" + text);
        return m.group(1);
    }
}
