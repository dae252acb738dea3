package com.ixnotec.speechkit;

/** Plays Audio objects one after another. */
public interface AudioPlayer {
    interface Listener {
        void onBeginPlaying(AudioPlayer player, Audio audio);

        void onFinishedPlaying(AudioPlayer player, Audio audio);
    }

    void setListener(Listener listener);

    /** Queues audio; a started player plays it when the audio before it is done. */
    void enqueue(Audio audio);

    /** Starts playing what is and will be queued. */
    void play();
}
