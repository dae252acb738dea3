// Stand-in for the vendor intercom stack's XML parameter builder (dxml, part of the "talk" library
// that can't be had): only what the app calls, handed on to dom4j. A path such as "/params/id"
// names the element to create or overwrite.
package com.ixdavo.v700;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class dxml {
    private final Document mDocument = DocumentHelper.createDocument();

    public void setText(String path, String text) {
        DocumentHelper.makeElement(mDocument, path).setText(text == null ? "" : text);
    }

    public void setInt(String path, int value) {
        setText(path, String.valueOf(value));
    }

    @Override
    public String toString() {
        return mDocument.getRootElement() == null ? "" : mDocument.getRootElement().asXML();
    }
}
