package com.ixnotec.dragon.toolkit.vocalizer;

public interface NativeVocalizer {
}
