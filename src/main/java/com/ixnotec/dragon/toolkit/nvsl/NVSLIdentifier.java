/*
 * Declares the callback interfaces for each step an identifier runs, from loading and release
 * through enrollment, identification results and group storage, plus signal updates. Failures
 * reach the enrollment and result listeners as an NVSLError, while initialization and group steps
 * report only a success flag.
 */
package com.ixnotec.dragon.toolkit.nvsl;

/** Speaker enrollment, speaker identification and language detection; listeners are called on the creating thread. */
public abstract class NVSLIdentifier {
    public interface InitializeListener {
        void onLoaded(NVSLIdentifier identifier, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(NVSLIdentifier identifier);
    }

    public interface SignalListener {
        void onUpdate(NVSLAudioInfo audioInfo);
    }

    public interface EnrollmentListener {
        void onComplete();

        void onError(NVSLError error);
    }

    public interface ResultListener {
        void onResult(NVSLResult result);

        void onError(NVSLError error);
    }

    /** A group was created, loaded, saved or deleted (success) or not. */
    public interface GroupListener {
        void onDone(NVSLGroup group, boolean success);
    }

    public abstract void enableVerboseAndroidLogging(boolean enable);

    /** Ends the audio of the current operation; its result still comes. */
    public abstract void stopListening();
}
