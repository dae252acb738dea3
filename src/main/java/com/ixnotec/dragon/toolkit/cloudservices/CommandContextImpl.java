/*
 * Drives one cloud command for a transaction over one of two SDK variants, chosen by the config's
 * newCop() flag; each operation checks the flag and works only on the matching family of fields,
 * the ones ending in 1 when it is false and the ones ending in 2 when it is true. The expected
 * call order is: getSession stores the session, then initializeCommand acquires the NMAS resource
 * and builds the PDX command, then the send methods push parameters and audio into that command,
 * then endCommand and freeResource close it down. Resource and command listeners wrap SDK
 * callbacks in runnables that report back through the transaction's current state. Until a command
 * exists, every send method silently does nothing.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.internal.SystemClock;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;
import com.ixnotec.nmsp.client.sdk.components.general.NMSPAudioSink;
import com.ixnotec.nmsp.client.sdk.components.resource.common.ResourceException;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.AudioParam;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.Command;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.PDXCommandListener;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.Parameter;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryError;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryResult;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryRetry;
import com.ixnotec.nmsp.client2.sdk.components.core.internal.pdx.PDXDictionary;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * _config and _tran are package-visible rather than private because the callback runnables and
 * QueryResultTask reach through this context to read the flag and to notify the transaction state.
 */
class CommandContextImpl implements CommandContext
{
    private final AccountManager _accManager;
    private final CloudServices _cs;
    final CloudServicesConfig _config;
    final Transaction _tran;

    /**
     * Placeholder name used until initializeCommand stores the real command name.
     */
    String _cmdName;
    /**
     * Stays null until createNmasCommand succeeds; every send method and endCommand treats null as
     * "no command yet" and returns without doing anything.
     */
    private Command _cmd1;
    private NMASResource _rsc1;
    private com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Command _cmd2;
    private com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource _rsc2;

    final NMTHandler _mainThreadHandler;

    private final NMASResourceListener _rscListener1;
    private final PDXCommandListener _cmdListener1;
    /**
     * Keyed by parameter name, it lets each audio parameter be created and sent once, with later
     * chunks for the same name reusing the stored object; null on the newCop() path.
     */
    private final Map<String, AudioParam> _audioParams1;
    private final com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResourceListener _rscListener2;
    private final com.ixnotec.nmsp.client2.sdk.components.resource.nmas.PDXCommandListener _cmdListener2;
    private final Map<String, com.ixnotec.nmsp.client2.sdk.components.resource.nmas.AudioParam> _audioParams2;

    /**
     * Null until the session listener reports success; createNmasResource passes it on, and the
     * newCop() path of createNmasCommand reads its user id and access token, so getSession must
     * succeed before initializeCommand on that path.
     */
    private ASSession _sess;

    CommandContextImpl(CloudServices cs, Object cookie, CloudServicesConfig config, Transaction tran)
    {
        _cs = cs;
        _config = config;
        _tran = tran;
        _accManager = cs.getAccountManager();

        _cmdName = "no_cmd_yet";

        // Main thread handler
        _mainThreadHandler = new HandlerOem();

        // The flag is read here to build only one listener pair and one audio map, leaving the
        // other family null; every later method re-reads the flag, so it must give the same answer
        // for the life of this object or those methods would dereference the null fields.
        if(!config.newCop())
        {
            // The factory methods return Object typed to the interface of the chosen family, hence
            // the casts; they read _config themselves, so _config has to be assigned before this
            // point.
            _rscListener1 = (NMASResourceListener) createNmasResourceListener();
            _cmdListener1 = (PDXCommandListener) createCommandListener();
            _audioParams1 = new HashMap<String, AudioParam>();
            _rscListener2 = null;
            _cmdListener2 = null;
            _audioParams2 = null;
        }
        else
        {
            _rscListener1 = null;
            _cmdListener1 = null;
            _audioParams1 = null;
            _rscListener2 = (com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResourceListener) createNmasResourceListener();
            _cmdListener2 = (com.ixnotec.nmsp.client2.sdk.components.resource.nmas.PDXCommandListener) createCommandListener();
            _audioParams2 = new HashMap<String, com.ixnotec.nmsp.client2.sdk.components.resource.nmas.AudioParam>();
        }

        _sess = null;
    }

