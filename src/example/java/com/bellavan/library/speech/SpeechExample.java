/*
 * Speaks one text through a TextToSpeech engine and reports the outcome through SpeechProgress,
 * which turns utterance progress into a single completed-or-not callback.
 */
package com.bellavan.library.speech;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the LiveCode script's part: speaks the text given by -Dtext and prints whether speech
 * completed.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample
{
    @Test
    public void speak()
    {
        TextToSpeech t_tts = new TextToSpeech(RuntimeEnvironment.getApplication(), null);
        SpeechProgress t_progress = new SpeechProgress();
        t_progress.setOnSpeechCompletionListener(new SpeechProgress.OnSpeechCompletionListener()
        {
            public void onSpeechCompletion(boolean p_completed)
            {
                System.out.println("speech completed: " + p_completed);
            }
        });
        t_tts.setOnUtteranceProgressListener(t_progress);
        t_tts.speak(System.getProperty("text"), TextToSpeech.QUEUE_FLUSH, null, "livecode");
        // The completion is posted to the main looper, as SpeechProgressTest shows, so nothing
        // prints until this idle runs the queue.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
