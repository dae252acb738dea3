package com.norvato.tlsipsdk.session;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.api.variablefilter;
import com.norvato.tlsipsdk.R;
import com.norvato.tlsipsdk.audio.AudioPlayer;
import com.norvato.tlsipsdk.audio.TonePlayer;
import com.norvato.tlsipsdk.communication.PacketPool;
import com.norvato.tlsipsdk.handshake.EcdhHandshake;
import com.norvato.tlsipsdk.job.NetworkCheckJobService;
import com.norvato.tlsipsdk.media.CodecList;
import com.norvato.tlsipsdk.video.RtpPackagePool;
import com.norvato.tlsipsdk.object.CallLogItem;
import com.norvato.tlsipsdk.object.CallState;
import com.norvato.tlsipsdk.object.MediaPlayInfo;
import com.norvato.tlsipsdk.object.ResponseStatusRecorder;
import com.norvato.tlsipsdk.object.SipParameter;
import com.norvato.tlsipsdk.util.CallLogManager;
import com.norvato.tlsipsdk.util.CallLogsManager;
import com.norvato.tlsipsdk.util.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import tw.com.norvato.Base64Codec;
import tw.com.norvato.CertificateUtils;
import tw.com.norvato.P11Manager;
import tw.com.norvato.SmartCardKey;
import tw.com.norvato.TokenRsaKey;

/**
 * Controller of SIP (Session Initiation Protocol).
 */
public class SipController2 {
	/** The SDK version. */
	public static String sdkVersion = "2.0.0";
	
	/** The max retries. */
	public static int maxRetries = 3;   
	
	/** The SDK prefix. */
	public static String sdkPrefix = "TLSipSDK";
	
	/** The call log prefs name. */
	public static String callLogPrefsName = sdkPrefix + "CallLog";
	
	/** The log key name. */
	public static String logKeyName = sdkPrefix + "LogKey";
	
	/** The contacts prefs name. */
	public static String contactsPrefsName = callLogPrefsName + "Contacts";
	
	/** The sip started. */
	public static boolean sipStarted = false;
	
	/** The call active. */
	public static boolean callActive = false;
	
	/** The ringing. */
	public static boolean ringing = false;
	
	/** The call connected. */
	public static boolean callConnected = false;
	
	/** The registered. */
	public static boolean registered = false;
	
	/** The muted. */
	public static boolean muted = false;
	
	/** The last called number. */
	public static String lastCalledNumber = "";
	
	/** The pending sip param. */
	public static String pendingSipParam = null;
	
	/** The log directory. */
	public static String logDirectory = "";
	
	/** The recording started. */
	public static boolean recordingStarted = false;
	
	/** The program active. */
	public static boolean  programActive = true;
	
	/** The sip client. */
	public static SipController sipClient = null;
	
	/** The sip parameter. */
	public static SipParameter sipParameter = null;
	
	/** The stop requested. */
	public static boolean stopRequested = true;
	
	/** The test mode. */
	public static boolean testMode = false;
	
	/** The verbose log. */
	public static boolean verboseLog = false;
	
	/** The context. */
	private static Context context;
	
	/** The log tag. */
	private static String logTag = "SipSDK_define";
	
	/** The max call logs. */
	public static int maxCallLogs = 50;
	
	/** The contact list. */
	public static ArrayList<ResponseStatusRecorder> contactList = new ArrayList<ResponseStatusRecorder>();
	
	/** The sorted contacts. */
	public static List<MediaPlayInfo> sortedContacts = new ArrayList<MediaPlayInfo>();
	
	/** The pending numbers. */
	public static ArrayList<String> pendingNumbers = new ArrayList<String>();
	
	/** The contacts loaded. */
	public static boolean contactsLoaded = false;
	
	/** The call cancel action. */
	public final static String callCancelAction = "com.norvato.tlsipsdk.define.E2EE_CALL_CANCEL_NOTIFICAION";
	
	/** The incoming call action. */
	public static final String callIncomingAction = "com.norvato.tlsipsdk.define.E2EE_CALL_INCOMING_NOTIFICAION";
	
	/** The calling action. */
	public static final String callCallingAction = "com.norvato.tlsipsdk.define.E2EE_CALL_CALLING_NOTIFICAION";
	
	/** The outgoing action. */
	public static final String callOutgoingAction = "com.norvato.tlsipsdk.define.E2EE_CALL_OUTGOING_NOTIFICAION";
	
	/** The contacts status action. */
	public static final String contactsStatusAction = "com.norvato.tlsipsdk.define.E2EE_CONTACTS_STATUS_NOTIFICAION";
	
	/** The register success action. */
	public final static String registerSuccessAction = "com.norvato.tlsipsdk.define.E2EE_REGISTER_SIP_SUCCESS_NOTIFICAION";
 
	/** The register fail action. */
	public static final String registerFailAction = "com.norvato.tlsipsdk.define.E2EE_REGISTER_SIP_FAIL_NOTIFICAION";

	/** The volume gain. */
	public static float volumeGain = 1.3f;

