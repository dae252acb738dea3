/*
 * Converts nested value trees between the toolkit's Data model and PDX sequences and dictionaries,
 * both ways, with one method set for the nmsp.client SDK and a parallel set for nmsp.client2. The
 * toPdx methods switch on each Data value's type code, build PDX containers through the
 * NMASResource passed in, and recurse for nested containers. The fromPdx methods walk a PDX
 * container by index or key and hand each element to an overloaded addFromPdx, which converts it,
 * appends it and recurses back for nested containers. Unhandled type codes are dropped: silently
 * toward PDX, with a logged warning toward Data. The class keeps no state.
 */
package com.ixnotec.dragon.toolkit.cloudservices.util;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource;

import java.util.Enumeration;
import java.util.Map;

/**
 * Utility class to convert between PDX and Data types.
 */
public final class PdxConverter {
    /**
     * Convert a given Sequence to PDX type.
     * 
     * @param seq
     *            The sequence to convert.
     * @param res
     *            The NMASResource needed to create the PDX type.
     * @return The converted type.
     */
    public static Sequence sequenceToPdx(Data.Sequence seq, NMASResource res) {
        // Every container in the output, nested ones included, is created from this same res,
        // because res is passed down each recursive call. An empty input yields an empty PDX
        // sequence.
        Sequence pdxSeq = res.createPDXSequence();

        // Data type codes: 192 integer, 4 bytes, 193 UTF-8 string, 22 ASCII string,
        // 16 sequence, 224 dictionary, 7 boolean, 6 double; others are skipped
        for (Data val : seq.getValues()) {
            // Each cast assumes getType agrees with the value's runtime class; a mismatch throws
            // ClassCastException and aborts the whole conversion. A code with no case falls
            // through the switch and the element is omitted, so the output can be shorter than the
            // input.
            switch (val.getType()) {
                case 192:
                    pdxSeq.addInteger(((Data.Integer) val).value);
                    break;
                case 4:
                    pdxSeq.addByteString(((Data.Bytes) val).value);
                    break;
                case 193:
                    pdxSeq.addUTF8String(((Data.String) val).value);
                    break;
                case 22:
                    pdxSeq.addAsciiString(((Data.String) val).value);
                    break;
                case 16:
                    // Example: for [Integer 3, Dictionary {"k": Boolean true}], the integer is
                    // added directly. Then dictionaryToPdx builds a fresh PDX dictionary holding
                    // addBoolean("k", true), and that dictionary becomes the second element.
                    // Recursion depth follows the nesting depth of the input.
                    pdxSeq.addSequence(sequenceToPdx((Data.Sequence) val, res));
                    break;
                case 224:
                    pdxSeq.addDictionary(dictionaryToPdx((Data.Dictionary) val, res));
                    break;
                case 7:
                    pdxSeq.addBoolean(((Data.Boolean) val).value);
                    break;
                case 6:
                    pdxSeq.addDouble(((Data.Double) val).value);
                    break;
            }
        }
        return pdxSeq;
    }

    /**
     * Convert a given Dictionary to PDX type.
     * 
     * @param dict
     *            The dictionary to convert.
     * @param res
     *            The NMASResource needed to create the PDX type.
     * @return The converted type.
     */
    public static Dictionary dictionaryToPdx(Data.Dictionary dict, NMASResource res) {
        // Entries are written in the iteration order of dict.getEntries(), and keys pass through
        // unchanged.
        Dictionary pdxDict = res.createPDXDictionary();

        for (Map.Entry<String, Data> val : dict.getEntries()) {
            String key = val.getKey();
            // Same codes and casts as in sequenceToPdx. An entry whose value code has no case is
            // left out, so the PDX dictionary lacks that key rather than holding a placeholder. A
            // null entry value throws NullPointerException at getType.
            switch (val.getValue().getType()) {
                case 192:
                    pdxDict.addInteger(key, ((Data.Integer) val.getValue()).value);
                    break;
                case 4:
                    pdxDict.addByteString(key, ((Data.Bytes) val.getValue()).value);
                    break;
                case 193:
                    pdxDict.addUTF8String(key, ((Data.String) val.getValue()).value);
                    break;
                case 22:
                    pdxDict.addAsciiString(key, ((Data.String) val.getValue()).value);
                    break;
                case 16:
                    // The recursive call resolves to the nmsp.client overload because res has that
                    // static type, so nested containers stay in the same SDK.
                    pdxDict.addSequence(key, sequenceToPdx((Data.Sequence) val.getValue(), res));
                    break;
                case 224:
                    pdxDict.addDictionary(key, dictionaryToPdx((Data.Dictionary) val.getValue(), res));
                    break;
                case 7:
                    pdxDict.addBoolean(key, ((Data.Boolean) val.getValue()).value);
                    break;
                case 6:
                    pdxDict.addDouble(key, ((Data.Double) val.getValue()).value);
                    break;
            }
        }
        return pdxDict;
    }

