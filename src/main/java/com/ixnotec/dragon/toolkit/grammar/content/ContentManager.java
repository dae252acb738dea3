/*
 * Turns platform content into word additions and removals for a grammar. readContent snapshots
 * every item the subclass's platform iterator yields into _current, loading the last accepted list
 * from its file once. Iterators then hand out either the whole snapshot or its difference from the
 * accepted list, and acceptChanges makes that snapshot the new accepted list and writes it back.
 * Reads, accepts and iterator creation synchronize on the instance, because a read may run on its
 * own thread or on a content update. Subclasses supply the iterator and the watch hooks and must
 * call initialize after construction.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A WordList over platform content (contacts, ...). It reads all the content, compares it with
 * the words last accepted (kept in the file "name.wl" of the file manager) and hands out either
 * everything or the differences.
 */
public abstract class ContentManager extends WordList {
    private final String _fileName;
    private final FileManager _fileManager;
    private final boolean _watchContent;
    private final Context _watchContext;
    private boolean _acceptedLoaded;
    /**
     * Null means nothing has been accepted yet, either because there was no file or because it
     * could not be read; fullUpdateRequired reports exactly that.
     */
    private List<WordAction> _accepted;
    /**
     * Replaced as a whole on each read, never changed in place, so an iterator holding the old
     * list keeps a stable snapshot.
     */
    private List<WordAction> _current = new ArrayList<WordAction>();

    /** Subclasses call initialize() once their own fields are set. */
    protected ContentManager(String name, FileManager fileManager, boolean watchContent, Context context) {
        _fileName = name + ".wl";
        _fileManager = fileManager;
        _watchContent = watchContent;
        // Only the application context is kept; a null context throws NullPointerException here.
        _watchContext = context.getApplicationContext();
    }

    protected abstract void watchForContentUpdates(Context ctx);

    protected abstract void stopWatchingForContentUpdates(Context ctx);

    /**
     * readContent assigns the result to an Iterator of WordAction and walks it to the end.
     */
    protected abstract PlatformFullIterator getPlatformFullIterator();

    /** Reads the content now, or on a thread of its own when asynchronous. */
    protected void initialize(boolean asynchronous) {
        // Watching starts before the first read, and any read started from onContentUpdate in the
        // meantime waits on the instance lock.
        if (_watchContent) watchForContentUpdates(_watchContext);
        if (asynchronous) {
            // With asynchronous reading, iterators requested before the thread finishes see the
            // empty starting list.
            new Thread("ContentManager") {
                @Override
                public void run() {
                    readContent();
                }
            }.start();
        } else {
            readContent();
        }
    }

    /** The content changed: read it again. */
    protected void onContentUpdate() {
        readContent();
    }

    /**
     * Only stops watching; a running read thread and the stored lists are left as they are.
     */
    public void release() {
        if (_watchContent) stopWatchingForContentUpdates(_watchContext);
    }

    private synchronized void readContent() {
        // The accepted list is read from its file once, on the first read, not in the constructor.
        if (!_acceptedLoaded) {
            _acceptedLoaded = true;
            _accepted = loadAccepted();
        }
        List<WordAction> current = new ArrayList<WordAction>();
        Iterator<WordAction> it = getPlatformFullIterator();
        while (it.hasNext()) {
            WordAction a = it.next();
            // Null items from the platform iterator are skipped.
            if (a != null) current.add(a);
        }
        _current = current;
    }

    private List<WordAction> loadAccepted() {
        // A missing file manager, a missing file, no stream or any read error all give null, which
        // then forces a full update.
        if (_fileManager == null || !_fileManager.exists(_fileName)) return null;
        FileInputStream in = _fileManager.openFileForReading(_fileName);
        if (in == null) return null;
        try {
            ObjectInputStream oin = new ObjectInputStream(in);
            List<WordAction> list = WordAction.readListFrom(oin);
            oin.close();
            return list;
        } catch (Exception e) {
            Logger.error(this, "Cannot read " + _fileName, e);
            return null;
        }
    }

    private synchronized void accept(List<WordAction> words) {
        // A failed write below is only logged; the in-memory list still counts as accepted for
        // this instance.
        _accepted = words;
        if (_fileManager == null) return;
        FileOutputStream out = _fileManager.openFileForWriting(_fileName);
        if (out == null) return;
        try {
            ObjectOutputStream oout = new ObjectOutputStream(out);
            WordAction.writeListTo(words, oout);
            oout.close();
        } catch (Exception e) {
            Logger.error(this, "Cannot write " + _fileName, e);
        }
    }

    @Override
    public synchronized boolean fullUpdateRequired() {
        return _accepted == null;
    }

    @Override
    public synchronized int getAcceptedChecksum() {
        // A List's hashCode depends on its elements in order, so this equals getChecksum of the
        // iterator whose list was accepted; it is 0 when nothing is accepted.
        return _accepted == null ? 0 : _accepted.hashCode();
    }

    @Override
    public synchronized WordIterator getFullIterator() {
        // Every current item counts as a change, and accepting stores the snapshot itself.
        return new Changes(new ArrayList<WordAction>(_current), _current);
    }

    @Override
    public synchronized WordIterator getModifiedIterator() {
        // Removals come first as WordAction(word, false), then additions: accepted {A, B} and
        // current {B, C} give [remove A, add C]. Membership uses WordAction's equals and hashCode,
        // and duplicates collapse in the sets.
        Set<WordAction> before = _accepted == null ? new LinkedHashSet<WordAction>() : new LinkedHashSet<WordAction>(_accepted);
        Set<WordAction> now = new LinkedHashSet<WordAction>(_current);
        List<WordAction> changes = new ArrayList<WordAction>();
        for (WordAction a : before) {
            if (!now.contains(a)) changes.add(new WordAction(a.getWord(), false));
        }
        for (WordAction a : now) {
            if (!before.contains(a)) changes.add(a);
        }
        // Accepting stores the whole current snapshot, not just the changes, so the next
        // difference is computed from it.
        return new Changes(changes, _current);
    }

    private final class Changes implements WordIterator {
        private final List<WordAction> _changes;
        private final List<WordAction> _result;
        private final Iterator<WordAction> _it;

        Changes(List<WordAction> changes, List<WordAction> result) {
            _changes = changes;
            _result = result;
            _it = changes.iterator();
        }

        @Override
        public boolean hasNext() {
            return _it.hasNext();
        }

        @Override
        public WordAction next() {
            return _it.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getCount() {
            // The count of changes to send, not the size of the list that accepting would store.
            return _changes.size();
        }

        @Override
        public int getChecksum() {
            // Checksum of the list that acceptChanges would store, comparable with
            // getAcceptedChecksum.
            return _result.hashCode();
        }

        @Override
        public void acceptChanges() {
            accept(_result);
        }

        @Override
        public void discardChanges() {
        }
    }
}
