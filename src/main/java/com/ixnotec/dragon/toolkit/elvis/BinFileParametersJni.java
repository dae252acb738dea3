/*
 * Two package-private mutable fields with no methods; they stay null and 0 until assigned.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** The language and rate a model file is for, as the native engine reads them from it. */
class BinFileParametersJni {
    String _languageCode;
    int _sampleRate;
}