    @Override
    public boolean newCop()
    {
        return _config.newCop();
    }

    @Override
    public void getSession()
    {
        // The session is stored before the state is told of success, so a state that reacts by
        // calling initializeCommand already sees a non-null _sess.
        _accManager.getSession(new ASSession.SessionListener() {
            @Override
            public void onGetSessionSucceeded(ASSession sess) {
                _sess = sess;
                _tran.currentState().getSessionSucceeded(sess);
            }

            @Override
            public void onGetSessionFailed(ASError error) {
                _tran.currentState().getSessionFailed(error);
            }
        });
    }

    @Override
    public void initializeCommand(String commandName, Data.Dictionary parameters, int flag) throws Exception {
        // The name is kept in a field so it is available as _cmdName and in later log output.
        _cmdName = commandName;

        // The resource has to be acquired first: createNmasCommand does nothing when the resource
        // for the active path is null, and if acquisition returned null no command is built and no
        // error is raised.
        createNmasResource();

        // Create pdx command
        createNmasCommand(_cmdName, parameters, flag);
    }

    @Override
    public void endCommand() throws Exception {
        // Calling this before initializeCommand, or after creation produced no command, is a
        // no-op.
        if(!_config.newCop())
        {
            if (_cmd1!=null) {
                Logger.debug(this, "Ending command");
                _cmd1.end();
            }
        }
        else
        {
            if (_cmd2!=null) {
                Logger.debug(this, "Ending command");
                _cmd2.end();
            }
        }

    }

    @Override
    public void sendAudioForParam(String paramName, AudioChunk chunk, boolean isLast) throws Exception{
        // Note - audio parms should have been sent, and should not be sent again, with the cloud.
        AudioParam addBufParam1 = null;
        com.ixnotec.nmsp.client2.sdk.components.resource.nmas.AudioParam addBufParam2 = null;
        // Without a command the whole call is ignored, including the final null chunk.
        if((_config.newCop() ? _cmd2 : _cmd1)!=null) {

            // The first chunk for a name lazily creates and sends its audio parameter, so callers
            // do not have to call sendAudioParam first; after that the lookup below finds the
            // stored parameter.
            if (_config.newCop()? !_audioParams2.containsKey(paramName) : !_audioParams1.containsKey(paramName)) {
                sendAudioParam(paramName);
            }

            // get this audio param
            if(!_config.newCop())
            {
                addBufParam1 = _audioParams1.get(paramName);
            }
            else
            {
                addBufParam2 = _audioParams2.get(paramName);
            }

            // Three cases: byte audio is passed through unchanged, short PCM is packed into bytes,
            // and a null chunk sends an empty buffer that carries only the isLast flag. A non-null
            // chunk whose two arrays are both null sends nothing at all.
            if (chunk != null) {
                if (chunk.audioBytes != null) {
                    Logger.verbose(this, "[LATCHK] calling addAudioBuf() vocoded audio:" + chunk);
                    if(!_config.newCop())
                    {
                        addBufParam1.addAudioBuf(chunk.audioBytes, 0, chunk.audioBytes.length, isLast);
                    }
                    else
                    {
                        addBufParam2.addAudioBuf(chunk.audioBytes, 0, chunk.audioBytes.length, isLast);
                    }
                } else if (chunk.audioShorts != null) {
                    // Each sample becomes two bytes in little-endian order, low byte first; for
                    // example, the sample 0x1234 becomes 0x34 then 0x12, and 160 samples give a
                    // 320-byte buffer.
                    int len = chunk.audioShorts.length * 2;
                    byte[] data = new byte[len];
                    for (int i = 0; i < chunk.audioShorts.length; i++) {
                        data[i * 2] = (byte) chunk.audioShorts[i];
                        data[i * 2 + 1] = (byte) (chunk.audioShorts[i] >> 8);
                    }
                    Logger.verbose(this, "[LATCHK] calling addAudioBuf() pcm audio:" + chunk);
                    if(!_config.newCop())
                    {
                        addBufParam1.addAudioBuf(data, 0, len, isLast);
                    }
                    else
                    {
                        addBufParam2.addAudioBuf(data, 0, len, isLast);
                    }
                }
            } else {
                // An empty buffer lets the caller close the stream by passing isLast without any
                // further audio.
                Logger.debug(this, "[LATCHK] calling addAudioBuf() final");
                if(!_config.newCop())
                {
                    addBufParam1.addAudioBuf(null, 0, 0, isLast);
                }
                else
                {
                    addBufParam2.addAudioBuf(null, 0, 0, isLast);
                }

                Logger.debug(this, "stream audio last buffer [" + isLast + "]");
            }
        }
    }

