package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

public class TtsSpec {
}
