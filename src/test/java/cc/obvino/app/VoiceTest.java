/*
 * Tests the page's speech calls under Robolectric's TextToSpeech shadow, which finishes engine
 * setup only when a test calls its init listener, so speak is followed by init. The tests check
 * voice choice within a language, chunking of long text and its queue modes, the report when no
 * engine offers a language, retrying engines for a later text, and where long text is split.
 */
package cc.obvino.app;

import static cc.obvino.app.MainActivityTest.call;
import static cc.obvino.app.MainActivityTest.script;
import static cc.obvino.app.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    //The page speaks through HaaeNative; the engine then finishes its init.
    private static ShadowTextToSpeech speak(ActivityController<MainActivity> app, String text, String lang) throws Exception {
        call(app, "speak", text, lang);
        return init();
    }

    private static ShadowTextToSpeech init() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Each call finishes setup for the newest engine instance, so a test that moves on to
        // another engine calls this once per instance.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static Voice voice(String name, Locale locale, int quality, Set<String> features) {
        return new Voice(name, locale, quality, Voice.LATENCY_NORMAL, false, features);
    }

    @Test
    public void speaksInTheLanguagesBestVoiceInChunksThenTellsThePage() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        // The de-AT voice must win over the normal-quality de-DE one even though the language set
        // is Germany, so the choice looks across every voice of the language.
        Voice best = voice("de-at", new Locale("de", "AT"), Voice.QUALITY_VERY_HIGH, Set.of());
        ShadowTextToSpeech.addVoice(voice("de-de", Locale.GERMANY, Voice.QUALITY_NORMAL, Set.of()));
        ShadowTextToSpeech.addVoice(best);
        // This voice has the highest quality but carries the notInstalled feature, so it must be
        // passed over.
        ShadowTextToSpeech.addVoice(voice("de-missing", Locale.GERMANY, Voice.QUALITY_VERY_HIGH + 100, Set.of("notInstalled")));
        var app = start(new Intent(Intent.ACTION_MAIN));
        // 900 repeats of an 11-character sentence make 9900 characters, which must come out as
        // three chunks that join back into the exact text.
        String text = "Satz eins. ".repeat(900);
        var tts = speak(app, text, "de");
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());
        assertEquals(best, tts.getCurrentVoice());
        List<String> chunks = tts.getSpokenTextList();
        assertEquals(3, chunks.size());
        assertEquals(text, String.join("", chunks));
        // Chunks after the first are queued in add mode, so none interrupts another.
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        // Robolectric's engine reports each chunk done.
        assertEquals("window.haaeSpoken&&window.haaeSpoken()", script(app));
        call(app, "speak", "Kurz.", "de");
        // A new text starts in flush mode, dropping whatever of the earlier text is still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        call(app, "stopSpeaking");
        assertTrue(tts.isStopped());
    }

    @Test
    public void aLanguageNoEngineHasTellsThePage() throws Exception {
        var app = start(new Intent(Intent.ACTION_MAIN));
        var tts = speak(app, "Bonjour", "fr");
        // Runs one posted task to deliver the no-voice report, then reads the last script without
        // idling further.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("window.haaeNoVoice&&window.haaeNoVoice()", shadowOf(MainActivityTest.web(app)).getLastEvaluatedJavascript());
        // The engine lacking French is shut down and speaks nothing.
        assertTrue(tts.isShutdown());
        assertEquals(List.of(), tts.getSpokenTextList());
    }

    @Test
    public void aLaterTextTriesAgainTheEnginesTriedForAnEarlierOne() throws Exception {
        var app = start(new Intent(Intent.ACTION_MAIN));
        for (String name : List.of("a.tts", "b.tts")) {
            ResolveInfo engine = new ResolveInfo();
            engine.serviceInfo = new ServiceInfo();
            engine.serviceInfo.packageName = name;
            // Two engines answer the TTS service intent, in this order, so speech can move from
            // a.tts on to b.tts.
            shadowOf(app.get().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        }
        speak(app, "Bonjour", "fr");
        init(); // a.tts lacks French too, b.tts has it
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        init();
        call(app, "speak", "Hallo", "de"); // only a.tts has German
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        // This newest instance spoke only Hallo, so the German text went to a freshly created
        // engine, not the one that spoke French.
        assertEquals(List.of("Hallo"), init().getSpokenTextList());
    }

    @Test
    public void longTextSplitsAtASentenceElseAWordElseHard() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        var app = start(new Intent(Intent.ACTION_MAIN));
        // 3000 a's, a period, a space, then 2000 b's: the split must fall right after the period,
        // leaving the space to open the second chunk.
        String sentence = "a".repeat(3000) + ". " + "b".repeat(2000);
        var tts = speak(app, sentence, "en");
        // The expected first chunk ends with the space after the c's, 1000 + 2 + 2500 + 1 = 3503
        // characters, even though a period ends a sentence at 1001.
        String word = "a".repeat(1000) + ". " + "c".repeat(2500) + " " + "d".repeat(1500);
        call(app, "speak", word, "en");
        // 5000 x's hold no space or period, so the split is hard at 3999 characters, leaving 1001.
        call(app, "speak", "x".repeat(5000), "en");
        assertEquals(List.of(
            "a".repeat(3000) + ".", " " + "b".repeat(2000),
            "a".repeat(1000) + ". " + "c".repeat(2500) + " ", "d".repeat(1500),
            "x".repeat(3999), "x".repeat(1001)), tts.getSpokenTextList());
    }
}
