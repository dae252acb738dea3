/*
 * Builds, as string constants, the URLs the app calls: service paths are appended to a base
 * address, and most fixed URLs are final and computed once when the class initializes. A second
 * set of outdoor URLs are plain static fields. They read as empty strings until the matching init
 * method is called with an IP given at runtime, which rebuilds each group from that IP.
 */
package com.belnorix.webservice;

import com.belnorix.temp.ConfigData;

public class Gateway 
{
    public static final String PELDARO_SIP = "http://" + System.getProperty("belnorix.host.web", "10.220.1.61") + "/aps/TaServlet/peldaro.php";    
    public final static String SERVICE_IP = "http://" + System.getProperty("belnorix.host.web", "192.168.100.201:8080");
    public static final String INDOOR_CONFIG = SERVICE_IP+"/conf";
    /**
     * Shared base for the Family, PhoneBook, Announcement, Message, Gas, eHome, InformationService
     * and fg service paths below, so changing it moves all of them together.
     */
    public final static String WEB_SERVICE_URL = "http://" + System.getProperty("belnorix.host.web", "10.1.1.242:80") ;
    public final static String FAMILY = WEB_SERVICE_URL+"/cws/Family.asmx" ;
    public final static String FAMILY_ADD = FAMILY+"/addFamily" ;
    public final static String FAMILY_EDIT = FAMILY+"/editFamily" ;
    public final static String FAMILY_GET = FAMILY+"/getFamily" ;
    public final static String FAMILY_DEL = FAMILY+"/delFamily" ;
    public final static String FAMILY_GET_LIST = FAMILY+"/getFamilyList" ;
    
    public final static String PHONEBOOK = WEB_SERVICE_URL+"/cws/PhoneBook.asmx" ;
    public final static String PHONEBOOK_GET_COMMUNITY_UID = PHONEBOOK+"/getCommunityPhoneBookByUID" ;
    public final static String PHONEBOOK_GET_HOME_UID = PHONEBOOK+"/getHomePhoneBookByUID" ;
    public final static String PHONEBOOK_GET_COMMUNITY = PHONEBOOK+"/getCommunityPhoneBook" ;
    public final static String PHONEBOOK_GET_FAVORITE = PHONEBOOK+"/getPhoneBookFavorite" ;
    public final static String PHONEBOOK_ADD_FAVORITE = PHONEBOOK+"/addPhoneBookFavorite" ;
    public final static String PHONEBOOK_DEL_FAVORITE = PHONEBOOK+"/delPhoneBookFavorite" ;
    
    public final static String ANNOUNCEMENT = WEB_SERVICE_URL+"/cws/Announcement.asmx" ;
    public static String OUTDOOR_ANNOUNCEMENT = "" ;
    public final static String ANNOUNCEMENT_SERVICE = ANNOUNCEMENT+"/Service" ;
    public static String OUTDOOR_ANNOUNCEMENT_SERVICE = "" ;
    public final static String COMMUNITY_SERVICE = ANNOUNCEMENT+"/CommunityService" ;
    
    public final static String VIDEO_MESSAGE = WEB_SERVICE_URL+"/cws/Message.asmx" ;
    public static String OUTDOOR_VIDEO_MESSAGE = "" ;
    public final static String VIDEO_MESSAGE_ADD = VIDEO_MESSAGE+"/addMessage" ;
    public static String OUTDOOR_VIDEO_MESSAGE_GET_LIST = "" ;
    public final static String VIDEO_MESSAGE_GET_LIST = VIDEO_MESSAGE+"/getMessageList" ;
    public static String OUTDOOR_VIDEO_MESSAGE_COUNT = "" ;
    public final static String VIDEO_MESSAGE_COUNT = VIDEO_MESSAGE+"/getNewMessageCount" ;
    public static String OUTDOOR_VIDEO_MESSAGE_GET = "" ;
    public final static String VIDEO_MESSAGE_GET = VIDEO_MESSAGE+"/getMessage" ;
    public static String OUTDOOR_VIDEO_MESSAGE_DEL = "" ;
    public final static String VIDEO_MESSAGE_DEL = VIDEO_MESSAGE+"/delMessageByHouse" ;
    