	/** The CA certificates. */
	public static String[] CACERTS = {"MIIFQDCCAyigAwIBAgIQG8k8Hlrr21h/O0yDJmBmazANBgkqhkiG9w0BAQUFADBLMQswCQYDVQQGEwJUVzE8MDoGA1UECgwzKOa4rOippueUqCkgR292ZXJubWVudCBSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTEyMDEwMTE2MDAwMFoXDTI3MDEwMTE2MDAwMFowVjELMAkGA1UEBhMCVFcxEjAQBgNVBAoMCeihjOaUv+mZojEzMDEGA1UECwwqKOa4rOippueUqCkg5pS/5bqc5ris6Kmm5oaR6K2J566h55CG5Lit5b+DMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvdcd3HARjQUCvigrfY6fWlevYuOiJTqju2hL3ElVgswj5lGCAK5YxbUF8GsA/Rfy6cpjle1mwoLpMvsgCQZJ0zOrVNMu4XB1aId1luweIXTGWfBmj6a8k19C5sJHuWVXjx+If87DXP19htnUAK5LGGE/S1HKmtmwdd0l9uNXEQmIUTJ4Ej0cWfTS1AT3FveMAk/Ux9D6nbtRPqM6lMLPtsrVz4hFpkQ6PGtOrr+HAFHt3iAJaNxq3ytEUGtV7KLTiQ9rFU/qK5aS0b16zrU+Ndro4L6VpLG+gtxrDSvtPSFkbO/1x0iuT0CegniqhdI5HxsnU24lLzOI4ZYMha5ckQIDAQABo4IBEzCCAQ8wHwYDVR0jBBgwFoAUghzFjM4F7inE8mGU9+QYdLBzLdgwHQYDVR0OBBYEFI5babTaHFBcY8gEE2hBBssR41daMA4GA1UdDwEB/wQEAwIBBjAUBgNVHSAEDTALMAkGB2CGdmUAAwAwEgYDVR0TAQH/BAgwBgEB/wIBADA8BgNVHR8ENTAzMDGgL6AthitodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DUkwvQ0EuY3JsMFUGCCsGAQUFBwEBBEkwRzBFBggrBgEFBQcwAoY5aHR0cDovLzIxMC4yNDEuNjkuMTgxL3JlcG9zaXRvcnkvQ2VydHMvSXNzdWVkVG9UaGlzQ0EucDdiMA0GCSqGSIb3DQEBBQUAA4ICAQBRTwbiryl7uBIW5JUQ0pF35ZMooBPt6BL3C6Wcb5stqxhO/j2yzf7Mj5YZAcBYsOIUKiTu63LsZw07JLiVS4i8xyX9sIxw3/pPa3JJG5VtUal9ZJiY/vpXhRLJQub/2+rQdQC4O9Xfv5TPcVCSAm/bA7ye8wORrR4CuCR6xd7rkqyNHyNk1ppy8D4Y31ArX1PyVlcTkHjUshnk9wy6AX98DhGABvP0OHwGAUBopHUYMNU/ImN5z+aN7xmM9QsDdiMqobvrPODpW4e+4zhz1JmxK14xPhJQlDij5+Uek2qaQpXuakJo2+0X9Z5ldo0lpzvyXJbH/ZJIyNutnWvWJEDS/atboKLOjfwPxzFI8lFHDV5FN9CpbvbI4gaQ+VkBYGW+qTJsNM4s8bUr0VEdPyML28/ta0vDEC7kyh+OI3+BsOncTXplYOB3NMXrcKkLfmqkvjwGlJj5EXXoE3XICGXlcE7CsUxNwNqNzoiNuA8nVPUYd2PzEB8s0w86lge3aI96XNk92lnfYUlLgNcgJ8Av5saaL4+XMxBK9BPnpEhS6b/m6GHzeZ9Rjm/N0VSqYuwzrLWh2Gzt/w7y4sL1i1m8h8h0Cr2q4yE5mKLzUuJggxQ4+89/wpPzYDFIhJj/66R8e0UMPcYQE8RdwA/sC7XWEX8n/mjRPvxl2EfYDAzHxw==",
		"MIIFQjCCAyqgAwIBAgIRANY0gtb1e/6Qvq6pwxLh38UwDQYJKoZIhvcNAQELBQAwSzELMAkGA1UEBhMCVFcxPDA6BgNVBAoMMyjmuKzoqabnlKgpIEdvdmVybm1lbnQgUm9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw0xMjAzMDExNjAwMDBaFw0yNzAzMDExNjAwMDBaMFYxCzAJBgNVBAYTAlRXMRIwEAYDVQQKDAnooYzmlL/pmaIxMzAxBgNVBAsMKijmuKzoqabnlKgpIOaUv+W6nOa4rOippuaGkeitieeuoeeQhuS4reW/gzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALUWHsbDBvEpoqDnYvORNH8p6UsFhBmrTs5x0enO1HF8I/g+Ah7WE+19/3tgWLZ4Zf4GDKDRTthohckcAUq2yU7839WIGEgfHijPEnahAjDuOUx3uDgquu12+OuSCZwl0qUTyyl/wCe76XR7eWYW9rtCT+Ef1tEicMzMovk9NR92t3W/Um90AEqlCrxCtcfaHXEKvK4hWBI6F4AgRLqsInu4rJT41cYoao7FdddCc2PVvCchALvsj4/p5k8lY15uvCFBkvZgEyy6IKzpOlHdxkcAJx4rh5uGXWdTCLs5f6T9vgNzXIm2pcYyqGq19buwRPaU2U7mE6d6QLUfH5AS3GMCAwEAAaOCARQwggEQMB8GA1UdIwQYMBaAFFR6LyftUGZguPPZnW8stSqt3Qp3MB0GA1UdDgQWBBR3r9Blh+4dyKn2l6AlRw7JldpxqzAOBgNVHQ8BAf8EBAMCAQYwFAYDVR0gBA0wCzAJBgdghnZlAAMAMBIGA1UdEwEB/wQIMAYBAf8CAQAwPQYDVR0fBDYwNDAyoDCgLoYsaHR0cDovLzIxMC4yNDEuNjkuMTgxL3JlcG9zaXRvcnkvQ1JMMi9DQS5jcmwwVQYIKwYBBQUHAQEESTBHMEUGCCsGAQUFBzAChjlodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DZXJ0cy9Jc3N1ZWRUb1RoaXNDQS5wN2IwDQYJKoZIhvcNAQELBQADggIBAF7s9rPtU3/ZlSo+Zl2mxCc1fFk66qidURaaH2NbYeuQMUyR05fcWSGbJrhBDII6w8b5KCGumIyg5ByEt1SL0bEjzMOcqkBWbFJpmDDmEJhHvKwyHaUoufKkOmaANfQ9KClCJQWl099rHqT0UxhXEEM1BVzoeKrMDUIraG+c77zkSBSUS7m7YPfz/92r+iHqQUMxhcUeGtCKLviBht5VB9nQBoV277Yflipn0RPmnyuCBB+2XmEBNKdVZzNaAAYbJ4oielujMXk0MwUal9ZzGOdUKVHTa7k8Mh6wxEYvYlKOmpQYtlf8s2wkrp8KVEKO3ot7vZE0N2Nw4yRaOCBFCvF6CzQ3kms86NKVxvNXarJBI+PPB7bAunIDaXXcLuEy+xGattInEcFRs6cr1lfyrJ+UBDfJBdf50IAdmibMZhyTkK2iWntbwkYYpT5HpTvbjKJh+FFc/PqDHqdfQZuPwSqBdRZUCch1lXru5jxo/JSDHYxkbkTO8jHXXRCq/CJS+Ir0LCW/ksBj8BbDB9G6K/YrkIRgVCW+FzLzIOei2Mzdws1W/yF/IHD/KJFm+dePyTuXVFL7Q91I227xZcSbNMuoH6Hiot5fh50I3TUWZFdvAkEzZoj0PwcTFex8P4QcERAbRd0e4m8RLSyUOsjX65AoyAAQb4mVVOxlcM9X2BQK",
		"MIIFPDCCAySgAwIBAgIJAN7C8f7YwkGLMA0GCSqGSIb3DQEBCwUAMD8xCzAJBgNVBAYTAlRXMQwwCgYDVQQKDANDSFQxIjAgBgNVBAMMGShUZXN0KSBTZWN1cmUgU0lQIFJvb3QgQ0EwHhcNMTkwNDE1MDgwMTQ5WhcNNDkwNDA3MDgwMTQ5WjA6MQswCQYDVQQGEwJUVzEMMAoGA1UECgwDQ0hUMR0wGwYDVQQDDBQoVGVzdCkgU2VjdXJlIFNJUCBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAOKz6SxsCFh6vdDU1hhkmAzRvdg7QB8UE/UtqXPDOVDoR+k/ZwyYIC5+hS7vPqhO+5K0cUl9RGkSIZUkO87tUsBLYMKKJxfZ+V0MefrMpD3uUxm76IJQdhMHDzlgqo7mLTtdcytw/GUYlHYLePQXGPxhawSOgOdyawSswi9kY3AdnkScw/QTDHpIWotIsL6SYnveBoLJ4kfP2KpgMJN04OhqTUT571IUM351QZpByI31ZGANcjo1UpAGk3Yu57llK5viM5YlznEi1ei8oMUHROfzo3TNkvyezSYii3VgDYFBB5nm22mjDAcdJG9S7fq2AmfTaQOoCKxEQHCa9JP5TQsCAwEAAaOCAT4wggE6MBIGA1UdEwEB/wQIMAYBAf8CAQAwHwYDVR0jBBgwFoAUy8Ps6WbZQiac8PYISjYSwQYy+rAwHQYDVR0OBBYEFFLk6bMsa/+Vv49BPEVZ5eopvNEyMA4GA1UdDwEB/wQEAwIBhjCBjQYIKwYBBQUHAQEEgYAwfjBLBggrBgEFBQcwAoY/aHR0cDovL3Rlc3RTZWNTSVAuaGluZXQubmV0L3JlcG9zaXRvcnkvQ2VydHMvSXNzdWVkVG9UaGlzQ0EucDdiMC8GCCsGAQUFBzABhiNodHRwOi8vdGVzdFNlY1NJUC5oaW5ldC5uZXQvUkNBT0NTUDBEBgNVHR8EPTA7MDmgN6A1hjNodHRwOi8vdGVzdFNlY1NJUC5oaW5ldC5uZXQvcmVwb3NpdG9yeS9DUkwvQ0FSTC5jcmwwDQYJKoZIhvcNAQELBQADggIBAKplD2SJnKPeCS6Gg4s0b+TniPM38ZRa5NT8itSQyVPvLwqwfGAPUVjleymMiGBG/BtFavPWFUDUrbN7BwtS3bJyih7v0A33nhMFoHEvL9s4U7CFoUlRSP+RViwsyiA1E8WQcrSQGbqdUykO+uqbxX96IHPQcZjkrLfqroLqlDBekCrXAIEapSak0Y6okyaBUKfSfRitNRnuZwa1sKTBKPVQq71L3jYxdfxXWQzs9bAU7qMgeHcw8v9sZ+hUlPfGr7rH0O6WyGN7n8K1W0wpEgrZM7DVGUA/JmhAsKIkt8VJ9u0JKGoKrt38Zbll6LgxI72Me/9G7Vl/twmg+GjyL7T4k0fZn1TiKEbRHqTDzDKIxBKkTWpEeNJZqw9kFtfOBapcEdc8VkIWdE/29l+l0fF1URN7gA+mrIeo9keFf8aGU0ILpanjWDej3yHluDxD01Peq3suJYkaE9ekniPxh2DHRqm+xynfVb5AxtDdJKh8gHyI4wq5wpiG8bhIbv8C+bnENYMMBXgqIZyAdOliurCO/9a084lxlBuZU/VEksx9uj5twduqLtjq014R2af3r5nAZVLdL+7TKxkbn5cyi8RrA2xTV/QZOEtooOlPG+ELDPOIqOHBpxqQamTmxKSBCkc0gLise9gL28WdRbBtpimdHX8q3a8cvdlR8cewMZTW",
		"MIIDDzCCApagAwIBAgIQE1TAv1EPblP/6X/Pe947bTAKBggqhkjOPQQDAzBkMQswCQYDVQQGEwJUVzESMBAGA1UECgwJ6KGM5pS/6ZmiMUEwPwYDVQQDDDgo5ris6Kmm55SoKSBHb3Zlcm5tZW50IFJvb3QgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkgLSBHNDAeFw0xNjA0MzAxNjAwMDBaFw0zMTA0MzAxNjAwMDBaMFsxCzAJBgNVBAYTAlRXMRIwEAYDVQQKDAnooYzmlL/pmaIxODA2BgNVBAMMLyjmuKzoqabnlKgpIOaUv+W6nOa4rOippuaGkeitieeuoeeQhuS4reW/gyAtIEc0MHYwEAYHKoZIzj0CAQYFK4EEACIDYgAEkODI+CRe2w+IzTe0UX6l+rz1yLifLdIJaknoskvHBMh1pmvEJ0GWRQSyPdsWypE5jM/n+8QBI1xXTaZ+Ql37VE8RlZCQxUbZ04cG051AHzoJQC1kgmc9fR6Koq5QcF1zo4IBFDCCARAwHwYDVR0jBBgwFoAUn86XTgj3GMOMklsIFiO11EjSF0kwHQYDVR0OBBYEFIZ1IBu3sHjYa5r6SvsYBeLdcf4kMBQGA1UdIAQNMAswCQYHYIZ2ZQADADA9BgNVHR8ENjA0MDKgMKAuhixodHRwOi8vMjEwLjI0MS42OS4xODEvcmVwb3NpdG9yeS9DUkw0L0NBLmNybDBVBggrBgEFBQcBAQRJMEcwRQYIKwYBBQUHMAKGOWh0dHA6Ly8yMTAuMjQxLjY5LjE4MS9yZXBvc2l0b3J5L0NlcnRzL0lzc3VlZFRvVGhpc0NBLnA3YjAOBgNVHQ8BAf8EBAMCAQYwEgYDVR0TAQH/BAgwBgEB/wIBADAKBggqhkjOPQQDAwNnADBkAjB6S8xmw/sctYe4G0Q32yiqad2dZyGcMGFDTibgnbUeCMLiDDmCi4aQXEkf6bLEeAgCMEHYMEfXBVn90lvt0AS1Y+mSihsX6aSMfM3I2NtLS9/Rl7aTSsWP271/gPsedNExYQ=="
	};             
	
