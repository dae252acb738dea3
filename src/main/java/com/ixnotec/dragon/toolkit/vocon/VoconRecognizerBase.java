package com.ixnotec.dragon.toolkit.vocon;

public class VoconRecognizerBase {
}
