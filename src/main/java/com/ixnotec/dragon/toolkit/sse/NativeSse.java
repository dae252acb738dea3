package com.ixnotec.dragon.toolkit.sse;

public interface NativeSse {
}