    public static String OUTDOOR_GAS_MESSAGE = "" ;
    public final static String GAS = WEB_SERVICE_URL+"/cws/Gas.asmx";
    public final static String GAS_GET_CURRENT_PERIOD = GAS + "/getCurrentPeriod";
    public static String OUTDOOR_GAS_GET_CURRENT_PERIOD = "";
    public final static String GAS_GET_PERIOD_LIST = GAS + "/getPeriodlist";
    public static String OUTDOOR_GAS_GET_PERIOD_LIST = "";
    public final static String GAS_ADD_GAS = GAS + "/addGas";
    
    public final static String EHOME_RELATED = WEB_SERVICE_URL+"/cws/eHome.asmx" ;
    public final static String EHOME_HOUSE_ID = EHOME_RELATED + "/UIDtoHomeID" ;

    /**
     * Uses the same host property as the plain-HTTP bases but with an https scheme.
     */
    public static final String LOGIN_XAUTH_AN = "https://" + System.getProperty("belnorix.host.web", "login.portal.example") + "/AuthG2/ClientAuthenticate";
    public static final String LOGINS_UUID = "https://login.portal.example/api/getUID";
    public static final String LOGINS_UUID_TEST = "http://login-test.portal.example/api/getUID";
    public static final String Pushaddress="https://push.portal.example/";
    public static final String URL_HTTPS = "https://login.portal.example";
    public static final String NEW_SERVICE = "https://api.portal.example";
    public static final String URL_DHS_PUBLIC_SERVICE = NEW_SERVICE+"/DHSPublicService.asmx";
    public static final String DHS_GET_COMMUNITY_IP_BY_UID = URL_DHS_PUBLIC_SERVICE+"/getCommunityIPByUID";
    public static final String DHS_GET_COMMUNITY_PORT_BY_UID = URL_DHS_PUBLIC_SERVICE+"/getCommunityPortByUID";
    
    /**
     * Ends with a question mark so query parameters can be appended directly.
     */
    public static final String VOICEORDERAPI = "http://order.portal.example:8000/api/AppO/OrderJ?";
    //FARGLORY
    public final static String FARGLORY = WEB_SERVICE_URL+"/fg/fargloryinterface.asmx" ;
    public final static String FARGLORY_GET_LIST = FARGLORY+"/getFargloryList" ;
    public static final String FARGLORY_GET_LIFEINFO_LIST = FARGLORY+"/getLifeInfoList" ;
    public static final String FARGLORY_GET_CLASS_LIST = FARGLORY+"/getFargloryClassList" ;
    public static final String FARGLORY_GET_CASE_ID = FARGLORY+"/getCaseID" ;
    public static final String FARGLORY_GET_MD5_HASH = FARGLORY+"/GetMd5Hash" ;
    /**
     * ConfigData.getOutdoorip() is read only once, when this class initializes, so a later change
     * to the outdoor IP does not change this URL.
     */
    public static final String FARGLORY_GET_THIS_CASE_ID = "http://"+ConfigData.getOutdoorip()+"/fg/FargloryInterface.asmx/getCaseID" ;
    public static final String FARGLORY_POINT_QUERY = "http://points.partner.example/ha.asmx/point";
    public static final String FARGLORY_SURVEY = "http://points.partner.example/HA/CHT_10_ask.aspx?C=@c&H=@h&D=@d&K=@k";
    
    //EV
    public static final String CAR_CHARGER = WEB_SERVICE_URL+"/fg/gateway/CarCharger.asmx";
    public static final String CAR_CHARGER_GET_CHARGEID_LIST = CAR_CHARGER+"/GetChargeIdList";
    public static String OUTDOOR_CAR_CHARGER = "";
    public static final String CAR_CHARGER_STATUS_QUERY = CAR_CHARGER+"/ChargeStatusQuery";
    public static String OUTDOOR_CAR_CHARGER_GET_CHARGEID_LIST = "";
    public static String OUTDOOR_CAR_CHARGER_STATUS_QUERY = "";
    
