/*
 * Collects results for one dialog, identified by dialog ID, source URI and call ID, and keeps one
 * chosen result. addResult records every type, text and code in three parallel vectors, then
 * decides by type priority whether the new text replaces resultText and resultType. The other
 * fields are plain values set and read through their accessors.
 */
package com.norvato.tlsipsdk.object;

import java.util.Vector;

public class  ResponseStatusRecorder{
    private String dialogId="";
    private String resultText="";
    private String callId;
    private String sourceUri="";
    private int resultType=0;
    private Vector<String> texts=new Vector<>();
    private Vector<Integer> types=new Vector<>();
    private Vector<Integer> codes=new Vector<>();
    private String extraInfo = "";
    private int retryCount=0;
    private int durationMs=0;

    public ResponseStatusRecorder(String DialogId, String source_uri, String call_id) {
        dialogId = DialogId;
        sourceUri = source_uri;
        callId = call_id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDurationMs(int duration) {
        durationMs = duration;
    }

    /**
     * Recording happens before the priority check, so the three vectors grow together even when
     * the chosen result is not replaced.
     */
    public void addResult(int type, String text, int code) {
        try {
            texts.add(text);
            types.add(type);
            codes.add(code);
            // 依優先順序設置結果: type 2 > 1 > 3
            if(resultText.isEmpty()){
                resultType = type;
            }else{
                // A result of equal priority keeps the earlier one. Trace: addResult(3,"a",0),
                // then addResult(1,"b",0), then addResult(3,"c",0) leaves resultType 1 and
                // resultText "b"; a later type 2 would replace it.
                switch (type){
                    case 1:
                        if(resultType !=2 && resultType != 1){
                            resultType = type;
                        }else{
                            return;
                        }
                        break;
                    case 2:
                        if(resultType !=2 ){
                            resultType = type;
                        }else{
                            return;
                        }
                        break;
                    case 3:
                        if(resultType !=2 && resultType != 1 && resultType != 3 ){
                            resultType = type;
                        }else{
                            return;
                        }
                        break;
                    default:
                        return;
                }
            }
            // A null text gets past the vector adds and any type update, then throws here. The
            // catch swallows the exception, so resultType may change while resultText keeps its
            // old value.
            resultText = text.trim();

        } catch (Exception ex) {
        }


    }

    public void setExtraInfo(String columnName) {
       extraInfo=columnName;
    }

    public String getResultText() {
        return resultText;
    }

    public void setRetryCount(int i) {
        retryCount=i;
    }

    public int getResultType() {
        return resultType;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public String getCallId() {
        return callId;
    }

    public Vector<String> getTexts() {
        return texts;
    }

    public Vector<Integer> getTypes() {
        return types;
    }

    public Vector<Integer> getCodes() {
        return codes;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
