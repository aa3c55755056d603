package com.pelnovex.traductores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.AiServer;
import standin.GameHost;
import standin.Out;

/**
 * Tarea 17: el servicio retiró el modelo elegido en plena corrida. La corrida lo aprende
 * (ModelStatus), pasa a otro modelo del mismo servicio y termina.
 *
 * <p>En una dirección propia un 404 no se toma como del modelo (puede ser una ruta mal escrita),
 * así que el servicio de reemplazo escucha donde escucha LM Studio: localhost:1234.
 */
class RetiredModelJobTest {

    @Test
    void switchesToAnotherModelOfTheServiceAndFinishes() throws IOException {
        TestGame.wipe();
        AiServer.start(1234, List.of("llama3.1:8b"), null, "translategemma:12b");
        TestGame.write("config/traductor_es/config.json", "{\"apiUrl\": \"" + Preset.LM_STUDIO.url
                + "\", \"model\": \"translategemma:12b\", \"setupDone\": true, \"autoStart\": false}");
        TestGame.lang("alpha", "en_us", "{\"item.alpha.iron_gear\": \"Iron Gear\", \"item.alpha.gold_plate\": \"Gold Plate\"}");
        GameHost host = TestGame.start("es_ar");

        int mark = Out.mark();
        host.perform("/traductor iniciar");
        TestGame.finish(host);

        assertTrue(Out.since(mark).contains("[aviso] Traductor ES — No se puede usar translategemma:12b. Sigue con llama3.1:8b."),
                Out.since(mark));
        assertEquals(ModelStatus.State.RETIRED, ModelStatus.get(Preset.LM_STUDIO.url, "translategemma:12b").state());
        assertEquals(TranslationJob.State.DONE, Traductor.job().state);
        String pack = TestGame.read("config/traductor_es/pack/assets/alpha/lang/es_ar.json");
        assertTrue(pack.contains("\"item.alpha.iron_gear\": \"Engranaje de hierro\"")
                && pack.contains("\"item.alpha.gold_plate\": \"Placa de oro\""), pack);
        assertTrue(TestGame.read("config/traductor_es/config.json").contains("\"model\": \"llama3.1:8b\""));
    }
}
