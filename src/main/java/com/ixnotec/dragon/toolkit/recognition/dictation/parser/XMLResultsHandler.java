package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

/** The results handler XMLSaxParser uses by default: the cloud's XML results are NLSML. */
class XMLResultsHandler extends NLSMLResultsHandler {
}
