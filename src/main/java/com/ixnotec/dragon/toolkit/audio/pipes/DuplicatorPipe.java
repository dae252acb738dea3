package com.ixnotec.dragon.toolkit.audio.pipes;

/** Gives each chunk of its source to every one of its sinks, so that several consumers can share one source. */
public class DuplicatorPipe<T> extends SimplePipe<T> {
}
