/*
 * Checks how SpeechProgress reports utterances: a finished utterance and each onError overload
 * give one call to the listener, on the main looper and only once that looper runs its queue. With
 * no listener set, nothing is queued.
 */
package com.bellavan.library.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechProgressTest
{
    private final List<Boolean> m_heard = new ArrayList<>();
    private final SpeechProgress m_progress = new SpeechProgress();

    private void listen()
    {
        m_progress.setOnSpeechCompletionListener(p_completed -> {
            // Because the listener checks its own thread, every test that hears an event also
            // checks that it arrived on the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            m_heard.add(p_completed);
        });
    }

    private void speak()
    {
        TextToSpeech t_tts = new TextToSpeech(RuntimeEnvironment.getApplication(), null);
        t_tts.setOnUtteranceProgressListener(m_progress);
        shadowOf(Looper.getMainLooper()).idle();
        t_tts.speak("Asset checked in", TextToSpeech.QUEUE_FLUSH, null, "utterance");
    }

    @Test
    public void finishedUtteranceReportsTrueOnTheMainLooper()
    {
        listen();
        speak();
        // speak() has returned, yet nothing has been heard, because the completion waits on the
        // main looper until the idle below.
        assertTrue(m_heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), m_heard);
    }

    @Test
    public void bothErrorOverloadsReportFalse()
    {
        listen();
        m_progress.onError("utterance");
        m_progress.onError("utterance", TextToSpeech.ERROR_SYNTHESIS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, false), m_heard);
    }

    @Test
    public void withoutListenerNothingIsPosted()
    {
        speak();
        shadowOf(Looper.getMainLooper()).idle();
        m_progress.onError("utterance");
        // An onError with no listener leaves the main looper idle, so SpeechProgress posts nothing
        // at all, not even a task that looks for a listener later.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
