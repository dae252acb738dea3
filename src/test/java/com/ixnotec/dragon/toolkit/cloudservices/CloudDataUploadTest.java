/*
 * Drives a vocabulary upload through CloudDataUploader against a CloudServicesBase whose command
 * contexts are Command recorders. The uploader queues a transaction. Each new command is recorded
 * in commands and acknowledged at once through the transaction's current state. The test polls
 * until the command has ended, inspects the DATA_BLOCK and UPLOAD_DONE dictionaries it carried,
 * then injects a success result_list and waits for the listener. A transaction count of zero at
 * the end shows that the transaction left the queue.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.core.SimpleWordList;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** J6/J8: a vocabulary upload runs as one queued transaction whose command carries the word actions. */
@RunWith(RobolectricTestRunner.class)
public class CloudDataUploadTest {
    /** The gateway's side of one command: records what is sent and answers at once. */
    private static final class Command implements CommandContext {
        /**
         * Lets the test and initializeCommand push gateway events into whichever state the
         * transaction is in.
         */
        final Transaction transaction;
        /**
         * A LinkedHashMap keeps the order in which parameters were sent, which the key-order
         * assertion depends on.
         */
        final Map<String, Data.Dictionary> params = new LinkedHashMap<String, Data.Dictionary>();
        String name;
        boolean ended;

        Command(Transaction transaction) {
            this.transaction = transaction;
        }

        public boolean newCop() { return false; }
        public void getSession() { }
        /**
         * Answers commandCreated straight away, as the gateway would, so the uploader goes on to
         * send its parameters without waiting.
         */
        public void initializeCommand(String commandName, Data.Dictionary p, int flag) {
            name = commandName;
            transaction.currentState().commandCreated("session-1");
        }
        /**
         * Polled by waitFor as the sign that the uploader has sent all its parameters.
         */
        public void endCommand() { ended = true; }
        public void sendAudioForParam(String n, AudioChunk c, boolean last) { }
        public void sendAudioParam(String n) { }
        public void sendDictParam(String n, Data.Dictionary d) { params.put(n, d); }
        public void sendTextParam(String n, String t) { }
        public void sendChoiceParam(String n, String c) { }
        public void sendDataParam(String n, byte[] d) { }
        public void sendSeqStartParam(String n, Data.Dictionary d) { }
        public void sendSeqChunkParam(String n, Data.Dictionary d) { }
        public void sendSeqEndParam(String n, Data.Dictionary d) { }
        public void sendTTSParam(String n, Data.Dictionary d, NMTAudioSink s) { }
        public void freeResource() { }
    }

    private final List<Command> commands = new ArrayList<Command>();

    /**
     * canStartTransaction always returns true, so the queued transaction starts immediately, and
     * every command context created is kept for inspection.
     */
    private final CloudServicesBase cloud = new CloudServicesBase(null) {
        protected boolean canStartTransaction() { return true; }
        protected CommandContext createCommandContext(Transaction t) {
            Command c = new Command(t);
            commands.add(c);
            return c;
        }
        public NMTContext getContext() { return null; }
        public String getSessionID() { return null; }
        public AccountManager getAccountManager() { return null; }
        Object acquireNmspResource(ASSession s, Object l) { return null; }
        void releaseNmspResource() { }
    };

    /** Runs the main looper while the uploader's worker thread does its part. */
    private static void waitFor(BooleanSupplier until) throws InterruptedException {
        // Tries up to 300 rounds of 5 ms (about 1.5 s), idling the main looper so posted callbacks
        // run; it never fails on timeout, and the assertions that follow catch that case.
        for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void uploadSendsActionsThenChecksumsAndReportsSuccess() throws Exception {
        List<WordAction> words = Arrays.asList(new WordAction(new Word("Anna"), true), new WordAction(new Word("Bob"), true));
        final boolean[] done = new boolean[1];
        final String[] grammar = new String[1];
        // The last SimpleWordList argument, 77, is what comes back as the "77" new_checksum in
        // UPLOAD_DONE.
        new CloudDataUploader(cloud).uploadData("g1", "custom_words", null, new SimpleWordList(words, true, 0, 77),
                new CloudDataUploader.UploadListener() {
                    public void onSuccess(CloudDataUploader u, TransactionResult r, String grammarId, boolean nothing) {
                        grammar[0] = grammarId;
                        // done is set only when the upload reports something was sent; a
                        // nothing-to-upload success leaves it false, and the wait below then times
                        // out.
                        done[0] = !nothing;
                    }

                    public void onError(CloudDataUploader u, TransactionError e, String grammarId) {
                        // An error also ends the wait, but grammar stays null, so the grammarId
                        // assertion fails instead of the test hanging.
                        done[0] = true;
                    }
                });
        waitFor(() -> !commands.isEmpty() && commands.get(0).ended);
        Command cmd = commands.get(0);
        assertEquals(Arrays.asList("DATA_BLOCK", "UPLOAD_DONE"), new ArrayList<String>(cmd.params.keySet()));
        Data.Dictionary block = cmd.params.get("DATA_BLOCK").getSequence("data_list").getDictionary(0);
        assertEquals("g1", block.getString("id").value);
        Data.Sequence actions = block.getSequence("actions");
        // The action sequence begins with clear_all, then one add whose content list holds the
        // words in their given order, which puts Bob at index 1.
        assertEquals("clear_all", actions.getDictionary(0).getString("action").value);
        Data.Dictionary add = actions.getDictionary(1);
        assertEquals("add", add.getString("action").value);
        assertEquals("Bob", add.getDictionary("content").getSequence("list").getString(1).value);
        Data.Dictionary sums = cmd.params.get("UPLOAD_DONE").getSequence("checksums").getDictionary(0);
        assertEquals("77", sums.getString("new_checksum").value);

        // Builds the gateway's reply: a result_list with one success status, delivered through
        // queryResult to the transaction's current state.
        Data.Dictionary status = new Data.Dictionary();
        status.put("status", "success");
        Data.Sequence list = new Data.Sequence();
        list.add(status);
        Data.Dictionary answer = new Data.Dictionary();
        answer.put("result_list", list);
        cmd.transaction.currentState().queryResult(answer);
        waitFor(() -> done[0]);
        assertTrue(done[0]);
        assertEquals("g1", grammar[0]);
        assertEquals(0, cloud.getTransactionCount());
    }
}
