package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A content manager that generates a <code>NameEntry</code> sequence of
 * unique display names, first names and last names derived from the device contacts.
 */
public class VariantContactManager extends ContentManager
{    
    /**
     * Defines constants used by the <code>NameEntry</code>'s variant field.  
     * This field indicates what type of name this entry represents.
     */
    public static final class NameVariants
    {
        /** Name part is both given and family name. */
        public static final int DISPLAY_NAME = 0x40000000;
        /** Name part is a given name. */
        public static final int GIVEN_NAME   = 0x80000000;
        /** Name part is a family name. */
        public static final int FAMILY_NAME  = 0xC0000000;
    }
    
    /** The <code>Uri</code> is used to query the Android Platform content provider. */
    protected final Uri _uri;
    
    /**
     * Returns the <code>NameVariant</code> value associated with <code>id</code>. The
     * <code>id</code> argument must be a valid entry in a word set created by <code>VariantContactManager</code>.
     * @param id - a valid unique Id for a <code>NameEntry</code>.
     * @return an integer value whose value is one of <code>NameVariants.DISPLAY_NAME</code>,
     *         <code>NameVariants.FAMILY_NAME</code> or <code>NameVariants.GIVEN_NAME</code>.
     */
    public static int getNameVariantFromId(int id)
    {
        // The top two bits of an id hold the variant, and getUniqueId keeps the hash in the low 16
        // bits. Example: id 0x800000C5 masks to 0x80000000, which is GIVEN_NAME.
        return id & 0xC0000000;
    }
    
    /**
     * Constructor; Creates a variant contact manager that gathers unique words for speech recognition.
     * @param name - name for this content manager
     * @param fileManager - file manager used to read and store information
     * @param context - Android <code>Context</code> for this application
     */
    public VariantContactManager(String name, FileManager fileManager, Context context)
    {
        // Initializes synchronously and does not watch the contacts for changes.
        this(name, fileManager, false, false, context);
    }

    /**
     * Constructor; Creates a variant contact manager that gathers unique words for speech recognition.
     * @param name - name for this content manager
     * @param fileManager - file manager used to read and store information
     * @param watchContent - <code>true</code> if this content manager should monitor the platform data store 
     *                       for changes; <code>false</code> otherwise
     * @param context - Android <code>Context</code> for this application
     */
    public VariantContactManager(String name, FileManager fileManager, boolean watchContent, Context context)
    {
        // Initialization is always synchronous with this constructor.
        this(name, fileManager, false, watchContent, context);
    }
    
    /**
     * Constructor; Creates a content manager capable of generating a list of word
     * variants derived from content stored in an Android contact list.
     * 
     * @param name - a string containing the name of the content manager
     * @param fileManager - a <code>FileManager</code> instance used to store processed output
     * @param asynchronous - passed to <code>initialize</code>
     * @param watchContent - <code>true</code> if this content manager should monitor the platform data store 
     *                       for changes; <code>false</code> otherwise
     * @param context - Android <code>Context</code> for this application
     * 
     */
    public VariantContactManager(String name, FileManager fileManager, boolean asynchronous, boolean watchContent, Context context)
    {
        super(name, fileManager, watchContent, context);
        // Both fields are set before initialize because getPlatformFullIterator and
        // watchForContentUpdates read them.
        _context = context.getApplicationContext();
        _uri = ContactsContract.Data.CONTENT_URI;
        
        initialize(asynchronous);
    }
    
