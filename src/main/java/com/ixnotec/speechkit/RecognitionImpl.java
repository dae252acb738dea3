package com.ixnotec.speechkit;

public class RecognitionImpl {
}