    /**
     * Convert a given PDX sequence into a Data Sequence.
     * 
     * @param seq
     *            The PDX sequence to convert.
     * @return The converted type.
     */
    public static Data.Sequence sequenceFromPdx(Sequence seq) {
        Data.Sequence dataSeq = new Data.Sequence();

        // Index order is kept, and each converted element is appended. Skipped elements shift
        // later ones down: types integer, an unsupported code, boolean give a Data sequence of
        // length 2 with the boolean at index 1.
        for (int i = 0; i < seq.size(); ++i) {
            addFromPdx(dataSeq, seq, seq.getType(i), i);
        }
        return dataSeq;
    }

    /**
     * Convert a given PDX dictionary into a Data Dictionary.
     * 
     * @param dict
     *            The PDX dictionary to convert.
     * @return The converted type.
     */
    public static Data.Dictionary dictionaryFromPdx(Dictionary dict) {
        Data.Dictionary dataDict = new Data.Dictionary();

        // Keys come from the PDX dictionary's enumeration and are cast to String, so a non-String
        // key throws ClassCastException. Insertion into the result follows enumeration order.
        for (Enumeration<?> e = dict.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // The type is read here and passed in, so addFromPdx only dispatches and does not
            // query the type itself.
            addFromPdx(dataDict, dict, dict.getType(key), key);
        }
        return dataDict;
    }

    // PDX type codes: 5 null, 192 integer, 4 byte string, 193 UTF-8 string,
    // 22 ASCII string, 16 sequence, 224 dictionary, 7 boolean, 6 double
    private static void addFromPdx(Data.Dictionary dict, Dictionary pdxDict, short type, String key) {
        // This overload is chosen for dictionary targets by the Data.Dictionary first argument.
        // The key both reads from pdxDict and names the entry written into dict.
        switch (type) {
            // A PDX null is kept as an explicit Data.Null entry rather than omitted, so the key
            // still exists in the result.
            case 5:
                dict.put(key, new Data.Null());
                break;
            case 192:
                dict.put(key, new Data.Integer(pdxDict.getInteger(key)));
                break;
            case 4:
                dict.put(key, new Data.Bytes(pdxDict.getByteString(key)));
                break;
            case 193:
                dict.put(key, new Data.String(pdxDict.getUTF8String(key)));
                break;
            case 22:
                dict.put(key, new Data.String(pdxDict.getAsciiString(key)));
                break;
            // Nested containers go through the public fromPdx methods, which call back into
            // addFromPdx. This mutual recursion handles any nesting depth, bounded only by the
            // stack.
            case 16:
                dict.put(key, sequenceFromPdx(pdxDict.getSequence(key)));
                break;
            case 224:
                dict.put(key, dictionaryFromPdx(pdxDict.getDictionary(key)));
                break;
            case 7:
                dict.put(key, new Data.Boolean(pdxDict.getBoolean(key)));
                break;
            case 6:
                dict.put(key, new Data.Double(pdxDict.getDouble(key)));
                break;
            // The result lacks this key, and conversion continues with the remaining keys.
            default:
                Logger.warn(PdxConverter.class, "Data: Unsupported PDX type found in dictionary, skipping");
        }
    }

