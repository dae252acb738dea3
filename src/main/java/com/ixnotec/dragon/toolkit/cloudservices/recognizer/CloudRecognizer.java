package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

public class CloudRecognizer {
}