    @Override
    public void sendAudioParam(String paramName) throws Exception {
        // Note - audio parms should have been sent, and should not be sent again, with the cloud.
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            // A duplicate name is logged and ignored. The parameter is recorded in the map before
            // sendParam runs, so if sending throws, the name still counts as sent and a later call
            // will not retry it.
            if (!(!_config.newCop() ? _audioParams1 : _audioParams2).containsKey(paramName)) {
                if(!_config.newCop())
                {
                    AudioParam addBufParam = _rsc1.createPDXAudioParam(paramName);
                    _audioParams1.put(paramName, addBufParam);
                    sendParam(addBufParam, paramName);
                }
                else
                {
                    com.ixnotec.nmsp.client2.sdk.components.resource.nmas.AudioParam addBufParam =
                            _rsc2.createPDXAudioParam(paramName);
                    _audioParams2.put(paramName, addBufParam);
                    sendParam(addBufParam, paramName);
                }
            } else {
                Logger.warn(this, "This Audio Param ["+paramName+"] has already been sent, it will ignored");
            }
        }
    }


    @Override
    public void sendDictParam(String paramName, Data.Dictionary dict) throws Exception{
        // PdxConverter uses the active resource to build the PDX dictionary, so the dictionary
        // matches the SDK family that sendParam will cast to.
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            if(!_config.newCop())
            {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict,
                        _rsc1);
                sendParam(_rsc1.createPDXDictParam(paramName, pdxDict), paramName);
            }
            else
            {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict,
                        _rsc2);
                sendParam(_rsc2.createPDXDictParam(paramName, pdxDict), paramName);
            }

        }
    }

    @Override
    public void sendTextParam(String paramName, String text) throws Exception{
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            if(!_config.newCop())
            {
                sendParam(_rsc1.createPDXTextParam(paramName, text), paramName);
            }
            else
            {
                sendParam(_rsc2.createPDXTextParam(paramName, text), paramName);
            }
        }
    }

    @Override
    public void sendChoiceParam(String paramName, String choice) throws Exception{
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            if(!_config.newCop())
            {
                sendParam(_rsc1.createPDXChoiceParam(paramName, choice), paramName);
            }
            else
            {
                sendParam(_rsc2.createPDXChoiceParam(paramName, choice), paramName);
            }
        }
    }

    @Override
    public void sendDataParam(String paramName, byte[] audio) throws Exception{
        // The byte array is sent as a generic data parameter, with no audio handling and no
        // duplicate check.
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            if(!_config.newCop())
            {
                sendParam(_rsc1.createPDXDataParam(paramName, audio), paramName);
            }
            else
            {
                sendParam(_rsc2.createPDXDataParam(paramName, audio), paramName);
            }
        }
    }

    @Override
    public void sendSeqStartParam(String paramName, Data.Dictionary value) throws Exception {
        // The start, chunk and end sequence methods differ only in the factory method they call;
        // each one converts its own dictionary and sends it as a separate parameter, in the order
        // the caller invokes them.
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            if(!_config.newCop())
            {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(
                        value, _rsc1);
                sendParam(_rsc1.createPDXSeqStartParam(paramName, pdxDict), paramName);
            }
            else
            {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(
                        value, _rsc2);
                sendParam(_rsc2.createPDXSeqStartParam(paramName, pdxDict), paramName);
            }
        }
    }

    @Override
    public void sendSeqChunkParam(String paramName, Data.Dictionary value) throws Exception {
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            if(!_config.newCop())
            {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(
                        value, _rsc1);
                sendParam(_rsc1.createPDXSeqChunkParam(paramName, pdxDict), paramName);
            }
            else
            {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(
                        value, _rsc2);
                sendParam(_rsc2.createPDXSeqChunkParam(paramName, pdxDict), paramName);
            }
        }
    }

    @Override
    public void sendSeqEndParam(String paramName, Data.Dictionary value) throws Exception {
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            if(!_config.newCop())
            {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(
                        value, _rsc1);
                sendParam(_rsc1.createPDXSeqEndParam(paramName, pdxDict), paramName);
            }
            else
            {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(
                        value, _rsc2);
                sendParam(_rsc2.createPDXSeqEndParam(paramName, pdxDict), paramName);
            }
        }
    }

    /**
     * audioSink is final so that the anonymous adapters can capture it.
     */
    @Override
    public void sendTTSParam(String paramName, Data.Dictionary value, final NMTAudioSink audioSink) throws Exception{
        if((!_config.newCop() ? _cmd1 : _cmd2)!=null) {
            if(!_config.newCop())
            {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(
                        value, _rsc1);
                // The adapter forwards every buffer that the SDK delivers for this parameter to
                // the caller's sink, with the same offset, length and last flag.
                sendParam(_rsc1.createPDXTTSParam(paramName, pdxDict, new NMSPAudioSink(){
                    @Override
                    public void addAudioBuf(byte[] bytes, int i, int i2, boolean b) {
                        audioSink.addAudioBuf(bytes, i, i2, b);
                    }}), paramName);
            }
            else {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(
                        value, _rsc2);
                sendParam(_rsc2.createPDXTTSParam(paramName, pdxDict, new com.ixnotec.nmsp.client2.sdk.components.general.NMSPAudioSink(){
                    @Override
                    public void addAudioBuf(byte[] bytes, int i, int i2, boolean b) {
                        audioSink.addAudioBuf(bytes, i, i2, b);
                    }}), paramName);
            }
        }
    }

    /********  Internal methods follow  *****/

    protected CloudServicesConfig getConfig() {
        return _config;
    }

    /**
     * Every public send method funnels through here. The cast follows the flag, so a parameter
     * object created by the other family would raise a ClassCastException.
     */
    private void sendParam(Object oParam, String paramName) throws Exception {
        Logger.debug(this,"Sending param "+paramName);
        if(!_config.newCop())
        {
            final Parameter param = (Parameter) oParam;
            _cmd1.sendParam(param);
        }
        else
        {
            final com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter param =
                    (com.ixnotec.nmsp.client2.sdk.components.resource.nmas.Parameter) oParam;
            _cmd2.sendParam(param);
        }
    }


    /**
     * Acquisition goes through CloudServices with the current session, which is still null if
     * getSession has not succeeded; the listener passed in is the one built in the constructor for
     * the same path.
     */
    private void createNmasResource() {
        if(!_config.newCop())
        {
            _rsc1 = (NMASResource) _cs.acquireNmspResource(_sess, _rscListener1);
        }
        else
        {
            _rsc2 = (com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResource)
                    _cs.acquireNmspResource(_sess, _rscListener2);
        }
    }

    private void createNmasCommand(String cmdName, Data.Dictionary parameters, int flag)
            throws ResourceException, com.ixnotec.nmsp.client2.sdk.components.resource.common.ResourceException {
        // Nothing is built without an acquired resource, which leaves the command null and turns
        // the later send methods into no-ops.
        if((!_config.newCop() ? _rsc1 : _rsc2)!=null) {

            Logger.debug(this,"Creating command "+cmdName);

            // Config values are read once and used both as defaults for missing dictionary keys
            // and as direct createCommand arguments.
            String carrier = _config.carrier();
            String model = _config.model();
            String os = _config.os();
            String osType = _config.osType();
            String osVersion = _config.osVersion();
            String locale = _config.locale();
            String networkType = _config.networkType();
            String clientVersion = _config.clientVersion();
            String appName = _config.applicationName();
            String nmaid = _config.nmaid();
            String dictationLanguage = _config.defaultLanguage();

            String uilang;
            if(!_config.newCop())
            {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxParameters = null;
                if (parameters != null) {
                    // Convert cooper data into Mobile PdxDict.
                    pdxParameters = PdxConverter.dictionaryToPdx(parameters, _rsc1);
                } else {
                    // With no caller parameters, an empty dictionary from the resource still
                    // receives all of the defaults below.
                    pdxParameters = _rsc1.createPDXDictionary();
                }

                // A caller-supplied dictation_language overrides the config default, both for the
                // ui_language derivation and for the language argument of createCommand.
                if (pdxParameters.containsKey("dictation_language")) {
                    dictationLanguage = pdxParameters.getUTF8String("dictation_language");
                }

                // if app didn't provide a uilang, infer uilang from the dictation language parameter.
                if (!pdxParameters.containsKey("ui_language")) {
                    // The UI language is the first two characters of the dictation language,
                    // lower-cased; for example, "ENG-USA" gives "en". A value shorter than two
                    // characters makes substring throw.
                    uilang = dictationLanguage.substring(0, 2).toLowerCase(Locale.getDefault());
                    pdxParameters.addUTF8String("ui_language", uilang);
                }
                // Each default is added only when its key is missing, so values supplied by the
                // caller always win.
                if (!pdxParameters.containsKey("phone_submodel")) {
                    pdxParameters.addUTF8String("phone_submodel", model);
                }

                if (!pdxParameters.containsKey("phone_OS")) {
                    pdxParameters.addUTF8String("phone_OS", os);
                }
                if (!pdxParameters.containsKey("locale")) {
                    pdxParameters.addUTF8String("locale", locale);
                }
                if (!pdxParameters.containsKey("nmaid")) {
                    pdxParameters.addUTF8String("nmaid", nmaid);
                }
                if (!pdxParameters.containsKey("network_type")) {
                    pdxParameters.addUTF8String("network_type", networkType);
                }
                if (!pdxParameters.containsKey("application_name")) {
                    pdxParameters.addUTF8String("application_name", appName);
                }
                // The command is bound to _cmdListener1, so its events, errors, results and
                // retries come back through the runnables created in createCommandListener.
                _cmd1 = _rsc1.createCommand(_cmdListener1,
                        cmdName,
                        clientVersion,
                        dictationLanguage,
                        carrier,
                        model,
                        pdxParameters, flag);
            }
            else
            {
                com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary pdxParameters = null;
                if (parameters != null) {
                    // Convert cooper data into Mobile PdxDict.
                    pdxParameters = PdxConverter.dictionaryToPdx(parameters, _rsc2);
                } else {
                    pdxParameters = _rsc2.createPDXDictionary();
                }

                if (pdxParameters.containsKey("dictation_language")) {
                    dictationLanguage = pdxParameters.getUTF8String("dictation_language");
                }

                // if app didn't provide a uilang, infer uilang from the dictation language parameter.
                if (!pdxParameters.containsKey("ui_language")) {
                    uilang = dictationLanguage.substring(0, 2).toLowerCase(Locale.getDefault());
                    pdxParameters.addUTF8String("ui_language", uilang);
                }
                if (!pdxParameters.containsKey("phone_submodel")) {
                    pdxParameters.addUTF8String("phone_submodel", model);
                }

                if (!pdxParameters.containsKey("phone_OS")) {
                    pdxParameters.addUTF8String("phone_OS", os);
                }
                if (!pdxParameters.containsKey("locale")) {
                    pdxParameters.addUTF8String("locale", locale);
                }
                if (!pdxParameters.containsKey("nmaid")) {
                    pdxParameters.addUTF8String("nmaid", nmaid);
                }
                if (!pdxParameters.containsKey("network_type")) {
                    pdxParameters.addUTF8String("network_type", networkType);
                }
                if (!pdxParameters.containsKey("application_name")) {
                    pdxParameters.addUTF8String("application_name", appName);
                }

                // This path adds metrics tags on top of the same defaults used by the other path,
                // again only for keys the caller left out.
                if (!pdxParameters.containsKey("nmt_connection_provider")) {  //Tag for NMT Metrics (carrier name)
                    pdxParameters.addUTF8String("nmt_connection_provider", carrier);
                }
                if (!pdxParameters.containsKey("nmt_connection_type")) {  // Tag for NMT Metrics (connection type)
                    pdxParameters.addUTF8String("nmt_connection_type", networkType);
                }
                if (!pdxParameters.containsKey("nmt_version_build")) {  // Tag for NMT Metrics (client version)
                    pdxParameters.addUTF8String("nmt_version_build", clientVersion);
                }

                if (!pdxParameters.containsKey("nmt_device_model")) { // Tag for NMT Metrics (phone model)
                    pdxParameters.addUTF8String("nmt_device_model", model);
                }

                if (!pdxParameters.containsKey("nmt_os_type")) {  // Tag for NMT Metrics (OS type)
                    pdxParameters.addUTF8String("nmt_os_type", osType);
                }

                if (!pdxParameters.containsKey("nmt_os_version_build")) { // Tag for NMT Metrics (OS version)
                    pdxParameters.addUTF8String("nmt_os_version_build", osVersion);
                }

                if (!pdxParameters.containsKey("nmt_time_3339")) { // Tag for NMT Metrics (Time in 3339 Format)
                    // The timestamp is taken when the command is created, not when it is sent.
                    pdxParameters.addUTF8String("nmt_time_3339", SystemClock.get3339TimeString());
                }

                // Unlike the other path, the command also carries the session's user id and an
                // authorization string built from its access token; a null _sess here throws a
                // NullPointerException.
                _cmd2 = _rsc2.createCommand(_cmdListener2, cmdName, clientVersion, dictationLanguage, carrier, model,
                        pdxParameters, flag, _sess.NuanceUserId, "Authorization jwt-bearer " + _sess.AccessToken);

                Logger.debug(this, "createNmasCommand with NuanceUserId: " + _sess.NuanceUserId);
            }
        }
    }

    @Override
    public void freeResource() {
        // Only the resource of the active path is checked and nulled, so a second call finds null
        // and does nothing; the command field is left unchanged.
        if((!_config.newCop() ? _rsc1 : _rsc2)!=null) {
            if(!_config.newCop())
            {
                _cs.releaseNmspResource();
                _rsc1 = null;
            }
            else
            {
                _cs.releaseNmspResource();
                _rsc2 = null;
            }
        }
    }

    // defines all callbacks for the NMASResourceListener
    private Object createNmasResourceListener() {
        // The two variants behave the same: command creation success and failure are handed to
        // runnables, while the parameter get/set and unload callbacks are accepted and ignored.
        if(!_config.newCop()) {
            return new NMASResourceListener() {
                @Override
                public void PDXCommandCreated(String s) {
                    // The runnable is run directly on the SDK's callback thread, not posted to
                    // _mainThreadHandler.
                    new CommandContextImpl$1PDXCommandCreatedRunnable(CommandContextImpl.this, s).run();
                }

                @Override
                public void PDXCreateCommandFailed(short i) {
                    new CommandContextImpl$1PDXCreateCommandFailedRunnable(CommandContextImpl.this, i).run();
                }

                @Override
                public void getParameterCompleted(short i, Vector vector, long l) {

                }

                @Override
                public void getParameterFailed(short i, short i2, long l) {

                }

                @Override
                public void resourceUnloaded(short i) {

                }

                @Override
                public void setParameterCompleted(short i, Vector vector, long l) {

                }

                @Override
                public void setParameterFailed(short i, short i2, long l) {

                }
            };
        } else{
            return new com.ixnotec.nmsp.client2.sdk.components.resource.nmas.NMASResourceListener() {
                @Override
                public void PDXCommandCreated(String s) {
                    new CommandContextImpl$1PDXCommandCreatedRunnable(CommandContextImpl.this, s).run();
                }

                @Override
                public void PDXCreateCommandFailed(short i) {
                    new CommandContextImpl$1PDXCreateCommandFailedRunnable(CommandContextImpl.this, i).run();
                }

                @Override
                public void getParameterCompleted(short i, Vector vector, long l) {

                }

                @Override
                public void getParameterFailed(short i, short i2, long l) {

                }

                @Override
                public void resourceUnloaded(short i) {

                }

                @Override
                public void setParameterCompleted(short i, Vector vector, long l) {

                }

                @Override
                public void setParameterFailed(short i, short i2, long l) {

                }

                @Override
                public void sendMdsMessageStatus(int requestId, int statusCode) {
                    // The MDS callbacks exist only on the newCop() interface and are not expected
                    // on a command resource; each reports through Checker.checkState with a false
                    // condition, and if that returns, the receive callback answers true.
                    Checker.checkState(this, false, "NMASResourceListener.sendMdsMessageStatus() should NEVER be " +
                            "triggered here!!!");
                }

                @Override
                public boolean receiveMdsMessageStatus(int statusCode, int numMDSDestinations, PDXDictionary pdxDictionary) {
                    Checker.checkState(this, false, "NMASResourceListener.receiveMdsMessageStatus() should NEVER be " +
                            "triggered here!!!");
                    return true;
                }
            };
        }
    }

    // defines all callbacks for the PDXCommandListener
    private Object createCommandListener() {
        // Each of the four command callbacks, covering events, errors, results and retries, is
        // wrapped in its own runnable and run at once on the callback thread; the result
        // runnable's payload is later turned into a dictionary by QueryResultTask.
        if(!_config.newCop())
        {
            return new PDXCommandListener() {
                @Override
                public void PDXCommandEvent(short i) {
                    new CommandContextImpl$1PDXCommandEventRunnable(CommandContextImpl.this, i).run();
                }

                @Override
                // called when a PDX command has returned an error.
                public void PDXQueryErrorReturned(QueryError queryError) {
                    new CommandContextImpl$1PDXQueryErrorReturnedRunnable(CommandContextImpl.this, queryError).run();
                }

                @Override
                public void PDXQueryResultReturned(QueryResult queryResult) {
                    new CommandContextImpl$1PDXQueryResultReturnedRunnable(CommandContextImpl.this, queryResult).run();
                }

                @Override
                public void PDXQueryRetryReturned(QueryRetry queryRetry) {
                    new CommandContextImpl$1PDXQueryRetryReturnedRunnable(CommandContextImpl.this, queryRetry).run();
                }
            };
        } else {
            return new com.ixnotec.nmsp.client2.sdk.components.resource.nmas.PDXCommandListener() {
                @Override
                public void PDXCommandEvent(short i) {
                    new CommandContextImpl$1PDXCommandEventRunnable(CommandContextImpl.this, i).run();
                }

                @Override
                // called when a PDX command has returned an error.
                public void PDXQueryErrorReturned(com.ixnotec.nmsp.client2.sdk.components.resource.nmas.QueryError
                                                          queryError) {
                    new CommandContextImpl$1PDXQueryErrorReturnedRunnable(CommandContextImpl.this, queryError).run();
                }

                @Override
                public void PDXQueryResultReturned(com.ixnotec.nmsp.client2.sdk.components.resource.nmas.QueryResult
                                                           queryResult) {
                    new CommandContextImpl$1PDXQueryResultReturnedRunnable(CommandContextImpl.this, queryResult).run();
                }

                @Override
                public void PDXQueryRetryReturned(com.ixnotec.nmsp.client2.sdk.components.resource.nmas.QueryRetry
                                                          queryRetry) {
                    new CommandContextImpl$1PDXQueryRetryReturnedRunnable(CommandContextImpl.this, queryRetry).run();
                }
            };
        }
    }


}
