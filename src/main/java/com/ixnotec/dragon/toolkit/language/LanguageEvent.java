/*
 * Holds only the Listener that reports completion with a success flag.
 */
package com.ixnotec.dragon.toolkit.language;

/** The application's language changed; components adapt and say when they are done. */
public class LanguageEvent {
    public interface Listener {
        void onComplete(boolean success);
    }
}
