package cc.obvino.app;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

//Native text-to-speech through the installed engines: the best
//installed voice for the page's language; if the engine lacks the
//language, every other installed engine is tried before the page is
//told that no voice is available.
final class Voice {

    /**
     * Utterance id of the final chunk; only its completion is reported to the page.
     */
    private static final String LAST = "haae-last";

    private final Context context;
    private final WebView web;
    private TextToSpeech tts;
    private boolean ready;
    private String waiting;
    private String waitingLang;
    /**
     * Engines already tried for the current text; a new text starts with none.
     */
    private final Set<String> tried = new HashSet<>();

    Voice(Context context, WebView web) {
        this.context = context;
        this.web = web;
    }

    void speak(String text, String lang) {
        waiting = text;
        waitingLang = lang;
        tried.clear();
        // The first call opens the default engine, and the text waits for its init callback. A
        // newer call before then replaces the waiting text.
        if (tts == null) open(null);
        else if (ready) flush();
    }

    private void open(String engine) {
        ready = false;
        tts = new TextToSpeech(context, status -> {
            ready = status == TextToSpeech.SUCCESS;
            // A failed init drops the engine and still reports done, so the page does not wait
            // forever.
            if (!ready) { tts = null; done(); return; }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {}
                public void onDone(String id) { if (LAST.equals(id)) done(); }
                // An error on any chunk reports done.
                public void onError(String id) { done(); }
            });
            // Records the engine in use so the fallback loop skips it.
            tried.add(engine == null ? tts.getDefaultEngine() : engine);
            if (waiting != null) flush();
        }, engine);
    }

    private void flush() {
        Locale locale = locale(waitingLang);
        // Negative results mean the language is missing or unsupported.
        if (tts.isLanguageAvailable(locale) < 0) {
            //Language missing: try the next engine not tried yet.
            for (TextToSpeech.EngineInfo engine : tts.getEngines()) {
                if (tried.add(engine.name)) {
                    // The waiting text is kept, so the new engine's init callback flushes it.
                    tts.shutdown();
                    open(engine.name);
                    return;
                }
            }
            //No engine has the language: tell the page.
            tts.shutdown();
            tts = null;
            ready = false;
            tried.clear();
            waiting = null;
            web.post(() -> web.evaluateJavascript("window.haaeNoVoice&&window.haaeNoVoice()", null));
            done();
            return;
        }
        tts.setLanguage(locale);
        pickBestVoice(locale);
        String text = waiting;
        waiting = null;
        say(text);
    }

    //The highest-scoring installed voice for the language.
    private void pickBestVoice(Locale locale) {
        try {
            android.speech.tts.Voice best = null;
            for (android.speech.tts.Voice voice : tts.getVoices()) {
                if (voice.getLocale() == null
                    || !locale.getLanguage().equals(voice.getLocale().getLanguage())
                    || (voice.getFeatures() != null && voice.getFeatures().contains("notInstalled"))) continue;
                if (best == null || score(voice, locale) > score(best, locale)) best = voice;
            }
            if (best != null) tts.setVoice(best);
        } catch (RuntimeException ignored) {}
    }

    private static int score(android.speech.tts.Voice v, Locale locale) {
        // Quality dominates. Quality 400 and latency 300 give 3700; a matching country adds 5, and
        // needing the network subtracts 3.
        int s = v.getQuality() * 10 - v.getLatency();
        if (locale.getCountry().equals(v.getLocale().getCountry())) s += 5;
        if (v.isNetworkConnectionRequired()) s -= 3;
        return s;
    }

    //Language code to Locale; anything unknown falls back to US English.
    private static Locale locale(String code) {
        if (code == null) return Locale.US;
        return switch (code) {
            case "de" -> Locale.GERMANY;
            case "fr" -> Locale.FRANCE;
            case "es" -> new Locale("es", "ES");
            case "it" -> Locale.ITALY;
            case "zh" -> Locale.SIMPLIFIED_CHINESE;
            default -> Locale.US;
        };
    }

    //Chunk under the engine's per-utterance limit; the first chunk
    //flushes the queue, the rest are queued after it.
    private void say(String text) {
        // A cut found exactly at index max yields a chunk of max+1 chars, hence the -1.
        List<String> chunks = split(text, TextToSpeech.getMaxSpeechInputLength() - 1);
        for (int i = 0; i < chunks.size(); i++) {
            int mode = i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            tts.speak(chunks.get(i), mode, null, i == chunks.size() - 1 ? LAST : "haae-" + i);
        }
    }

    void stop() {
        waiting = null;
        if (tts != null && ready) tts.stop();
    }

    void close() {
        if (tts != null) tts.shutdown();
    }

    private void done() {
        web.post(() -> web.evaluateJavascript("window.haaeSpoken&&window.haaeSpoken()", null));
    }

    private static List<String> split(String text, int max) {
        List<String> out = new ArrayList<>();
        while (text.length() > max) {
            int cut = text.lastIndexOf(". ", max);           //sentence,
            // A sentence break in the first half is passed over in favour of a later word break.
            if (cut < max / 2) cut = text.lastIndexOf(' ', max); //else word
            // No usable break means a hard cut of exactly max chars.
            if (cut <= 0) cut = max - 1;
            // Example with max 10: "Hi there. Bye now" splits into "Hi there." and " Bye now".
            out.add(text.substring(0, cut + 1));
            text = text.substring(cut + 1);
        }
        out.add(text);
        return out;
    }
}
