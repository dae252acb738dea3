/*
 * Parses an MSML XML string, supplied at construction, and pulls out several values: the first
 * dialogstart element's target, type and name, the first play element's iterate, barge and cleardb
 * settings, and the first media element's video URI, video format and audio URI. Nothing is parsed
 * until parseDialogStart is called, so until then the getters return the field defaults. parseXml
 * turns the string into a DOM Document, and parseDialogStart walks it, writing each value into a
 * field as it goes.
 */
package com.norvato.tlsipsdk.object;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MsmlDialog {
    private String msmlString;
    /**
     * iterate starts as "forever", but parseDialogStart overwrites it with the play element's
     * attribute. That is the empty string when the attribute is absent.
     */
    private String iterate = "forever", targetId = null, msmlType = null, msmlName = null;
    private String videoUri = null,videoFormat = null, audioUri = null;
    private boolean isBarge = false;
    private boolean isCleardb = false;

    public MsmlDialog(String msmlDialog) {
        this.msmlString = msmlDialog;
    }

    /**
     * On any builder or parse error it prints the stack trace and returns null. Callers must treat
     * null as a failed parse.
     */
    private Document parseXml(String xmlString) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // 停用外部實體, 避免 XXE; 不支援時沿用預設
        try {
            // If either setFeature call is rejected, the rest of this block is skipped and parsing
            // continues with the factory's defaults.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
        DocumentBuilder dBuilder = null;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(xmlString)));
            return doc;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getIterate() {
        return iterate;
    }

    public boolean isBarge() {
        return isBarge;
    }

    public boolean isCleardb() {
        return isCleardb;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getMsmlType() {
        return msmlType;
    }

    public String getMsmlName() {
        return msmlName;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public String getVideoFormat() {
        return videoFormat;
    }

    public String getAudioUri() {
        return audioUri;
    }

    /**
     * Returns true when there is no dialogstart element at all, leaving every field at its
     * default. Fields written before a false return keep their new values, so a failed parse can
     * leave the object partly filled.
     */
    public boolean parseDialogStart() {
        Document doc = parseXml(msmlString);
        if (doc == null)
            return false;

        NodeList dialogNodeList = doc.getElementsByTagName("dialogstart");
        for (int i = 0; i < dialogNodeList.getLength(); i++) {
            Node dialogNode = dialogNodeList.item(i);
            if (dialogNode.getNodeType() == Node.ELEMENT_NODE) {
                Element dialogElement = (Element) dialogNode;
                // getAttribute returns an empty string, not null, for an absent attribute, so
                // these fields become "" rather than staying null.
                targetId = dialogElement.getAttribute("target");
                msmlType = dialogElement.getAttribute("type");
                msmlName = dialogElement.getAttribute("name");

                NodeList playNodeList = dialogElement.getElementsByTagName("play");
                if (playNodeList.getLength() > 0) {
                    Element playElement = (Element) playNodeList.item(0);
                    iterate = playElement.getAttribute("iterate");

                    // The factory is not namespace-aware by default, so the prefixed name
                    // cvd:barge is matched literally as an attribute name.
                    String bargeValue = playElement.getAttribute("cvd:barge");
                    // Anything other than a case-insensitive "false" counts as true, including an
                    // absent attribute. For example, "FALSE" gives false, while "no" or "" give
                    // true.
                    isBarge = !bargeValue.toLowerCase().equals("false") ? true : false;

                    String cleardbValue = playElement.getAttribute("cvd:cleardb");
                    isCleardb = !cleardbValue.toLowerCase().equals("false") ? true : false;

                    NodeList mediaNodeList = playElement.getElementsByTagName("media");
                    if (mediaNodeList.getLength() != 0) {
                        Element mediaElement = (Element) mediaNodeList.item(0);
                        // Requires video and audio children with the uri and format attributes. If
                        // any is missing, parseDialogStart returns false.
                        try {
                            // item(0) is null when the child element is missing, and getNamedItem
                            // is null when the attribute is missing. Either makes the chained call
                            // throw NullPointerException.
                            videoUri = mediaElement.getElementsByTagName("video").item(0).getAttributes().getNamedItem("uri").getNodeValue();
                            videoFormat = mediaElement.getElementsByTagName("video").item(0).getAttributes().getNamedItem("format").getNodeValue();
                            audioUri = mediaElement.getElementsByTagName("audio").item(0).getAttributes().getNamedItem("uri").getNodeValue();
                        } catch (NullPointerException e) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                // Only the first dialogstart element node is processed; any later ones are
                // ignored.
                break;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        // Includes the full raw msmlString, so the output grows with the input document.
        return "objMSML{" +
                "msmlString='" + msmlString + '\'' +
                ", iterate='" + iterate + '\'' +
                ", isBarge=" + isBarge +
                ", isCleardb=" + isCleardb +
                ", targetId='" + targetId + '\'' +
                ", msmlType='" + msmlType + '\'' +
                ", msmlName='" + msmlName + '\'' +
                ", videoURI='" + videoUri + '\'' +
                ", videoFormat='" + videoFormat + '\'' +
                ", audioURI='" + audioUri + '\'' +
                '}';
    }
}
