package com.ixnotec.dragon.toolkit.vocalizer;

public class VocalizerModelInfo {
}
