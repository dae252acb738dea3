package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

/**
 * Default filter that removes duplicate n-best entries and keeps each first occurrence in its
 * original position.
 */
public class DefaultResultFilter implements ElvisResultFilter {

    /**
     * This implementation removes duplicate entries, keeping the first occurrence.&nbsp;
     * Entries are considered duplicates of another when they have the same
     * constraint and equal words.
     * 
     * @param result Result object produced by ELVIS.
     * @return ElvisResult containing only filtered results, or null if none remain.
     */
    @Override
    public ElvisResult applyFilter(ElvisResult result) {
        ElvisResult filteredResult = null;
        
        // Sanity check
        if (result.getChoiceCount() >= 1) {
            ElvisNbestList choiceList = result.getChoiceList();
            // Build a new list tracking the unique entries as we go
            ArrayList<ElvisNbestList.Entry> filteredEntries = 
                new ArrayList<ElvisNbestList.Entry>(choiceList.size());                        
                                                  
            // Initialize list with first entry
            filteredEntries.add(choiceList.get(0));

            // Now look for duplicate entries and only keep first occurrence
            for (int i = 1; i < choiceList.size(); i++) {
                ElvisNbestList.Entry entry = choiceList.get(i);
                boolean matchFound = false;
                // Each entry is compared against all kept entries, so n entries can take up to
                // about n*n/2 comparisons.
                for (int j = 0; j < filteredEntries.size(); j++) {
                    if (compareEntries(filteredEntries.get(j),entry)) {
                        //Found a matching entry, so invalidate this entry.
                        matchFound = true;
                        break;
                    }
                }
                if (!matchFound) {
                    filteredEntries.add(entry);
                }
            }

            ElvisNbestList filteredList = new ElvisNbestList(filteredEntries);
            if (filteredList.size()>0) {                
                // Every field except the choice list is copied unchanged from the input result.
                filteredResult = new ElvisResult(filteredList, 
                        result.getGateConfidence(),
                        result.getWakeupStartTimestamp(),
                        result.getWakeupEndTimestamp(),
                        result.getWakeupCommandStartTimestamp(),
                        result.getWakeupCommandEndTimestamp(), 
                        result.getWakeupStatus(),
                        result.getMiscLogging());

            
            }
        }
        return filteredResult;
    }


    /**
     * Determines if two Entries are equivalent.&nbsp;  The match is 
     * considered valid if the constraints and words match.<br><br>
     * 
     * If the first entry has a null constraint and second has
     * a non-null constraint then we do not consider these equivalent.<br>
     * If the first entry has a non-null constraint and the second
     * has a null constraint then we do not consider these equivalent.
     * 
     * 
     * @param _entry1 The first entry to check.
     * @param _entry2 The second entry to check.
     * @return True if the phrases are equivalent, false otherwise.
     */
    boolean compareEntries(ElvisNbestList.Entry _entry1, ElvisNbestList.Entry _entry2) {
        String constraint1 = _entry1.getConstraint();
        String constraint2 = _entry2.getConstraint();
        
        // Constraints match only when both are null or both are equal strings. Only then are the
        // words compared.
        if (   (constraint1 != null && constraint2 == null)
            || (constraint1 == null && constraint2 != null)
            || (constraint1 != null && constraint2 != null && !constraint2.equals(constraint1)) ) {
            // Constraints do not match.  These can't be equivalent entries
            return false;
        }

        // Compare the individual words in each entry
        List<ElvisNbestList.Entry.Word> entry1Words = _entry1.getWords();
        List<ElvisNbestList.Entry.Word> entry2Words = _entry2.getWords();

        int entryWordCount = entry1Words.size();
        // A different word count rules out a match before any word is compared.
        if (entryWordCount != entry2Words.size()) {
            return false;
        } 

        for (int wordIndex = 0; wordIndex < entryWordCount; wordIndex++) {
            ElvisNbestList.Entry.Word word1 = entry1Words.get(wordIndex);
            ElvisNbestList.Entry.Word word2 = entry2Words.get(wordIndex);
            if (!compareWords(word1,word2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares Words by value.
     * @return True if the words are equal.
     */
    boolean compareWords(ElvisNbestList.Entry.Word _word1, ElvisNbestList.Entry.Word _word2) {
        // Equality depends entirely on Word.equals.
        return _word1.equals(_word2);
    }
}
