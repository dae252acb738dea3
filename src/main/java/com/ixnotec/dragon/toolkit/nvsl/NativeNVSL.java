package com.ixnotec.dragon.toolkit.nvsl;

public interface NativeNVSL {
}
