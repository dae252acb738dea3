package com.ixnotec.dragon.toolkit.nvsl;

public class NVSLAudioInfo {
}
