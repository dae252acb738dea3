package com.ixnotec.speechkit;

public interface RecognizedPhrase {
}
