package com.ixnotec.dragon.toolkit.language;

public class LanguageEvent {
}
