package com.ixnotec.speechkit;

public class GrammarDefinition {
}