	/** The strip country code. */
	public static boolean stripCountryCode = false;
	
	/** The local prefix. */
	public static String localPrefix = "0";   
	
	/** The udp port start. */
	public static int udpPortStart = 10000;
	
	/** The udp port end. */
	public static int udpPortEnd = 65530; 
	
	/** The sip retransmits. */
	public static int sipRetransmits = 2;     
	
	/** The sip t1 msec. */
	public static int sipT1Msec = 4000;       
	
	/** The sip user. */
	public static String sipUser="";
	
	/** The sip password. */
	public static String sipPassword="";
	
	/** The sip server. */
	public static String sipServer="";
	
	/** The sip realm. */
	public static String sipRealm="";
	
	/** The sip proxy. */
	public static String sipProxy="";
	
	/** The sip domain. */
	public static String sipDomain="";
	
	/** The call index. */
	public static int callIndex = 0;
	
	/** The is recording. */
	public static boolean isRecording=false;
	
	/** The last record file. */
	public static String lastRecordFile="";
	
	/** The call record folder. */
	public static String callRecordDir = "/sdcard/tlsipsdk/MyCallRecords/";
	
	/** The record audio. */
	public static boolean recordEnabled = false;
	
	/** The audio codec. */
	public static CodecList audioCodec = new CodecList();
	
	/** The call ids. */
	public static Vector<Integer> callIds = new Vector<Integer>();
	
	/** The call numbers. */
	public static Vector<String> callNumbers = new Vector<String>();
	
	/** The dialed ids. */
	public static Vector<Integer> dialedIds = new Vector<Integer>();
	
	/** The dialed numbers. */
	public static Vector<String> dialedNumbers = new Vector<String>();
	
	/** The missed ids. */
	public static Vector<Integer> missedIds = new Vector<Integer>();
	
	/** The answered ids. */
	public static Vector<Integer> answeredIds = new Vector<Integer>();
	
	/** The missed numbers. */
	public static Vector<String> missedNumbers = new Vector<String>();
	
	/** The answered numbers. */
	public static Vector<Integer> answeredNumbers = new Vector<Integer>();
	
	/** The rejected numbers. */
	public static Vector<String> rejectedNumbers = new Vector<String>();
	
	/** The ringing ids. */
	public static Vector<Integer> ringingIds = new Vector<Integer>();
	
