/*
 * Its package-private fields are mutable and set without a constructor, and createRealEntry turns
 * them into an ElvisNbestList.Entry.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

/** An n-best entry as the native engine fills it in. */
class NbestEntryJni {
    String constraint;
    int score;
    String[] words;
    String[] slots;
    int[] userIds;

    /** The entry; with a grammar, a slot it does not have is dropped from the word. */
    ElvisNbestList.Entry createRealEntry(Grammar grammar) {
        List<ElvisNbestList.Entry.Word> list = new ArrayList<ElvisNbestList.Entry.Word>();
        int n = words == null ? 0 : words.length;
        for (int i = 0; i < n; i++) {
            // The arrays may be shorter than words: with 3 words, 2 slots and no userIds, the
            // third word gets slot null and every user id is 0. A null grammar keeps every slot
            // name.
            String slot = slots != null && i < slots.length ? slots[i] : null;
            if (slot != null && grammar != null && grammar.getWordSlotByName(slot) == null) slot = null;
            int userId = userIds != null && i < userIds.length ? userIds[i] : 0;
            list.add(new ElvisNbestList.Entry.Word(words[i], slot, userId));
        }
        return new ElvisNbestList.Entry(constraint, score, list);
    }
}
