/*
 * Loads a native JNI library, initializes the module through Token with a PIN, and hands out one
 * shared P11Manager for listing and opening slots. initModule must succeed before getInstance can
 * be called, and releaseToken undoes the initialization. The initialized flag is guarded by the
 * class lock.
 */
package tw.com.norvato;

public class P11Manager
{
    private static boolean initialized = false;
    private static long sessionHandle = 0L;
    private static P11Manager instance;

    protected P11Manager()
    {
    }

    /**
     * Takes the same class lock as the static synchronized methods. A nonzero result from
     * Token.cfinalize leaves the flag set and returns false. When nothing is initialized it
     * returns true without calling the native side.
     */
    public static boolean releaseToken()
    {
        synchronized (P11Manager.class)
        {
            if (initialized)
            {
                if (Token.cfinalize() != 0L)
                    return false;
                initialized = false;
            }
            return true;
        }
    }

    /**
     * A second call after success returns true at once, without using the new PIN.
     */
    public static synchronized boolean initModule(String pin)
    {
        if (initialized)
            return true;
        String osName = System.getProperty("os.name");
        String modName;
        if (osName.startsWith("Windows"))
        {
            String arch = System.getProperty("sun.arch.data.model");
            modName = "libP11JNIv" + (arch.equals("32") ? "32" : "64");
        }
        else modName = "P11JNI";
        System.loadLibrary(modName);
        // On a nonzero result the flag stays false, so a later call runs the load and initialize
        // steps again.
        if (Token.initialize(pin) != 0L)
            return false;
        initialized = true;
        return true;
    }

    /**
     * Throws until initModule has succeeded. The instance is created on first use and is kept even
     * after releaseToken.
     */
    public static synchronized P11Manager getInstance()
    {
        if (!initialized)
            throw new RuntimeException("Initialize module first");
        if (instance == null)
            instance = new P11Manager();
        return instance;
    }

    public Token openToken(int slotId)
    {
        return new Token(slotId);
    }

    public int[] getSlotIds(String filter)
    {
        return Token.getSlotIDs(filter);
    }

    public int[] getSessionSlotIds()
    {
        // sessionHandle is never changed in this class, so 0L is always passed.
        return Token.getTokensWithRetry(sessionHandle);
    }

    public String[] getTokenLabels()
    {
        return Token.getSlotsDescript();
    }
}