    /**
     * Sequence counterpart of the dictionary overload. The index i is used only to read from
     * pdxSeq, while the value is appended at the end of dataSeq.
     */
    private static void addFromPdx(Data.Sequence dataSeq, Sequence pdxSeq, short type, int i) {
        switch (type) {
            case 5:
                dataSeq.add(new Data.Null());
                break;
            case 192:
                dataSeq.add(new Data.Integer(pdxSeq.getInteger(i)));
                break;
            case 4:
                dataSeq.add(new Data.Bytes(pdxSeq.getByteString(i)));
                break;
            case 193:
                dataSeq.add(new Data.String(pdxSeq.getUTF8String(i)));
                break;
            case 22:
                dataSeq.add(new Data.String(pdxSeq.getAsciiString(i)));
                break;
            case 16:
                dataSeq.add(sequenceFromPdx(pdxSeq.getSequence(i)));
                break;
            case 224:
                dataSeq.add(dictionaryFromPdx(pdxSeq.getDictionary(i)));
                break;
            case 7:
                dataSeq.add(new Data.Boolean(pdxSeq.getBoolean(i)));
                break;
            case 6:
                dataSeq.add(new Data.Double(pdxSeq.getDouble(i)));
                break;
            // No placeholder is appended, so later elements move down one position in dataSeq.
            default:
                Logger.warn(PdxConverter.class, "PdxValue Unsupported PDX type found in sequence, skipping");
        }
    }

    /**
     * Convert a given Sequence to PDX type.
     * 
     * @param seq
     *            The sequence to convert.
     * @param res
     *            The NMASResource needed to create the PDX type.
     * @return The converted type.
     */
    public static com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence sequenceToPdx(Data.Sequence seq,
            com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource res) {
        // Mirrors the nmsp.client conversion line for line, but with the client2 SDK types. The
        // resource's static type decides which overload a caller reaches.
        com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence pdxSeq = res.createPDXSequence();

        for (Data val : seq.getValues()) {
            switch (val.getType()) {
                case 192:
                    pdxSeq.addInteger(((Data.Integer) val).value);
                    break;
                case 4:
                    pdxSeq.addByteString(((Data.Bytes) val).value);
                    break;
                case 193:
                    pdxSeq.addUTF8String(((Data.String) val).value);
                    break;
                case 22:
                    pdxSeq.addAsciiString(((Data.String) val).value);
                    break;
                case 16:
                    // Because res has the client2 resource type, these recursive calls bind to the
                    // client2 overloads of sequenceToPdx and dictionaryToPdx, never to the
                    // nmsp.client ones.
                    pdxSeq.addSequence(sequenceToPdx((Data.Sequence) val, res));
                    break;
                case 224:
                    pdxSeq.addDictionary(dictionaryToPdx((Data.Dictionary) val, res));
                    break;
                case 7:
                    pdxSeq.addBoolean(((Data.Boolean) val).value);
                    break;
                case 6:
                    pdxSeq.addDouble(((Data.Double) val).value);
                    break;
            }
        }
        return pdxSeq;
    }

    /**
     * Convert a given Dictionary to PDX type.
     * 
     * @param dict
     *            The dictionary to convert.
     * @param res
     *            The NMASResource needed to create the PDX type.
     * @return The converted type.
     */
    public static com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary dictionaryToPdx(Data.Dictionary dict,
            com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource res) {
        com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict = res.createPDXDictionary();

        for (Map.Entry<String, Data> val : dict.getEntries()) {
            String key = val.getKey();
            // As in the nmsp.client version, an unhandled value code drops the entry, and a null
            // value throws NullPointerException here.
            switch (val.getValue().getType()) {
                case 192:
                    pdxDict.addInteger(key, ((Data.Integer) val.getValue()).value);
                    break;
                case 4:
                    pdxDict.addByteString(key, ((Data.Bytes) val.getValue()).value);
                    break;
                case 193:
                    pdxDict.addUTF8String(key, ((Data.String) val.getValue()).value);
                    break;
                case 22:
                    pdxDict.addAsciiString(key, ((Data.String) val.getValue()).value);
                    break;
                case 16:
                    pdxDict.addSequence(key, sequenceToPdx((Data.Sequence) val.getValue(), res));
                    break;
                case 224:
                    pdxDict.addDictionary(key, dictionaryToPdx((Data.Dictionary) val.getValue(), res));
                    break;
                case 7:
                    pdxDict.addBoolean(key, ((Data.Boolean) val.getValue()).value);
                    break;
                case 6:
                    pdxDict.addDouble(key, ((Data.Double) val.getValue()).value);
                    break;
            }
        }
        return pdxDict;
    }

