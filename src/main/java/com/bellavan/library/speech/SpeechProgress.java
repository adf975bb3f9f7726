/*
 * Turns text-to-speech utterance progress callbacks into one completion event: onDone reports
 * true, both onError overloads report false, and onStart reports nothing. Each event is posted to
 * the main looper, so the listener runs on the UI thread whichever thread the engine calls from;
 * with no listener set, events are dropped.
 */
package com.bellavan.library.speech;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;

/**
 * This class listens to the utterance progress listener and posts OnSpeechCompletionListener events
 * based on speech state.
 */
class SpeechProgress extends UtteranceProgressListener
{
    public static final String TAG = "livecode.speech";

    private OnSpeechCompletionListener m_completion_listener = null;

    public SpeechProgress()
    {
        
    }
    
    public void setOnSpeechCompletionListener(OnSpeechCompletionListener p_completion_listener)
    {
        m_completion_listener = p_completion_listener;
    }

    
    @Override
    public void onDone(String utteranceId)
    {
        postListener(true);
    }

    @Override
    public void onError(String utteranceId)
    {
        postListener(false);
    }
    
    /**
     * This overload carries an error code, which is ignored, so it gives the same false result as
     * the one-argument form.
     */
    @Override
    public void onError(String utteranceId, int errorCode)
    {
        postListener(false);
    }

	@Override
    public void onStart(String utteranceId)
    {
        
    }


	/**
	 * p_completed is final so the posted Runnable can capture it.
	 */
	private void postListener(final boolean p_completed)
    {
        if (m_completion_listener != null)
        {
            // Make sure we notify any listeners in the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    m_completion_listener.onSpeechCompletion(p_completed);
                }
            });
        }
    }
    
    
    public interface OnSpeechCompletionListener
    {
        public void onSpeechCompletion(boolean p_completed);
    }
}
