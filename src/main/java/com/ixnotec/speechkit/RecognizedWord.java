package com.ixnotec.speechkit;

public interface RecognizedWord {
}