    //**RELAY */
    public static String RELAY_API_URL = "relay.portal.example:80";
    public static String RELAY_URL = "";

    //**GateWay **/
    public final static String INFORMATION = WEB_SERVICE_URL+"/cws/InformationService.asmx" ;
    public final static String INFORMATION_GET_WEATHER = INFORMATION + "/getWeather";
    public static String OUTDOOR_WEB_SERVICE_URL ="";
    /**
     * Built once during class initialization from the value OUTDOOR_WEB_SERVICE_URL has at that
     * moment, so assigning OUTDOOR_WEB_SERVICE_URL afterwards leaves this string unchanged.
     */
    public static String OUTDOOR_INFORMATION_GET_WEATHER  = "http://" + OUTDOOR_WEB_SERVICE_URL + "/cws/InformationService.asmx/getWeather";
    /**
     * The %02d placeholder is a format specifier, so passing this string through String.format
     * with 7 gives a name ending in 157_07.png.
     */
    public static final String WEATHER_ICON="http://news.portal.example/news/eHome/img/weather/157_%02d.png";
    public static final String WEBVIEW_LIFEINFO="http://news.portal.example/news/eHome/weather.jsp";
    public static final String WEBVIEW_BONUSSERVICES="https://bonus.portal.example/services/?uid=@uid&resolution=@resolution&bg=@bg";
    public static final  String url="http://203.0.113.10:8080/file/scapp.conf";
    /**
     * Ends with an empty uid parameter so a uid can be concatenated straight onto it.
     */
    public static final String OUTDOOR_CONFIG="http://" + System.getProperty("belnorix.host.web", "10.1.1.1:8080") + "/file/scapp.conf?uid=";
    
    /**
     * Unlike the other init methods, this one keeps newline characters in ip. A null ip is
     * concatenated as the text null.
     */
    public static void initOutdoorAnnouncement(String ip){
    	OUTDOOR_ANNOUNCEMENT = "http://" + ip + "/cws/Announcement.asmx" ;
    	OUTDOOR_ANNOUNCEMENT_SERVICE = OUTDOOR_ANNOUNCEMENT + "/Service" ;
    }
    public static void initOutdoorGasGetList(String ip){
    	OUTDOOR_GAS_MESSAGE = "http://"+ip.replace("\n", "")+"/cws/Gas.asmx";
    	OUTDOOR_GAS_GET_CURRENT_PERIOD = OUTDOOR_GAS_MESSAGE+"/getCurrentPeriod";
    	OUTDOOR_GAS_GET_PERIOD_LIST = OUTDOOR_GAS_MESSAGE+"/getPeriodlist";
    }
    /**
     * The base is assigned first because the four method URLs are derived from it in the following
     * lines.
     */
    public static void initOutdoorMessageGetList(String ip){
    	OUTDOOR_VIDEO_MESSAGE = "http://"+ip.replace("\n", "")+"/cws/Message.asmx";
    	OUTDOOR_VIDEO_MESSAGE_GET_LIST = OUTDOOR_VIDEO_MESSAGE+"/getMessageList";
    	OUTDOOR_VIDEO_MESSAGE_COUNT = OUTDOOR_VIDEO_MESSAGE+"/getNewMessageCount";
    	OUTDOOR_VIDEO_MESSAGE_GET = OUTDOOR_VIDEO_MESSAGE+"/getMessage";
    	OUTDOOR_VIDEO_MESSAGE_DEL = OUTDOOR_VIDEO_MESSAGE+"/delMessageByHouse";
 
    }
    /**
     * Strips newlines from ip the same way as the gas and message initializers, then derives both
     * charger URLs from the new base.
     */
    public static void initOutdoorCarCharge(String ip){
    	OUTDOOR_CAR_CHARGER = "http://"+ip.replace("\n", "")+"/fg/Gateway/CarCharger.asmx";
    	OUTDOOR_CAR_CHARGER_GET_CHARGEID_LIST = OUTDOOR_CAR_CHARGER+"/GetChargeIdList";
    	OUTDOOR_CAR_CHARGER_STATUS_QUERY = OUTDOOR_CAR_CHARGER+"/ChargeStatusQuery";
    }
    
}
