/*
 * Holds one piece of text to speak and the pause to insert after it, in the unit of COMMA_PAUSE
 * and FULLSTOP_PAUSE. The one-argument constructor gives a zero pause.
 */
package com.jalrabex.android.tts;

public class Utterance {
    
    public static final long COMMA_PAUSE = 150;
    public static final long FULLSTOP_PAUSE = 300;
    
    public String text = null;
    public long pause = 0L;

    public Utterance(String _text, long _pause) {
        text = _text;
        pause = _pause;
    }
    
    public Utterance(String _text) {
        this(_text, 0);
    }

}