	/** The ringing numbers. */
	public static Vector<String> ringingNumbers = new Vector<String>();
	
	/** The speaker on. */
	public static boolean speakerOn = false;
	
	/** The on hold. */
	public static boolean onHold = false;
	
	/** The rtp payload type. */
	public static int rtpPayloadType=104;
	
	/** The video width. */
	public static int videoWidth=320;
	
	/** The video height. */
	public static int videoHeight=240;
	
	/** The jitter delay ms. */
	public static int jitterDelayMs=500;
	
	/** The sample rate. */
	public static int sampleRate=8000;
	
	/** The audio frame limit. */
	public static int audioFrameLimit=100;
	
	/** The highest video frame rate, frames per second (setVideoMaxFps). */
	public static int videoMaxFps=20;
	
	/** The audio bitrate. */
	public static int audioBitrate=64000;
	
	/** The video bitrate. */
	public static int videoBitrate=28000;
	
	/** The queue size. */
	public static int queueSize=500;
	
	/** The max buffer bytes. */
	public static int maxBufferBytes=500000;
	
	/** The cache size. */
	public static int cacheSize=500;
	
	/** The package pool. */
	public static PacketPool sipTransport=new PacketPool(queueSize);
	
	/** The rtp package pool. */
	public static RtpPackagePool packetBuffer=new RtpPackagePool(cacheSize);
	
	/** The audio started. */
	public static boolean audioStarted=false;
	
	/** The service number. */
	public static String serviceNumber="99998";
	
	/** The ringback tone id. */
	public static int ringbackToneRes=R.raw.ringback_ncs;
	
	/** The dial tone id. */
	public static int dialToneRes=R.raw.ringback_ncs;
	
	/** The ringback playing. */
	public static boolean ringbackPlaying=false;
	
	/**  The phone callState. */
	public static CallState callState = new CallState(0);
	
	/** The current callId. */
	public static String currentCallId = "";
	
	/** The activity's display rotation, a Surface.ROTATION_* value (setCemaraOrientation). */
	public static int screenRotation = 90; 
	
	/** The register wait times. */
	public static int registerWaitTimes = 0;
	
	/** The is encrypt. */
	public static boolean encrypted = false;
	
	/** The crypto session key. */
	public static byte[] sessionKey = null;
	
	/** The crypto helper. */
	public static EcdhHandshake cryptoHelper = new EcdhHandshake();
	
	/** The sim verify. */
	public static boolean simVerified = false;
	
	/** The ph network type. */
	public static int networkType = 1;
	
	/** The sim pin code. */
	public static String simPinCode;
	
	/** The sim card. */
	public static SmartCardKey simCard;

	/** The ringtone player. */
	public static TonePlayer ringtonePlayer = null;
	
	/** The busy tone player. */
	public static TonePlayer busyTonePlayer = null;
	
	/** The disconnect tone player. */
	public static TonePlayer disconnectTonePlayer = null;

	/** The vibrator. */
	public static Vibrator vibrator = null;
	
	/** The audio player object. */
	public static AudioPlayer audioPlayer = null;

	/** The input stream. */
	public static InputStream inputStream;

	/** The call state code. */
	public static int callStateCode = 0;

	/** activity is in foreground or background. */
	private static boolean inForeground = true;

	/** Use the SDK would login automatically. */
	public static boolean autoRegister = true;

	/** Id of the NetworkCheckJobService job. */
	private static final int networkCheckJobId = 1;

	public static boolean networkReady = false;
	public static boolean simReady = false;

	/**
	 * A Handler built with no Looper binds to the thread that first loads this class. That thread
	 * must have a Looper, and every RestartTask runs on it.
	 */
	public static Handler mainHandler = new Handler();

	/** call log manager. */
	public static CallLogsManager callLogsManager;
	public static CallLogManager logWriter;

	private static FirebaseAnalytics analytics;

	private static int activityTotalCount = 0;

	/** The network name. */
	public static String networkName;

	/** The wifi SSID. */
	public static String wifiSsid;

	/** Package name of the app using the SDK. */
	public static String APP_NAME_WHO_USE_SDK = "";

	/** The app's UUID, as the app sets it. */
	public static String appuuid = "";

	/** The number of the last call made. */
	public static String calledNumber = "";

	/** The call duration setting, in seconds. */
	public static int SEC_to_calculate_spent_calling_time = 0;

	/** Bound indexes of the audio and video bitrate, the frame rate and the screen size. */
	public static int audioBitrateBoundIndex = 0, videoBitrateBoundIndex = 0, videoFpsBoundIndex = 0, videoScreenSizeBoundIndex = 0;

	/**
	 * Initial parameter for SDK. Stores the context and creates the call log manager.
	 * 
	 * @param ctx
	 *            ctx, user's application context
	 */
	public static void init(Context ctx){
		// init must run before any method that uses context or callLogsManager. Those fields stay
		// null until then.
		context = ctx;
		callLogsManager = new CallLogsManager(ctx, sdkPrefix);
	}

