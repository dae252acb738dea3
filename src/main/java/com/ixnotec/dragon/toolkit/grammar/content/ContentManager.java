package com.ixnotec.dragon.toolkit.grammar.content;

public class ContentManager {
}
