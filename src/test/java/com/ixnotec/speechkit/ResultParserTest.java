package com.ixnotec.speechkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3: a service request's data, and the cloud's result dictionaries read into an Interpretation and a service response. */
@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {
    private static Data.Dictionary nlu(String status) {
        Data.Dictionary payload = new Data.Dictionary();
        payload.put("intent", "open_door");
        Data.Dictionary nlu = new Data.Dictionary();
        nlu.put("status", status);
        nlu.put("reason", "no intent");
        nlu.put("payload", payload);
        nlu.put("payload_version", "1.0");
        Data.Dictionary result = new Data.Dictionary();
        result.put("result_format", "nlu_interpretation_results");
        result.put("nlu_interpretation_results", nlu);
        return result;
    }

    @Test
    public void interpretationAndServiceResponse() throws Exception {
        ResultParser p = new ResultParser();
        Interpretation i = p.createInterpretationFromResult(nlu("success"));
        assertEquals("open_door", i.getResult().getString("intent"));
        assertEquals("1.0", i.getVersion());

        Data.Dictionary xml = new Data.Dictionary();
        xml.put("result_format", "interp_xml_results");
        assertNull(p.createInterpretationFromResult(xml));

        try {
            p.createInterpretationFromResult(nlu("failure"));
            fail();
        } catch (InterpretationFailureException e) {
            assertEquals("no intent", e.getMessage());
        }

        Data.Dictionary app = new Data.Dictionary();
        app.put("result_format", "appserver_post_results");
        Data.Dictionary results = new Data.Dictionary();
        results.put("answer", 42);
        app.put("appserver_results", results);
        JSONObject response = p.createServiceResponse(app);
        assertEquals(42, response.getInt("answer"));
    }

    /** A service request's app-server data may hold numbers and booleans: they go out as text. */
    @Test
    public void serviceRequestSendsAppServerDataAsText() throws Exception {
        Session session = Session.Factory.session(new NMTContext(RuntimeEnvironment.getApplication()), new CloudConfig("app",
                "127.0.0.1", 443, "127.0.0.1", 443, "id", new byte[0], "", "dev", AudioType.PCM_16k, AudioType.PCM_16k, null, false));
        Transaction.Options options = new Transaction.Options();
        options.setLanguage("eng-USA");
        RecogTransaction t = (RecogTransaction) session.recognizeWithService("open_door",
                new JSONObject("{\"floor\": 3, \"urgent\": true}"), options, new Transaction.Listener() { });
        Data.Dictionary data = t.getRequestInfo(options).getDictionary("appserver_data");
        assertEquals("3", data.getString("floor").value);
        assertEquals("true", data.getString("urgent").value);
        t.cancel();
        session.release();
    }
}