    /**
     * Convert a given PDX sequence into a Data Sequence.
     * 
     * @param seq
     *            The PDX sequence to convert.
     * @return The converted type.
     */
    public static Data.Sequence sequenceFromPdx(com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence seq) {
        Data.Sequence dataSeq = new Data.Sequence();

        // Same index-order walk as the nmsp.client sequenceFromPdx. The call binds to the client2
        // addFromPdx overload through the static type of seq.
        for (int i = 0; i < seq.size(); ++i) {
            addFromPdx(dataSeq, seq, seq.getType(i), i);
        }
        return dataSeq;
    }

    /**
     * Convert a given PDX dictionary into a Data Dictionary.
     * 
     * @param dict
     *            The PDX dictionary to convert.
     * @return The converted type.
     */
    public static Data.Dictionary dictionaryFromPdx(com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary dict) {
        Data.Dictionary dataDict = new Data.Dictionary();

        // Key handling matches the nmsp.client version: each enumerated key must be a String, and
        // the result follows enumeration order.
        for (Enumeration<?> e = dict.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            addFromPdx(dataDict, dict, dict.getType(key), key);
        }
        return dataDict;
    }

    /**
     * Identical dispatch to the nmsp.client dictionary overload. Any change to the supported type
     * list has to be made in all four addFromPdx variants and in both toPdx pairs to keep the two
     * SDKs consistent.
     */
    private static void addFromPdx(Data.Dictionary dict,
            com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict, short type, String key) {
        switch (type) {
            case 5:
                dict.put(key, new Data.Null());
                break;
            case 192:
                dict.put(key, new Data.Integer(pdxDict.getInteger(key)));
                break;
            case 4:
                dict.put(key, new Data.Bytes(pdxDict.getByteString(key)));
                break;
            case 193:
                dict.put(key, new Data.String(pdxDict.getUTF8String(key)));
                break;
            case 22:
                dict.put(key, new Data.String(pdxDict.getAsciiString(key)));
                break;
            case 16:
                dict.put(key, sequenceFromPdx(pdxDict.getSequence(key)));
                break;
            case 224:
                dict.put(key, dictionaryFromPdx(pdxDict.getDictionary(key)));
                break;
            case 7:
                dict.put(key, new Data.Boolean(pdxDict.getBoolean(key)));
                break;
            case 6:
                dict.put(key, new Data.Double(pdxDict.getDouble(key)));
                break;
            default:
                Logger.warn(PdxConverter.class, "Data: Unsupported PDX type found in dictionary, skipping");
        }
    }

    /**
     * Sequence overload for client2 containers. Like the others, it appends in call order and uses
     * i only for reading.
     */
    private static void addFromPdx(Data.Sequence dataSeq,
            com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence pdxSeq, short type, int i) {
        switch (type) {
            case 5:
                dataSeq.add(new Data.Null());
                break;
            case 192:
                dataSeq.add(new Data.Integer(pdxSeq.getInteger(i)));
                break;
            case 4:
                dataSeq.add(new Data.Bytes(pdxSeq.getByteString(i)));
                break;
            case 193:
                dataSeq.add(new Data.String(pdxSeq.getUTF8String(i)));
                break;
            case 22:
                dataSeq.add(new Data.String(pdxSeq.getAsciiString(i)));
                break;
            case 16:
                dataSeq.add(sequenceFromPdx(pdxSeq.getSequence(i)));
                break;
            case 224:
                dataSeq.add(dictionaryFromPdx(pdxSeq.getDictionary(i)));
                break;
            case 7:
                dataSeq.add(new Data.Boolean(pdxSeq.getBoolean(i)));
                break;
            case 6:
                dataSeq.add(new Data.Double(pdxSeq.getDouble(i)));
                break;
            // The log message is shared with the nmsp.client version, so the warning alone does
            // not tell which SDK produced the unknown element.
            default:
                Logger.warn(PdxConverter.class, "PdxValue Unsupported PDX type found in sequence, skipping");
        }
    }
}
