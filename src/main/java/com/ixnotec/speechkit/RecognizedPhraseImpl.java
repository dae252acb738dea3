package com.ixnotec.speechkit;

public class RecognizedPhraseImpl {
}