	/**
	 * Get NativeLibary path.
	 *
	 * @param context  context
	 * @return the real Nativelibrary on the platform.
	 */
	public static String getNativeLibraryDir(Context context){
		return context.getApplicationInfo().nativeLibraryDir;
 	}
	
	 
	/**
	 * Check if app is in background? true -> still running in the background, false -> at the top level.
	 * 
	 * @param context
	 * @return true if the app is not in the foreground
	 */
	public static boolean isAppInBackground(Context context) {
		ActivityManager am 	= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
		// A process that is missing from the list makes this return false, which treats the app as
		// being in the foreground.
		for (ActivityManager.RunningAppProcessInfo info : tasks) {
			if (info.processName.equals(context.getPackageName())) {
				Log.i(logTag, "此appimportace ="+ info.importance+",context.getClass.getName=" + context.getClass().getName());
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					Log.i(logTag, "處於前景" + info.processName);
					return false;
				} else {
					Log.i(logTag, "處於背景" + info.processName);
					return true;
				}
			}
		}
		return false;
	}	
	
	/**
	 * Clear call logs<br>
	 * Delete one log record at position (index).
	 * 
	 * @param index
	 *            the index
	 */
	public static void deleteCallLog(int index) {
		callLogsManager.deleteLog(index);
	}
	
	/**
	 * Delete multiply call logs from List<br>
	 * position(index) of each log will be collected before invoke this function.
	 * 
	 * @param listIndex
	 *            the indexes
	 */
	public static void deleteCallLogs(List<Integer> listIndex) {
		callLogsManager.deleteLogs(listIndex);
	}
	
	/**
	 * change sim card's pin code
	 */
	public static boolean changeSimPinCode(String oldPin, String newPin){
		Log.d(logTag, "changeSlimSimPinCode()");			
		
		// simPinCode changes only when importCertificate returns normally. A missing card, a wrong
		// key type or a rejected PIN all end in false.
		try {
			((TokenRsaKey)simCard).importCertificate(oldPin, newPin);
			simPinCode = newPin;
			Log.d(logTag, "SlimSimCode changed");
			return true;
		}catch(Exception ex){
			Log.d(logTag, "error: "+ex.toString());
		}
		return false;
	}
	 
	/**
	 * Get user contact photo picture URI
	 * 
	 * @param context
	 *            the context
	 * @param number
	 *            the number
	 * @return the contact photo uri
	 */
	public static String getContactPhotoUri(Context context, String number) {
		
		// Resolve phone number
		String phone = "";
		// The local prefix is removed only when stripCountryCode is set and the number is longer
		// than 6 characters. For example, "0912345678" is looked up as "912345678". The stripped
		// form is used only for the lookup.
		if(stripCountryCode && number.length()>6) {			
			if(number.substring(0, 1).equals(localPrefix)){
				phone = number.substring(1);
			}else{
				phone = number;
			}
		}else {
			phone = number;
		}

		// photoUri stays null when no contact matches. The value returned is whatever
		// string_filter gives for null.
		String photoUri = null;
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));
		Cursor cursor = context.getContentResolver().query(contactUri,
				new String[] { PhoneLookup._ID, PhoneLookup.PHOTO_URI }, null,
				null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				// Only the first matching row is read when several contacts share the number.
				cursor.moveToNext();
				photoUri = cursor.getString(cursor
						.getColumnIndex(PhoneLookup.PHOTO_URI));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		photoUri = variablefilter.string_filter(photoUri);
		return photoUri;
	}
	
	/**
	 * Get user's contactname from number
	 * 
	 * @param context
	 *            the context
	 * @param number
	 *            the number
	 * @return contact name
	 */
	public static String getContactName(Context context, String number) {
		
		// Resolve phone number
		String phone = "";
		if(stripCountryCode && number.length()>6) {			
			if(number.substring(0, 1).equals(localPrefix)){
				phone = number.substring(1);
			}else{
				phone = number;
			}
		}else {
			phone = number;
		}
		
		// This falls back to the number as given, not the stripped form, when no contact matches.
		String contactName = number;
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));
		Cursor cursor = context.getContentResolver().query(contactUri,
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME },
				null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				contactName = cursor.getString(cursor
						.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		contactName = variablefilter.string_filter(contactName);
		return contactName;
	}
	
	/**
	 * start ringtone if no outgoing or incoming call
	 */
	public static void startRingtoneAndVibrator(int type) {  //type:: 0, outgoing; 1, incoming call
		if (type == 0){ // outgoing call
			Log.d(logTag, "startRingtoneAndVibrator: Calling-> Ringing without Vibrating");
		}else if(type == 1){ //incoming call
			Log.d(logTag, "startRingtoneAndVibrator: Called-> Ringing with Vibrating");
		}		
		
		try {
			// A new ring starts only when none is playing. A second call while ringing changes
			// neither the tone nor the vibration. Any type other than 1 plays without vibrating.
			if (ringtonePlayer==null || !ringtonePlayer.ringing) {
				if (ringtonePlayer == null)
					ringtonePlayer = new TonePlayer(context);
				ringtonePlayer.playRingtone(type);
				if (type == 1){
					if (vibrator==null) vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);										
					// Start without a delay
					// Each element then alternates between vibrate, sleep, vibrate, sleep...
					long[] pattern = {0, 1500, 2000};

					// The '0' here means to repeat indefinitely from the start of the pattern
					vibrator.vibrate(pattern, 0);
				}
			}
			
		} catch (Exception ex) {
			Log.d(logTag, "startRingtoneAndVibrator Exception: "+ex.toString());
		} 			
	}	
	
	/**
	 * stop ringtone if there is any incoming or outgoing call
	 */
	public static void stopRingtoneAndVibrator() {
		Log.d(logTag, "stopRingtoneAndVibrator");
		try {
			// The vibrator is cancelled before the tone stops. Exceptions from either are only
			// logged.
			if (vibrator!=null) vibrator.cancel();
			if (ringtonePlayer != null) {
				ringtonePlayer.stopRinging();
			}
		} catch (Exception ex) {
			Log.d(logTag, "stopRingtoneAndVibrator Exception: "+ex.toString());			
		} 
	}	
	
	/**
	 * show a short toast
	 */
	public static void showShortToast(String content){
		// Toasts are skipped while the app is in the background. The toast itself must be shown on
		// the main looper, so it is posted there. The new thread only does the posting.
		if (!isAppInBackground(getContext())){
		new Thread(new Runnable() {			
	        @Override
	        public void run() {
	            new Handler(Looper.getMainLooper()).post(new Runnable() {
	                @Override
	                public void run() {
	                    Toast.makeText(getContext(), content,
	                            Toast.LENGTH_SHORT).show();
	                }
	            });
	        }
	    }).start();
		}
	}	
	
	/**
	 * show a long toast
	 */
	public static void showLongToast(String content){
		if (!isAppInBackground(getContext())){
			new Thread(new Runnable() {			
		        @Override
		        public void run() {
		            new Handler(Looper.getMainLooper()).post(new Runnable() {
		                @Override
		                public void run() {
		                    Toast.makeText(getContext(), content,
		                            Toast.LENGTH_LONG).show();
		                }
		            });
		        }
		    }).start();
		}
	}
	
	public static int getActivityCount(){
		return activityTotalCount;
	}	

	/**
	 * Adds the call log.
	 *
	 * @param type
	 *            the type
	 * @param remote
	 *            the remote
	 * @param callStartTime
	 *            the call start time
	 * @param callEndTime
	 *            the call end time
	 */
	public static void addCallLog(int type, String remote, long callStartTime, long callEndTime, boolean sec, String callRecord, boolean missed, String localXY) {
		Log.d(logTag,"callStartTime: "+callStartTime);
		Log.d(logTag,"CallEndTime: "+callEndTime);
		CallLogItem callLogItem = new CallLogItem(type, remote, callStartTime, callEndTime, sec, callRecord, missed, localXY);
		// This needs init to have created callLogsManager first.
		callLogsManager.addLog(callLogItem);
	}

	/** Get call logs list. */
	public static List<CallLogItem> getCallLogs() {
		return callLogsManager.readLogs();
	}

	/**
	 * Replace the call entries with a single one.
	 */
	public static void setCall(int callId, String number) {
		// callIds and callNumbers are parallel. An id and its number must sit at the same index,
		// so both are cleared and filled together.
		callIds.clear();
		callNumbers.clear();
		callIds.add(Integer.valueOf(callId));
		callNumbers.add(number);
	}

	/**
	 * Append a call entry.
	 */
	public static void addCall(int callId, String number) {
		// Both lists are appended together so their indexes stay aligned.
		callIds.add(Integer.valueOf(callId));
		callNumbers.add(number);
	}

	/**
	 * Replace the ringing call entries with a single one.
	 */
	public static void setRingingCall(int callId, String number) {
		// ringingIds and ringingNumbers follow the same parallel-index rule as the call lists.
		ringingIds.clear();
		ringingNumbers.clear();
		ringingIds.add(Integer.valueOf(callId));
		ringingNumbers.add(number);
	}

	/**
	 * Count started and stopped activities; stops the program when none is left.
	 */
	public static void updateActivityCount(int count){
		Log.d(logTag, "calActivityCount() activityTotalCount: "+activityTotalCount+", count: "+count);
		activityTotalCount += count;
		// The program stops only when the running total lands exactly on 0. For example, +1, +1,
		// -1, -1 stops it on the last call. A total that jumps past 0 into negatives never
		// triggers a stop.
		if (activityTotalCount == 0) {
			Log.d(logTag, "activityTotalCount == 0");
			inForeground = true;

			stopProgram(context);

			stopRingtoneAndVibrator();

			// The players are dropped here, so the next ring builds new TonePlayer and Vibrator
			// objects from the current context.
			ringtonePlayer = null;
			vibrator = null;
		}
	}

	public static void autoRegisterSip(){
		Log.d(logTag, "autoRegisterSip()");
		restartProgram(context);
	}

	/**
	 * Schedule NetworkCheckJobService when it is not scheduled yet: while a network is up, it restarts
	 * a client that is not registered or has been silent for more than 3 minutes.
	 */
	private static void scheduleNetworkCheck(Context context) {
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler.getPendingJob(networkCheckJobId) == null) {
			scheduler.schedule(new JobInfo.Builder(networkCheckJobId, new ComponentName(context, NetworkCheckJobService.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).build());
		}
	}

	/**
	 * Load contact list.
	 */
	public static void loadContacts2(Context context) {
		Log.d(logTag, "從手機載入通訊錄成員資料");
		// The list is cleared first. Even when the query below fails, the old contacts do not
		// remain.
		contactList.clear(); // 清除前次資訊
		
		try {
			SharedPreferences idList =context.getSharedPreferences(contactsPrefsName, Context.MODE_PRIVATE);
            String defaultNumber = "";
        	ContentResolver cr = context.getContentResolver();
            Cursor cursor =cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "upper(display_name) ASC");
            int defaultPhoneId = 0;
            while (cursor.moveToNext()){
            	String id = variablefilter.string_filter(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                // The stored value is the phone row id the user picked as this contact's default.
                // It is 0 when nothing is stored, so the first usable number wins.
                int ida = idList.getInt(id, 0);           
                String name= variablefilter.string_filter(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                String photoUri = variablefilter.string_filter(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
                try {
 	       		// 只要有電話都可以撥號
                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {	
	                    ResponseStatusRecorder st = new ResponseStatusRecorder(name, id, photoUri);
	                    contactList.add(st);
	                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[] {id}, null);	                    	                    
	                    boolean useFirst = true;
	                    while (phones.moveToNext()){
	                        // Each number and each contact has its own empty catch. A malformed
	                        // row is skipped and the scan goes on.
	                        try {	                        		                       		
		                        int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		                        String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		                        int phoneId = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
		                        phone = normalizeNumber(phone);
		                        // Numbers that are one character or shorter after normalizing are
		                        // skipped. They never become the default.
		                        if (phone.trim().length()>1){
		                            st.addResult(type, phone, phoneId);
		                            if (useFirst){
		                            	defaultNumber = phone;
		                            	defaultPhoneId = phoneId;
		                            	useFirst = false;
		                            }
		                            // A stored id that matches overrides the first-number default,
		                            // wherever that number appears in the cursor.
		                            if(ida == phoneId) { 
		                            	defaultNumber = phone;
		                            	defaultPhoneId = phoneId;
		                            }
		                        }
	                        }catch(Exception ee) { 	                        	
	                        }
	                    }
	                    phones.close();
	                    st.setExtraInfo(defaultNumber); 
	                    st.setDurationMs(defaultPhoneId);
		                    
	                    // Preferences are written only when the chosen default differs from the
	                    // stored one. For example, stored 0 and first number id 57 stores 57.
	                    if(ida!=defaultPhoneId) { // 預設號碼不同
                        	idList.edit().putInt(id, defaultPhoneId).apply();
                        }
                    }
                }catch(Exception e){
                }
            }
            idList.edit().commit();
			cursor.close();
		}catch (Exception e){
			Log.e(logTag, "loadContacts() Excetpion: "+e.toString());
		}
	}

	/**
	 * Load the sorted contacts from a ";"-separated list of "id,name" entries
	 * and broadcast the contacts status.
	 */
	public static void loadSortedContacts(String list) {
		sortedContacts.clear();
		if (list == null) {
			return;
		}
		// The list format is "id,name;id,name". Every entry, including an empty string given as
		// the whole list, must contain a comma, or fields[1] throws and nothing is broadcast. Text
		// after a second comma in an entry is dropped.
		String[] entries = list.split(";");
		for (int i = 0; i < entries.length; i++) {
			String[] fields = entries[i].split(",");
			MediaPlayInfo info = new MediaPlayInfo(fields[1], "", "");
			info.setPrompt(fields[0]);
			sortedContacts.add(info);
		}
		Collections.sort(sortedContacts, new Comparator<MediaPlayInfo>() {
			@Override
			public int compare(MediaPlayInfo first, MediaPlayInfo second) {
				String left;
				String right;
				// same name (ignoring case): order by id
				if (first.getCallId().toLowerCase().compareTo(second.getCallId().toLowerCase()) == 0) {
					left = first.getPrompt();
					right = second.getPrompt();
				} else {
					left = first.getCallId().toLowerCase();
					right = second.getCallId().toLowerCase();
				}
				return left.compareTo(right);
			}
		});
		// The broadcast goes out only after the sort. Listeners that call getSortedContacts see
		// the final order. A null list clears the contacts and returns without any broadcast.
		getContext().sendBroadcast(new Intent(contactsStatusAction));
	}

	/** Get the sorted contacts. */
	public static List<MediaPlayInfo> getSortedContacts() {
		// This returns the live list, which the next loadSortedContacts clears and refills.
		return sortedContacts;
	}
	
	/**
	 * normalize a number
	 * @param phone
	 * @return the number without "+886" prefix and separators
	 */
	public static String normalizeNumber(String phone){
		// String.replace changes every "+886" in the string, not only the leading one, into "0".
		// Separators are then stripped, so "+886 912-345-678" becomes "0912345678". A null phone
		// throws.
		if(phone.startsWith("+886")){
			phone = phone.replace("+886", "0");
		}
    	phone = PhoneNumberUtils.stripSeparators(phone);
    	return phone;
	}
	
	/**
	 * Read the current state of the SIP client.
	 */
    public static void checkCallState() {
		int registrationState = SipController.currentState;
    }
    
    /**
	 * 系統指定時間使用期限，過期即禁用
	 * 
	 * @return true or false
	 */
    public static boolean isNotExpired(Context context){
    	
    	try{
    		String expiredDate = "2019-12-01 00:00:00";
    		
    		DateFormat dformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		Date today = Calendar.getInstance().getTime();
    		Date expDate = dformatter.parse(expiredDate);

    		long diffTime = today.getTime()-expDate.getTime();
    		// Any parse failure falls through to true. The fixed moment is parsed in the device's
    		// default time zone.
    		if (diffTime>0.0){    			
    			Log.d(logTag,"超過系統設定使用期限");
    			return false;
    		}
    	}catch(Exception ex){
    		
    	}
    	
    	return true;
    }

    /**
     * Verify the SIM PIN and create the session key when it passes.
     */
    public static boolean verifySimPin(String pinCode) {
    	// simPinCode is overwritten before the check, so it holds the last PIN tried even when
    	// verification fails. The session key is created only after a pass. simCard must already
    	// be set by initialSlimSim, because this call sits outside any try.
    	simPinCode = pinCode;
    	if (simCard.login(simPinCode)) {
    		showShortToast(context.getResources().getString(R.string.define_sim_verify_passed));
    		Log.d(logTag, "\u9a57\u8b49\u6b63\u78ba");
    		sessionKey = cryptoHelper.buildPinPacket(simPinCode, false, simCard);
    		return true;
    	}
    	showLongToast(context.getResources().getString(R.string.define_sim_verify_failed));
    	Log.d(logTag, "\u9a57\u8b49\u932f\u8aa4");
    	return false;
    }

    /**
     * Verify a code with the SIM token.
     */
    public static boolean verifySimCode(String code) {
    	// simCard must be a TokenRsaKey. The cast is not inside a try, so a null or other key type
    	// throws to the caller.
    	if (((TokenRsaKey) simCard).login(code)) {
    		return true;
    	}
    	showLongToast(context.getResources().getString(R.string.define_sim_verify_failed));
    	Log.d(logTag, "\u9a57\u8b49\u932f\u8aa4");
    	return false;
    }

    /**
     * Sign a nonce with the SIM key (SHA256withRSA) and return it Base64 encoded.
     */
    public static String signNonce(String nonce) {
    	try {
    		// The "CHT" provider must be registered, or getInstance throws. nonce.getBytes() uses
    		// the platform default charset, so the signer and the verifier must encode the same
    		// way.
    		Signature signature = Signature.getInstance("SHA256withRSA", "CHT");
    		signature.initSign(simCard);
    		signature.update(nonce.getBytes());
    		byte[] signed = signature.sign();
    		String result = new String(Base64Codec.encode(signed));
    		Log.d(logTag, "sigOfNonce=".concat(result));
    		return result;
    	} catch (Exception e) {
    		Log.d(logTag, "Exception=" + e.toString());
    		// Any failure returns an empty string, not null, so callers have to test for "" to
    		// detect a failed signature.
    		return "";
    	}
    }

    /**
     * Log the information of a certificate.
     */
    public static void parseCertificate(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
    	Log.d("CHT-HiSecureJava", "********* Parse Certificate { *********");
    	Log.d("CHT-HiSecureJava",
    			"[\u6191\u8b49\u5256\u6790] 1.1 \u6191\u8b49\u6548\u671f\u958b\u59cb\u6642\u9593:"
    			+ certificate.getNotBefore());
    	Log.d("CHT-HiSecureJava",
    			"[\u6191\u8b49\u5256\u6790] 1.2 \u6191\u8b49\u6548\u671f\u7d50\u675f\u6642\u9593:"
    			+ certificate.getNotAfter());
    	Log.d("CHT-HiSecureJava", "[\u6191\u8b49\u5256\u6790] 2. Subject Name:" + certificate.getSubjectDN().toString());
    	Log.d("CHT-HiSecureJava", "[\u6191\u8b49\u5256\u6790] 3. KeyUsage:" + CertificateUtils.getKeyUsageString(certificate));
    	Log.d("CHT-HiSecureJava", "[\u6191\u8b49\u5256\u6790] 4. Issuer:" + certificate.getIssuerDN().toString());
    	Log.d("CHT-HiSecureJava",
    			"[\u6191\u8b49\u5256\u6790] 5. \u6191\u8b49\u5e8f\u865f:"
    			+ certificate.getSerialNumber().toString(16).toUpperCase());
    	Log.d("CHT-HiSecureJava", "[\u6191\u8b49\u5256\u6790] 6. \u6191\u8b49\u62c7\u6307\u7d0b:" + CertificateUtils.getSha1Thumbprint(certificate));
    	Log.d("CHT-HiSecureJava",
    			"[\u6191\u8b49\u5256\u6790] 7.\u8eab\u4efd\u8b49\u5f8c\u56db\u78bc: " + CertificateUtils.getCertificateNumber(certificate));
    	Log.d("CHT-HiSecureJava", "********* Parse Certificate } *********");
    }

    /**
	 * Reset the initial parameters.
	 */
    public static void initParams(){
        Log.e(logTag, "initParams()");
        pendingSipParam = null;
    }


	/**
	 * Check whether the external storage is writable.
	 */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Log.d(logTag, "ExternalStorage is Writable");
			return true;
		}
		Log.d(logTag, "ExternalStorage is not Writable");
		return false;
	}

	/**
	 * Check whether the external storage is readable.
	 */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as readable here but not as writable in
		// isExternalStorageWritable.
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			Log.d(logTag, "ExternalStorage is Readable");
			return true;
		}
		Log.d(logTag, "ExternalStorage is not Readable");
		return false;
	}
	
	/**
	 * get wifi ssid
	 * @param context
	 */
	public static String getWifiSsid(Context context){
		try{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String ssidString = variablefilter.string_filter(wifiInfo.getSSID());
			// wifiSsid is also cached in the static field. It becomes "" when string_filter
			// returns null or anything throws, so callers never get null back.
			if(ssidString!=null){
				wifiSsid = ssidString;
			}else{
				wifiSsid = "";
			}
		}catch(Exception ex){
			Log.d(logTag,"get wifi ssid exception:"+ex.toString());
			wifiSsid = "";
		}
		return wifiSsid;
	}

	public static void initializeCard(){
		Log.d("CHT-HiSecureJava", "initializeCard()");
	}

	/**
	 * Reserved Method.
	 */
	public static void reserved(){
	}


	/**
	 * Initialize the SIM token, read its certificate and build the SIP parameter from its account.
	 */
	public static void initialSlimSim(){		
		try {
			Log.d(logTag, "initialSlimSim()");
			System.out.println(getNativeLibraryDir(getContext()) + "/" + getContext().getString(R.string.PKCS11_Library_BT));
			P11Manager.initModule(getNativeLibraryDir(getContext()) + "/" + getContext().getString(R.string.PKCS11_Library_BT));
			P11Manager p11Manager = P11Manager.getInstance();
			int[] slots = p11Manager.getSessionSlotIds();
			Log.d("info", "tokens:" + slots[0]);
			// Only the first slot is used. An empty slot list throws at the log line above, the
			// catch swallows it, and simCard and sipParameter keep their earlier values.
			TokenRsaKey tokenKey = new TokenRsaKey(p11Manager, slots[0], "AsmyKey01", "AsmyKey01");
			// simCard is assigned before the certificate is read and before login. A failure after
			// this point leaves simCard set while sipParameter stays unchanged.
			simCard = tokenKey;
			X509Certificate certificate = tokenKey.getCertificate();
			((TokenRsaKey) simCard).login(simPinCode);
			parseCertificate(certificate);
			String account = CertificateUtils.getCommonName(certificate);
			Log.d("CHT-HiSecureJava", "My SIP account=" + account);
			int atIndex = account.indexOf("@");
			String name = account.substring(0, atIndex);
			String host = account.substring(atIndex + 1);
			Log.d("CHT-HiSecureJava", "name=" + name);
			Log.d("CHT-HiSecureJava", "host=" + host);
			sipParameter = new SipParameter(4, false, false, name, "", host, host, 5068);
			Log.d(logTag, "initialSlimSim() ok!");
		} catch (Exception ex) {
			Log.d(logTag, "initialSlimSim error:"+ex.toString());
		    ex.printStackTrace();
		}
	}
	
	/**
	 * Start program to register, make a call and or receive a call. 
	 *
	 * @param context : context
	 * @param sipParam : Sip Parameter set.
	 */
    public static void startProgram(Context context, SipParameter sipParam){
		Log.e(logTag, "startProgram()");
	
		// pendingSipParam is cleared before the null check. A call with a null sipParam still
		// discards any pending parameter.
		initParams();
		try {
			if(sipParam == null) {				
				Log.e(logTag, "SipParam == null, return!!!");
				return;
			}
				
			// This replaces sipClient without shutting down the one already held. RestartTask
			// calls stopProgram before coming here, so a client that is still running needs the
			// same treatment from any other caller.
			sipClient = new SipController(context, sipParam);		
			sipClient.start();
			if (autoRegister)
				scheduleNetworkCheck(context);
			if(sipClient != null)
				sipClient.doRegister2();
			else
				Log.e(logTag, "tlSipC == null");
		} catch (Exception e) {
			Log.e(logTag, " Exception:" + e.toString());
		}
	}
	
    /**
	 * Stop program, unregister and close the SIP client.
	 * @param context : context
	 */
	public static void stopProgram(Context context){
		Log.e(logTag, "stopProgram()");
		if (sipClient!=null){
			try {				
				Log.d(logTag,"Client Close!!!!!!!!!!!!!!!!!!");
				// Unregistering and the 500 ms pause happen only when SipController.currentState
				// is 2. In any other state the client is shut down at once, with no
				// destroyCallManager call.
				if(SipController.currentState == 2) {
					Log.d(logTag,"Send UnRegister!");
					sipClient.destroyCallManager();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Log.e(logTag, " Exception:" + e.toString());
					}
				}
				
				if(sipClient==null) {
					Log.d(logTag,"tlSipC is null(),do nothing!");
				} else{					
					// Both flags are set before shutdown(), so anything polling them during the
					// shutdown already sees the stopped state. After this method, sipClient is
					// null until startProgram runs again.
					programActive = false;
					stopRequested = true;
					sipClient.shutdown();
					sipClient = null;
					Log.d(logTag,"tlSipC is closed!");
				}
			} catch (Exception e) {
				Log.e(logTag, " Exception:" + e.toString());
			}
			// This runs even when the shutdown block above threw, so the SIM token is logged out
			// whenever a client existed. If sipClient was already null, the whole method does
			// nothing, including the logout.
			try {
				if (simCard!=null){
					simCard.logout();
				}
				Log.d(logTag, "stopProgram OK !!!!!!!!!!!!!!!!!!");
			} catch (Exception e) {
				Log.e(logTag, "stopProgram Exception:"+e.toString());
			}
		}
	}	
    
	/**
	 * Restart program, unregister and then register again. 
	 *
	 * @param context : context
	 */
	public static void restartProgram(Context context){
		// This only posts the task and returns. The stop and the new start happen later on
		// mainHandler's thread, so the caller cannot assume registration has begun when this
		// returns.
		RestartTask task = new RestartTask(context);
		SipController2.mainHandler.post(task);
	}
	
    public static class RestartTask implements Runnable {
		private Context context;
		public RestartTask(Context context){
			this.context = context;
		}

		@Override
		public void run() {
		    try {
		        Log.e(logTag, "!!!!!-------------------> restartProgram Thread()");		      
		        if(sipClient!=null){
		            stopProgram(context);
		        }		      
		        // This uses the static sipParameter, which initialSlimSim builds. If that never
		        // succeeded, sipParameter is null and startProgram logs and returns without
		        // starting a client.
		        startProgram(context, sipParameter);
		      
		    } catch (Exception ex) {
		        Log.e(logTag, " Exception:"+ex.toString());
		    }
		}
    }
	
	/**
	 * Quit program, stop program and then exit the process.
	 * @param context : context
	 */
	public static void quitProgram(Context context) {
		Log.e(logTag, "quitProgram()");
		
			// stopProgram does nothing when no client exists, but the process still exits here
			// either way.
			stopProgram(context);

		System.exit(0);			
	}

    public static Context getContext() {
        return context;
    }

    /**
     * Play the busy tone for 2 seconds.
     */
	public static void playBusyTone(){
    	// This blocks the calling thread for 2 seconds. It plays nothing if the busy tone is
    	// already ringing, and the finally block stops the tone on every path.
    	try{
    		Log.d(logTag,"playBusyTone()");
    		if (busyTonePlayer==null || !busyTonePlayer.ringing){
	            
				if (busyTonePlayer==null) busyTonePlayer = new TonePlayer(context);
				Log.d(logTag,"playBusyTone for 2 seconds start");
				busyTonePlayer.playTone(0);
				Thread.sleep(2000);  
				Log.d(logTag,"playBusyTone end");
            }           
    	}catch(Exception ex){
    		Log.d(logTag,"playBusyTone exception:"+ex.toString());
    	} finally {
    	    if (busyTonePlayer!=null) busyTonePlayer.stopRinging();
    	}
    }
    

    /**
     * Play the disconnect tone for 0.5 seconds.
     */
    public static void playDisconnectTone(){
    	// This blocks the calling thread for 500 ms, with the same skip and finally behaviour as
    	// playBusyTone.
    	try{
    		Log.d(logTag,"playDisconnectTone()");
    		if (disconnectTonePlayer==null || !disconnectTonePlayer.ringing){        		
				if (disconnectTonePlayer==null) disconnectTonePlayer = new TonePlayer(context);
				Log.d(logTag,"playDisconnectTone for 0.5 seconds start");
				disconnectTonePlayer.playTone(1);
				Thread.sleep(500);  
				Log.d(logTag,"playDisconnectTone end");
            }           
    	}catch(Exception ex){
    		Log.d(logTag,"playDisconnectTone exception:"+ex.toString());
    	} finally {
    	    if (disconnectTonePlayer!=null) disconnectTonePlayer.stopRinging();
    	}
    }

    /**
     * Answer the call with the given call id.
     */
	public static boolean answerCall(String callId){
		try {
			// activeCalls is looked up by callId. An unknown id passes null on to
			// send200AfterInvited. Any exception, including a null sipClient, is reported as
			// false.
			sipClient.send200AfterInvited(sipClient.activeCalls.get(callId)); // 回覆呼叫端SIP OK
			return true;
		}catch(Exception e){
			Log.d(logTag,"AnswerCall() Exception:"+e.toString());
			return false;
		}
	}

	/**
	 * 刪除log資料夾裡的某個檔案
	 */
	public static boolean deleteLogFile2(String filePath) {
		try {
			File targetFile = new File(Environment.getExternalStorageDirectory()
					+ "/" + logDirectory + "/" + filePath);
			// Only a directory path deletes anything. A plain file path returns false and the file
			// stays. Children are removed one level deep with File.delete, and true is returned
			// whatever those deletes report.
			if(targetFile.isDirectory()) {
				String[] children = targetFile.list();
				if(children==null)
					return true;
				// delete the files in the folder, then the folder
				for (int i=0; i<children.length; i++) {
				    new File(targetFile, children[i]).delete();
				}
				targetFile.delete();
				return true;
			}else {
				return false;
			}
		}catch(Exception ex) {
			Log.d(logTag,"deleteLogFile() error: "+ex.toString());
			return false;
		}
	}
	
	public static void logSelectContent(String itemName, String contentTime) {
		// "hh" is a 12-hour clock with no AM/PM marker, so 1 am and 1 pm format the same.
		// contentTime is used as the bundle key, and the formatted time is its value. analytics
		// is created from the stored context, so init must run before this is called.
		if (analytics == null) analytics = FirebaseAnalytics.getInstance(context);
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy/MM/dd-hh:mm", Locale.getDefault());
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		params.putString(contentTime, simpleDateFormat.format(System.currentTimeMillis()));
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
	}

}
