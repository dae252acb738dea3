/*
 * Filters and reshapes a Data tree against a tree of DataSpec nodes, each of which names a data
 * type, an optional alias and whether to keep matching data. process walks the data and spec
 * together through processInternal. Data whose type differs from the spec is dropped, and kept
 * parts are copied into new Dictionary and Sequence objects. Aliases rename dictionary keys, wrap
 * sequence items, or wrap the whole result at the top level. toJSON and createFromJSON convert the
 * spec tree to and from nested JSON objects.
 */
package com.ixnotec.dragon.toolkit.core.data;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSpec implements JSONCompliant {
    /**
     * Compared for exact equality with Data.getType(); 224 is handled as a Dictionary and 16 as a
     * Sequence, as the casts in processInternal show.
     */
    private final short _type;
    private final String _alias;
    /**
     * When false, this node emits nothing of its own: a sequence yields null, a dictionary passes
     * up one child's result, and any other type yields null.
     */
    private final boolean _keep;

    /**
     * The constructor fills only the child holder that matches _type; the other stays null.
     */
    private DataSpec _sequenceContent;
    private Map<String, DataSpec> _dictContent;

    public DataSpec(short type, String alias, boolean keep) {
        this._type = type;
        this._alias = alias;
        this._keep = keep;

        if (type == 224) {
            _dictContent = new HashMap<String, DataSpec>();
        } else if (type == 16) {
            // Default sequence content is discarded until replaced
            _sequenceContent = new DataSpec((short) 5, null, false);
        }
    }

    public short getType() {
        return _type;
    }

    /**
     * Builds a kept child spec, installs it through the assertion-checked overload, and returns it
     * so callers can keep configuring nested content.
     */
    public DataSpec setSequenceContent(short type, String alias) {
        DataSpec spec = new DataSpec(type, alias, true);
        setSequenceContent(spec);

        return spec;
    }

    public void setSequenceContent(DataSpec spec) {
        // Throws junit's AssertionFailedError unless this spec is a sequence.
        Assert.assertEquals(_type, (short) 16);

        _sequenceContent = spec;
    }

    public DataSpec addDictContent(String key, short type, String alias) {
        DataSpec spec = new DataSpec(type, alias, true);
        addDictContent(key, spec);

        return spec;
    }

    /**
     * The child still matches and is walked with no alias, so its own kept children can surface
     * through the non-keep dictionary path.
     */
    public DataSpec addDictContentToDiscard(String key, short type) {
        DataSpec spec = new DataSpec(type, null, false);
        addDictContent(key, spec);

        return spec;
    }

    public void addDictContent(String key, DataSpec spec) {
        // Throws unless this spec is a dictionary; putting the same key twice replaces the earlier
        // child spec.
        Assert.assertEquals(_type, (short) 224);

        _dictContent.put(key, spec);
    }

    /**
     * Only the root applies its alias as a wrapper. For example, a dict spec with alias "out" and
     * child "a" aliased "b" turns {a: v, c: w} into {out: {b: v}}.
     */
    public Data process(Data data) {
        Data processed = processInternal(data);
        if (processed == null || _alias == null) {
            return processed;
        }

        // Top-level dictionary (only for entire data, not for dict content)
        Data.Dictionary topDict = new Data.Dictionary();
        topDict.put(_alias, processed);

        return topDict;
    }

    private Data processInternal(Data data) {
        // A type mismatch prunes the whole subtree, including a null item, rather than throwing.
        if (data == null || data.getType() != _type) {
            return null;
        }

        if (_type == 224) {
            Assert.assertNotNull(_dictContent);

            Data.Dictionary processed = null;
            // Left null when not keeping, which triggers the early return below.
            if (_keep) {
                processed = new Data.Dictionary();
            }

            Data.Dictionary dictData = (Data.Dictionary) data;
            // Children are visited in HashMap order, so which child wins the early return, and in
            // what order merges run, is not fixed by insertion order.
            Iterator<Map.Entry<String, DataSpec>> it = _dictContent.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DataSpec> pair = it.next();
                String key = pair.getKey();
                DataSpec spec = pair.getValue();

                Data dictContentData = dictData.get(key);
                if (dictContentData != null) {
                    dictContentData = spec.processInternal(dictContentData);
                    if (dictContentData != null) {
                        if (processed == null) {
                            // Returns the first kept child result as is; that child's alias is not
                            // applied here and later keys are not visited.
                            return dictContentData;
                        }

                        // Checking for an alias
                        String dataKey = key;
                        // A child's alias replaces its key, so two children can map to the same
                        // output key and land in the merge branch below.
                        if (spec._alias != null) {
                            dataKey = spec._alias;
                        }

                        // Adding/merging into new dictionary with or without alias
                        Data existingData = processed.get(dataKey);
                        if (existingData == null) {
                            processed.put(dataKey, dictContentData);
                        } else {
                            Logger.debug(this, "Attempting to merge into '" + dataKey + "'");

                            // Sequences merge element-wise only at equal length; if the lengths
                            // differ, the later sequence is dropped without a log entry.
                            if (dictContentData.getType() == 16
                                    && existingData.getType() == 16) {
                                Data.Sequence existingSequence = (Data.Sequence) existingData;
                                Data.Sequence dictSequence = (Data.Sequence) dictContentData;

                                if (existingSequence.size() == dictSequence.size()) {
                                    for (int i = 0, size = existingSequence.size(); i < size; i++) {
                                        Data existingSequenceItem = dictSequence.get(i);
                                        Data newSequenceItem = existingSequence.get(i);
                                        if (existingSequenceItem.getType() == 224
                                                && newSequenceItem.getType() == 224) {
                                            Data.Dictionary newDict = (Data.Dictionary) existingSequenceItem;
                                            Data.Dictionary existingDict = (Data.Dictionary) newSequenceItem;
                                            // Copies the entries of the later sequence's
                                            // dictionary at index i into the dictionary already
                                            // stored at the same index.
                                            existingDict.putAll(newDict);
                                        } else {
                                            Logger.error(this, "Unable to merge sequence elements of '" + dataKey
                                                    + "' due to non-dictionary types");
                                        }
                                    }
                                }
                            } else if (dictContentData.getType() == 224 && existingData.getType() == 224) {
                                Data.Dictionary newDict = (Data.Dictionary) dictContentData;
                                Data.Dictionary existingDict = (Data.Dictionary) existingData;
                                // Entries of the later dictionary are copied into the one already
                                // stored under dataKey.
                                existingDict.putAll(newDict);
                            } else {
                                Logger.error(this, "Unable to merge multiple data with key '" + dataKey
                                        + "' due to different types");
                            }
                        }
                    }
                }
            }

            return processed;
        }

        if (_type == 16) {
            Assert.assertNotNull(_sequenceContent);

            // A non-keep sequence falls through to return null, so nothing beneath it is emitted.
            if (_keep) {
                Data.Sequence sequenceData = (Data.Sequence) data;
                Data.Sequence processed = new Data.Sequence();

                for (Data subData : sequenceData.getValues()) {
                    subData = _sequenceContent.processInternal(subData);
                    if (subData != null) {
                        // With a content alias, each item becomes {alias: item}; for example,
                        // items 1 and 2 under alias "x" give [{x:1}, {x:2}].
                        if (_sequenceContent._alias == null) {
                            // Adding sequence item directly (no dictionary)
                            processed.add(subData);
                        } else {
                            // Adding sequence item in dictionary (with alias)
                            Data.Dictionary itemDict = new Data.Dictionary();
                            itemDict.put(_sequenceContent._alias, subData);
                            processed.add(itemDict);
                        }
                    }
                }

                return processed;
            }
        } else if (_keep) {
            // Scalar or other types are returned by reference, not copied.
            return data;
        }

        return null;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // _keep is not written, so specs rebuilt by createFromJSON are always kept, including a
        // sequence's default discarded child.
        json.tryPut(KEY_TYPE, Integer.valueOf(_type));

        if (_alias != null) {
            json.tryPut(KEY_ALIAS, _alias);
        }

        if (_type == 16) {
            json.tryPut(KEY_CONTENT, _sequenceContent.toJSON());
        } else if (_type == 224) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject dictContentJSON = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            Iterator<Map.Entry<String, DataSpec>> it = _dictContent.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DataSpec> pair = it.next();

                com.ixnotec.dragon.toolkit.oem.api.json.JSONObject dictContentItem = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
                // Each dictionary child is nested as {key: {"data": childSpec}}, the same shape
                // createFromJSON reads back.
                dictContentItem.tryPut(KEY_DATA, pair.getValue().toJSON());
                dictContentJSON.tryPut(pair.getKey(), dictContentItem);
            }

            json.tryPut(KEY_CONTENT, dictContentJSON);
        }

        return json;
    }

    public static DataSpec createFromJSON(JSONObject dataSpecJSON) throws JSONException {
        short type = (short) dataSpecJSON.getInt(KEY_TYPE);
        // The alias is null when absent, which means no renaming or wrapping.
        String alias = dataSpecJSON.optString(KEY_ALIAS, null);

        DataSpec dataSpec = new DataSpec(type, alias, true);

        if (type == 16) {
            // Recurses on "content"; getJSONObject throws JSONException if it is missing for a
            // sequence or dictionary.
            dataSpec.setSequenceContent(createFromJSON(dataSpecJSON.getJSONObject(KEY_CONTENT)));
        } else if (type == 224) {
            JSONObject dictContentJSON = dataSpecJSON.getJSONObject(KEY_CONTENT);
            Iterator it = dictContentJSON.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                JSONObject dictContentItemJSON = dictContentJSON.getJSONObject(key).getJSONObject(KEY_DATA);
                dataSpec.addDictContent(key, createFromJSON(dictContentItemJSON));
            }
        }

        return dataSpec;
    }

    private static final String KEY_TYPE = "type";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_DATA = "data";
}