    /**
     * @see com.ixnotec.dragon.toolkit.grammar.content.ContentManager#watchForContentUpdates
     */
    @Override
    protected void watchForContentUpdates(Context ctx)
    {
        // The no-argument Handler binds to the calling thread's Looper, so onChange runs on that
        // thread and the thread must have a Looper.
        _observer = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(boolean selfChange)
            {
                // Changes made by this process itself never start a content update.
                if (!selfChange)
                    onContentUpdate();
            }

            @Override
            public boolean deliverSelfNotifications()
            {
                return false;
            }

        };
        // notifyForDescendants is true, so a change to any row under the Data URI is reported.
        ctx.getContentResolver().registerContentObserver(_uri, true, _observer);
    }

    /**
     * @see com.ixnotec.dragon.toolkit.grammar.content.ContentManager#stopWatchingForContentUpdates
     */
    @Override
    protected void stopWatchingForContentUpdates(Context ctx)
    {
        // Calling this again, or before watching has started, does nothing.
        if (_observer != null)
        {
            ctx.getContentResolver().unregisterContentObserver(_observer);
            _observer = null;
        }
    }

    /**
     * Returns a <code>PlatformFullIterator</code> used to traverse all <code>NameEntry</code> instances
     * in the PDS.
     * @see com.ixnotec.dragon.toolkit.grammar.content.ContentManager#getPlatformFullIterator
     */
    @Override
    protected PlatformFullIterator getPlatformFullIterator()
    {
        // Holds the entries built from the current row. There are at most three, display, given
        // and family name, and they are returned in that order before the next row is read.
        final ArrayList<NameEntry> variants = new ArrayList<NameEntry>(3);
        
        // Hash codes of every name emitted so far in this iteration, across all variants. A name
        // equal to an earlier one of any variant is skipped. So is a different name whose
        // String.hashCode matches an earlier one.
        final HashSet<Integer> hashes = new HashSet<Integer>();
        // The lookahead and the cursor are fields of the manager, so each new iterator resets them
        // and all iterators share them.
        _cursor = null;
        _next = null;
                
        try
        {
            // Only structured-name rows are requested, and a contact can have more than one.
            // Columns data2, data3 and data7 to data9 are read below as given, family and phonetic
            // given, middle and family names.
            _cursor = _context.getContentResolver().query(
                    _uri,
                    new String[] { "in_visible_group", "lookup", "display_name", "data2", "data3", "data7", "data8", "data9"},
                    "mimetype='vnd.android.cursor.item/name'", null, null);
            
        }
        catch (Exception ex)
        {
            // without a cursor the iterator returns no entries
            Logger.error(this, "Error getting cursor for URI " + _uri.toString());
        }
        
        final PlatformFullIterator it = new PlatformFullIterator()
        {
            @Override
            public final boolean hasNext()
            {
                // hasNext reads one entry ahead into _next. Calling it again without next does not
                // advance.
                if (_next != null)
                    return true;
                _next = _cursor == null ? null : getNext(_cursor);
                // Once no entry is left the cursor is closed and cleared, so later calls return
                // false without reading it.
                if (_next == null && _cursor != null)
                {
                    _cursor.close();
                    _cursor = null;
                }
                
                return _next != null;
            }

            @Override
            public final WordAction next()
            {
                WordAction entry;

                // An entry already fetched by hasNext is returned first. Otherwise the entry is
                // read directly, and at the end null is returned instead of an exception.
                if (_next != null)
                {
                    entry = _next;
                    _next = null;
                    return entry;
                }

                entry = _cursor == null ? null : getNext(_cursor);
                if (entry == null && _cursor != null)
                {
                    _cursor.close();
                    _cursor = null;
                }                
                return entry;
            }
            
            private WordAction getNext(Cursor cursor)
            {
                // The variants of the previous row are drained before the cursor moves.
                NameEntry entry = getNextCachedEntry();
                if (entry != null)
                    return new WordAction(new Word(entry.getUniqueId(), entry.surfaceForm, entry.spokenForm), true);
                
                try
                {
                    while (cursor.moveToNext())
                    {
                        int isVisible = cursor.getInt(_cursor.getColumnIndex("in_visible_group"));
                        
                        // Rows outside a visible group or without a lookup key produce no entries.
                        if (isVisible != 0 && cursor.getString(_cursor.getColumnIndex("lookup")) != null) 
                        {
                            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                            String givenName = cursor.getString(cursor.getColumnIndex("data2"));
                            String familyName = cursor.getString(cursor.getColumnIndex("data3"));
                            String phoneticGivenName = cursor.getString(cursor.getColumnIndex("data7"));
                            String phoneticMiddleName = cursor.getString(cursor.getColumnIndex("data8"));
                            String phoneticFamilyName = cursor.getString(cursor.getColumnIndex("data9"));
                            
                            String phoneticDisplayName = getPhoneticDisplayName(phoneticGivenName, phoneticMiddleName, phoneticFamilyName);
                            
                            // The list is already empty here, because rows are only read after it
                            // was drained.
                            variants.clear();
                            
                            // Null, empty and already-seen names add nothing. An empty phonetic
                            // form is passed as null.
                            if (displayName != null && displayName.length() > 0 && hashes.contains(displayName.hashCode()) == false)
                            {
                                hashes.add(displayName.hashCode());
                                
                                // populate variant list for the display name
                                variants.add(new NameEntry(displayName,
                                        phoneticDisplayName != null && phoneticDisplayName.length() > 0 ? phoneticDisplayName : null,
                                        NameVariants.DISPLAY_NAME));
                            }
                            
                            if (givenName != null && givenName.length() > 0 && hashes.contains(givenName.hashCode()) == false)
                            {
                                hashes.add(givenName.hashCode());
                                
                                // populate variant list for the given name
                                variants.add(new NameEntry(givenName,
                                        phoneticGivenName != null && phoneticGivenName.length() > 0 ? phoneticGivenName : null,
                                        NameVariants.GIVEN_NAME));
                            }
                            
                            if (familyName != null && familyName.length() > 0 && hashes.contains(familyName.hashCode()) == false)
                            {
                                hashes.add(familyName.hashCode());
                                
                                // populate variant list for the family name
                                variants.add(new NameEntry(
                                    familyName,
                                    phoneticFamilyName != null && phoneticFamilyName.length() > 0 ? phoneticFamilyName : null,
                                    NameVariants.FAMILY_NAME));
                            }
                            
                            // If the row added nothing, the loop moves on to the next row.
                            entry = getNextCachedEntry();
                            if (entry != null)
                                return new WordAction(new Word(entry.getUniqueId(), entry.surfaceForm, entry.spokenForm), true);
                        }
                    }
                }
                catch (RuntimeException ex)
                {
                    // ignore cursor errors; iteration ends here
                }
                
                // null marks the end, both when the rows run out and after a cursor error.
                return null;
            }
            
            private NameEntry getNextCachedEntry()
            {
                if (variants.isEmpty())
                    return null;
                
                // Removing from the front returns entries in the order they were added.
                return variants.remove(0);
            }
            
            // Parts are joined without separators. Phonetic family "ab", no middle and given "cd"
            // give "abcd". Null or empty parts are skipped, and null is returned when all of them
            // are.
            private String getPhoneticDisplayName(String phoneticGivenName, String phoneticMiddleName, String phoneticFamilyName)
            {
                // clean up the names
                // for display name, do family-name first
                String phoneticDisplayName = "";

                if (phoneticFamilyName != null && phoneticFamilyName.length() != 0)
                {
                    phoneticDisplayName = phoneticFamilyName;
                }
                if (phoneticMiddleName != null && phoneticMiddleName.length() != 0)
                {
                    phoneticDisplayName = phoneticDisplayName + phoneticMiddleName;
                }
                if (phoneticGivenName != null && phoneticGivenName.length() != 0)
                {
                    phoneticDisplayName = phoneticDisplayName + phoneticGivenName;
                }
                if (phoneticDisplayName.length() == 0)
                {
                    phoneticDisplayName = null;
                }

                return phoneticDisplayName;
            }    


            @Override
            public void remove()
            {
                // NO-OP; this is a read-only iterator
            }
            
            @Override
            public int getSize()
            {
                // -1 because the number of entries is not known until the rows are read.
                return -1;
            }
        };
        return it;
    }
    

    
    
    
    // ===============================================================================================
    //                                      Private Class
    // ===============================================================================================
    
    private class NameEntry
    {
        final String surfaceForm;
        final String spokenForm;
        /**
         * One of the NameVariants constants, which getUniqueId ORs into the id.
         */
        final int variant;
        
        NameEntry(String surfaceForm, String spokenForm, int variant)
        {
            this.surfaceForm = surfaceForm;
            this.spokenForm = spokenForm;
            this.variant = variant;
        }
        
        /**
         * Each character is weighted by its 1-based position. The spoken form comes first, then
         * the surface form with positions starting again at 1. Example: surface "AB" with no
         * spoken form gives 65*1 + 66*2 = 197, so a given name gets id 0x800000C5. Different names
         * can produce the same id.
         */
        int getUniqueId()
        {
            // A short, so += wraps modulo 65536. A negative value widened to int sets the high
            // bits, and the final mask removes them.
            short hash = 0;
            int count = 0;
            
            if (spokenForm != null)
            {
                for (int i = 0; i < spokenForm.length(); i++)
                {
                    count++;
                    hash += (spokenForm.charAt(i) * count);
                }
            }
            
            count = 0;
            if (surfaceForm != null)
            {
                for (int i = 0; i < surfaceForm.length(); i++)
                {
                    count++;
                    hash += (surfaceForm.charAt(i) * count);
                }
            }
            
            // keep the hash in the low 16 bits so the variant bits stay intact
            return (hash & 0xFFFF) | variant;
        }
    }


    
    // ===============================================================================================
    //                                         Private Data
    // ===============================================================================================
    
    private final Context _context;
    /**
     * The lookahead and cursor of the iterator most recently returned by getPlatformFullIterator.
     */
    private WordAction _next;
    private Cursor _cursor;
    private ContentObserver _observer;
}
