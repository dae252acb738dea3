package com.ixnotec.dragon.toolkit.core.calllog;

public interface SessionEventBuilder {
}
