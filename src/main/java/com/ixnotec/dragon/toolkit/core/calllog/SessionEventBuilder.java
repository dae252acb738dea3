package com.ixnotec.dragon.toolkit.core.calllog;

/** Builds a child event of a SessionEvent. */
public interface SessionEventBuilder {
}
