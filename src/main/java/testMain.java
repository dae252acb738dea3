import PeldaRo.DP3000;
import PeldaRo.DP3000Exception;
import PeldaRo.PunchLogSearchType;
import PeldaRo.PunchLogType;
import PeldaRo.PunchRecord;
import PeldaRo.RemoteAccessRecord;
import PeldaRo.Result;
import PeldaRo.SIPRecord;
import PeldaRo.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Console driver for a DP3000 door phone. It picks a vendor and an IP, connects, then runs
 * white-list, punch-log and door commands from a numbered menu.
 */
public class testMain {
    public static void main(String[] args){
        InputStreamReader isr = new InputStreamReader(System.in);
        BufferedReader br = new BufferedReader(isr);
        try {
            // The local address is resolved once and reused, both for the DP3000 constructor and
            // for the broadcast search. A failure here goes straight to the outer handler.
            String localIp = InetAddress.getLocalHost().getHostAddress();
            while(true){
                System.out.println("Please choose PeldaRo Company 1.UniTech  2.AMROAD:");
                String bindline = br.readLine();
                int bindType;
                try {
                    // Any integer is accepted here, even one other than 1 or 2. Only text that
                    // fails to parse re-prompts.
                    bindType = Integer.valueOf(bindline);
                }catch(Exception ex){
                    System.out.println("Please Enter 1,2!");
                    continue;
                }
                System.out.println("Please input PeldaRo IP :");
                String doorphoneip = br.readLine();
                DP3000 dp;
                // If construction or connecting fails, the message is printed and the user starts
                // over from the company choice.
                try {
                    dp = new DP3000(localIp, doorphoneip, bindType, "C:\\Log", true);
                    // 60 * 3000 evaluates to 180000, which is passed as the connect timeout.
                    dp.Connect(60 * 3000);
                }catch(Exception e){
                    System.out.println(e.getMessage());
                    continue;
                }
                // Every operation runs on the same connected dp until option 8 is chosen.
                while(true){
                    System.out.println("============================================");
                    System.out.println("Please input the operation number :");
                    System.out.println("0. BroadCast to Search PeldaRo:");
                    System.out.println("1. Append White List.");
                    System.out.println("2. Delete White List.");
                    System.out.println("3. Clear  White List.");
                    System.out.println("4. Query  White List.");
                    System.out.println("5. Query Punch Log .");
                    System.out.println("6. Open Door.");
                    System.out.println("7. Close Door.");
                    System.out.println("8. Exit.");
                    String line = br.readLine();
                    int option;
                    try {
                        // Non-numeric input redraws the menu with no message. Numbers outside 0 to
                        // 8 match no case, so the menu simply repeats.
                        option = Integer.valueOf(line);
                    }catch(Exception e){
                        continue;
                    }

                    switch(option){
                        case 0:
                            ArrayList<String> results = dp.FindReaders(localIp);
                            System.out.println("find dp3000 : ");
                            for(String ip :results){
                                System.out.println(ip);
                            }
                            break;
                        case 1:
                            System.out.println("Please input file name(ex: http://localhost/test.csv) :");
                            String filename = br.readLine();
                            Result append = dp.AppendWhiteList(filename);
                            System.out.println("[" + Utility.formatDate(Calendar.getInstance().getTime()) + "]append white list status:" + append.Status);
                            break;
                        case 2:
                            System.out.println("Please input file name(ex: http://localhost/test.csv) :");
                            String filename2 = br.readLine();
                            Result delete = dp.DeleteWhiteList(filename2);
                            System.out.println("[" + Utility.formatDate(Calendar.getInstance().getTime()) + "]delete white list status:" + delete.Status);
                            break;
                        case 3:
                            Result clear = dp.ClearWhiteList();
                            System.out.println("[" + Utility.formatDate(Calendar.getInstance().getTime()) + "]clear white list status: " + clear.Status);
                            break;
                        case 4:
                            ArrayList<String> records = dp.QueryWhiteList();
                            System.out.println("[" + Utility.formatDate(Calendar.getInstance().getTime())+"]white list : " );
                            // A null list means the query failed. An empty list still prints
                            // "total 0 record".
                            if(records == null){
                                System.out.println("operation failed");
                            }else{
                                for(String guid :records){
                                    System.out.println(guid);
                                }
                                System.out.println("total " + records.size() +" record" );
                            }
                            break;
                        case 5:
                            System.out.println("Please input start date(ex: 2011-08-10 23:14:22) :");
                            String startDate = br.readLine();
                            System.out.println("Please input end date(ex: 2011-08-10 23:14:22) :");
                            String endDate = br.readLine();
                            System.out.println("Please choose option 1. unread 2. read 3. all :");
                            // This parse has no guard of its own, so non-numeric text throws here
                            // and reaches the outer handler, ending the program. Numbers other
                            // than 1 to 3 keep the ALL default.
                            int readtype = Integer.valueOf(br.readLine());
                            PunchLogSearchType type = PunchLogSearchType.ALL;
                            switch(readtype){
                                case 1:
                                    type = PunchLogSearchType.UNREAD;
                                    break;
                                case 2:
                                    type = PunchLogSearchType.READ;
                                    break;
                                case 3:
                                    type = PunchLogSearchType.ALL;
                                    break;
                            }
                            PunchLogType result = dp.QueryPunchLog(startDate,endDate,type);
                            // A null result means failure. Otherwise PunchLog, RemoteAccessLog and
                            // SIPLog are all iterated without checks, so each must be non-null.
                            if(result == null){
                                System.out.println("operation failed");
                            }else{
                                System.out.println("punch log : " );
                                for(PunchRecord punch :result.PunchLog){
                                    System.out.println(punch.CardID + " " + punch.Time + " ,in WhiteList :" + punch.InWhiteList);
                                }
                                System.out.println("total " + result.PunchLog.size() +" record" );
                                System.out.println("remote access log : " );
                                for(RemoteAccessRecord remoteaccess :result.RemoteAccessLog){
                                    System.out.println(remoteaccess.IP+ " " + remoteaccess.Time + (remoteaccess.isOpen?" open door":" close door"));
                                }
                                System.out.println("total " + result.RemoteAccessLog.size() +" record" );
                                System.out.println("sip log : " );
                                for(SIPRecord sip :result.SIPLog){
                                    System.out.println(sip.Phone+" "+ sip.IP +" "+sip.Time);
                                }
                                System.out.println("total " + result.SIPLog.size() +" record" );
                            }
                            break;
                        case 6:
                            Result open = dp.OpenDoor();
                            System.out.println("[" + Utility.formatDate(Calendar.getInstance().getTime()) + "]open door status: " + open.Status);
                            break;
                        case 7:
                            Result close = dp.CloseDoor();
                            System.out.println("[" + Utility.formatDate(Calendar.getInstance().getTime()) +  "]close door status: " + close.Status );
                            break;
                        // This is the only normal way out. It disconnects before returning, which
                        // leaves both loops.
                        case 8:
                            dp.DisConnect();
                            return;
                    }
                }
            }
        }
        catch(DP3000Exception de){
            // print, not println, so the code and the message that follows share one line.
            System.out.print(de.getErrorCode().getTypeCode()+ ": " + de.getErrorCode().toString());
            System.out.println(de.getMessage());
            System.out.println(Utility.stackTraceToString(de));
        }
        catch(Exception e){
            System.out.println(e.getMessage());
            System.out.println(Utility.stackTraceToString(e));
        }
    }
}
