/*
 * Drives one networked card reader: commands travel as binary frames over a TCP connection to port
 * 7779, while bulk data such as the whitelist and the event log is fetched as CSV over HTTP after
 * the reader confirms a query. Construction validates both addresses, builds the CSV URLs from the
 * reader IP and opens a logger. Connect must succeed before any command, because SendCommand
 * refuses otherwise. Each command method sends one frame and reads a reply of up to two frames
 * through getResult, and any socket failure clears isConnected, so the caller has to reconnect.
 * FindReaders works on its own over UDP broadcast and needs no connection.
 */
package PeldaRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * One instance per reader; Connect and setLogger replace its socket, streams and logger in place.
 */
public class DP3000 {

    /**
     * Starts as an unconnected socket so that setTimeout and getTimeout work before Connect;
     * Connect replaces it with a fresh socket.
     */
    private Socket sock_client = new Socket();
    /**
     * Set only after Connect fully succeeds, and cleared by DisConnect or by any send or receive
     * failure.
     */
    private boolean isConnected = false;
    private InputStream istream;
    private OutputStream ostream;
    private AutoDateLogger logger;
    private String ip;
    private String serverip;

    /**
     * setIP derives both URLs from the reader IP and picks one of two path layouts.
     */
    private String urlwhitelist;
    private String urlpunchlog;

    /**
     * 初始化一个DP3000对象
     *
     * @param serverip 服务器ip地址
     * @param readerip 读卡器ip地址
     * @param style    http访问url格式:<li>1-"cgi-bin"格式</li>
     *                 <li>其他-"无CGIBIN"格式</li>
     * @param logPath  Log存放路径
     * @param enabled  启用或关闭此类日志功能
     * @throws DP3000Exception
     */
    public DP3000(String serverip, String readerip, int style, String logPath, boolean enabled) throws DP3000Exception {
        // The server IP is checked here and then passed to every command constructor.
        if (!ValidChecker.ValidIP(serverip))
            throw new DP3000Exception("server ip format error!", ErrorTypeEnum.IllegalArgument);
        // setIP must run before setLogger, because the logger is created from the stored reader
        // IP.
        if (!setIP(readerip, style))
            throw new DP3000Exception("ip format error!", ErrorTypeEnum.IllegalArgument);

        setLogger(logPath, enabled);

        this.serverip = serverip;
    }

    /**
     * 设置当前Log输出位置
     *
     * @param path    路径信息
     * @param enabled 开启或关闭Log功能
     */
    public void setLogger(String path, boolean enabled) {
        // Builds a new logger on each call, passing the reader IP as the first and third argument.
        logger = AutoDateLogger.Create(ip, path, ip);
        logger.Enabled = enabled;
    }

    /**
     * 开启或关闭Log功能
     *
     * @param enabled
     */
    public void EnableLogger(boolean enabled) {
        logger.Enabled = enabled;
    }

    /**
     * 设置Socket读取超时
     *
     * @param timeout 超时（毫秒)
     * @return
     */
    public boolean setTimeout(int timeout) {
        try {
            // Applies only to the current socket; Connect creates a new socket and sets its own
            // read timeout, so a value set before Connect is lost.
            sock_client.setSoTimeout(timeout);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 返回当前超时时间
     *
     * @return 超时（毫秒)
     */
    public int getTimeout() {
        try {
            // Returns -1 when the socket option cannot be read.
            return sock_client.getSoTimeout();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 设置当前DP3000 IP地址
     *
     * @param ip    ip地址
     * @param style http访问url格式:<li>1-"cgi-bin"格式</li>
     *              <li>其他-"无CGIBIN"格式</li>
     * @return
     */
    public final Boolean setIP(String ip, int style) {
        if (!ValidChecker.ValidIP(ip))
            return false;
        this.ip = ip;

        // Any style other than 1 takes CardID.csv and eventlog.csv from the web root; style 1
        // takes the lowercase cardid.csv and eventlog.csv under cgi-bin.
        if (style != 1) {
            urlwhitelist = "http://" + this.ip + "/CardID.csv";
            urlpunchlog = "http://" + this.ip + "/eventlog.csv";
        } else {
            urlwhitelist = "http://" + this.ip + "/cgi-bin/cardid.csv";
            urlpunchlog = "http://" + this.ip + "/cgi-bin/eventlog.csv";
        }

        return true;
    }

    /**
     * 连接读卡器
     *
     * @param timeout 超时（毫秒)
     * @throws DP3000Exception 失败时抛出异常
     */
    public void Connect(int timeout) throws DP3000Exception {
        try {
            // A fresh socket is made on each call, since a closed Socket cannot be reconnected.
            // The connect wait is fixed at 10 seconds, and the argument sets only the read
            // timeout.
            sock_client = new Socket();
            sock_client.connect(new InetSocketAddress(ip, 7779), 10000);
            sock_client.setSoTimeout(timeout);
            // Each frame goes out in one write followed by a flush, and Nagle delay is turned off
            // so it is sent at once.
            sock_client.setTcpNoDelay(true);
            sock_client.setKeepAlive(true);
            istream = sock_client.getInputStream();
            ostream = sock_client.getOutputStream();
        } catch (IOException e) {
            throw new DP3000Exception(e.getMessage(), ErrorTypeEnum.SockConnectError);
        }
        isConnected = true;
    }

    /**
     * 读卡器当前连接状态
     *
     * @return
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * 断开当前连接
     *
     * @throws DP3000Exception 失败时抛出异常
     */
    public void DisConnect() throws DP3000Exception {
        // The flag is cleared first, so the object reads as disconnected even if closing throws.
        // The streams exist only after a successful Connect.
        isConnected = false;
        try {
            istream.close();
            ostream.close();
            sock_client.close();
        } catch (IOException e) {
            throw new DP3000Exception(e.getMessage(), ErrorTypeEnum.SockDisConnectError);
        }
    }

    private void SendCommand(DP3000Command cmd) throws DP3000Exception {
        // Refused unless the last Connect succeeded and no I/O failure has happened since then.
        if (!isConnected) throw new DP3000Exception("socket is unconnected", ErrorTypeEnum.SockConnectError);
        try {
            byte[] b = cmd.GetCommandBytes();
            logger.DWriteLine("[Tx] : %s", Converter.Byte2HexString(b));
            ostream.write(b);
            ostream.flush();
        } catch (Exception e) {
            logger.LogException(e);
            // A write failure marks the link as down, so later commands fail at once until Connect
            // is called again.
            isConnected = false;
            throw new DP3000Exception("command send failed", ErrorTypeEnum.SockTxError);
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked for. The count comes back short
     * only when the stream ends; a read timeout surfaces as an IOException.
     */
    private int readFully(byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = istream.read(buf, off, buf.length - off);
            if (n < 0) break;
            off += n;
        }
        return off;
    }

    private byte[] RecieveCommand() throws DP3000Exception {
        // Every frame starts with a 16-byte header, and the last two header bytes give the body
        // length.
        int header_len = 16;
        int len;
        byte[] header = new byte[header_len];
        try {
            int c = readFully(header);
            if (c != header_len) {
                logger.DWriteLine("header: %s", Converter.Byte2HexString(header));
                throw new DP3000Exception("header length != " + header_len, ErrorTypeEnum.InvalidResponse);
            }
            // Bytes 14 and 15 form a big-endian unsigned length, and negative Java bytes are
            // shifted back into 0..255. For example, 0x01 and 0x2C give 256 + 44 = 300 body bytes.
            len = ((header[14] < 0) ? (256 + header[14]) : header[14]) << 8;
            len += (header[15] < 0) ? (256 + header[15]) : header[15];
            byte[] content = new byte[len];
            c = readFully(content);
            if (c != len)
                throw new DP3000Exception("content length != " + len, ErrorTypeEnum.InvalidResponse);
            // The header stays in the returned frame so that IsValidAck can check its type and
            // total length.
            byte[] cmd = new byte[header_len + len];
            System.arraycopy(header, 0, cmd, 0, header_len);
            System.arraycopy(content, 0, cmd, header_len, len);
            return cmd;
        } catch (IOException e) {
            isConnected = false;
            throw new DP3000Exception(e.getMessage(), ErrorTypeEnum.SockRxError);
        }
    }

    /**
     * 广播搜寻当前网段的读卡器
     *
     * @param localip    当前ip，用于排除当前网段内对与当前ip地址相同设备返回的结果
     * @return 读卡器ip地址列表
     * @throws DP3000Exception
     */
    public ArrayList<String> FindReaders(String localip) throws DP3000Exception {
        logger.DWriteLine("<%s>", Utility.getCurrentMethodName());
        ArrayList<String> ips = new ArrayList<String>();
        DatagramSocket socket = null;
        try {
            // Binds local port 7777 and broadcasts to port 7777 on the limited broadcast address;
            // a failed bind ends in BroadCastError.
            socket = new DatagramSocket(7777);
            socket.setBroadcast(true);
            socket.setSoTimeout(10000);
            CommandBroadCast cmd = new CommandBroadCast(localip);
            byte[] cmddata = cmd.GetCommandBytes();
            logger.DWriteLine("[Tx] : %s", Converter.Byte2HexString(cmddata));
            DatagramPacket packet = new DatagramPacket(cmddata, cmd.getCmd_len(), InetAddress.getByName("255.255.255.255"), 7777);

            socket.send(packet);
            // Replies are collected for at most 10 seconds in total. A 10-second receive timeout
            // ends the loop earlier once no further reply arrives.
            long start = Calendar.getInstance().getTime().getTime();
            long wait_time = 10000;
            // 33 bytes is the 16-byte header plus the 17 body bytes that parseBroadCastAck reads
            // as text; a longer datagram is cut to this size.
            int buflen = 33;
            while (Calendar.getInstance().getTime().getTime() - start < wait_time) {
                byte[] buffer = new byte[buflen];
                DatagramPacket p = new DatagramPacket(buffer, buflen);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    // No more replies within the wait: the search is over.
                    break;
                }
                byte[] data = p.getData();
                logger.DWriteLine("get data from %s:%s\n%s", p.getAddress().getHostAddress().toString(), String.valueOf(p.getPort()), Converter.Byte2HexString(data));
                // getData returns the whole 33-byte buffer, so IsValidAck accepts only replies
                // whose header length field is exactly 33. Replies from localip itself are
                // skipped.
                if (!p.getAddress().getHostAddress().equals(localip) && DP3000Command.IsValidAck(data, 2002)) {
                    logger.DWriteLine("%s mac: %s", p.getAddress().getHostAddress().toString(), DP3000Command.parseBroadCastAck(data));
                    ips.add(p.getAddress().getHostAddress());
                }
            }
        } catch (Exception e) {
            logger.LogException(e);
            throw new DP3000Exception(e.getMessage(), ErrorTypeEnum.BroadCastError);
        } finally {
            if (socket != null)
                socket.close();
        }
        return ips;
    }

    /**
     * Replies come in two frames. The first is an acknowledgement of ack_type; only when its
     * status is OK is a second, result frame of result_type read. Any other status is returned at
     * once, and the second frame is never read.
     */
    private Result getResult(int ack_type, int result_type) throws DP3000Exception {
        byte[] ack = RecieveCommand();
        logger.DWriteLine("[Rx] : %s", Converter.Byte2HexString(ack));
        if (!DP3000Command.IsValidAck(ack, ack_type))
            throw new DP3000Exception("Recieve ack error !", ErrorTypeEnum.InvalidResponse);
        Result ret = DP3000Command.parseAck(ack, logger);
        if (ret == null)
            throw new DP3000Exception("parse ack failed !", ErrorTypeEnum.InvalidResponse);
        if (!ret.Status.equals("OK")) return ret;

        ack = RecieveCommand();
        logger.DWriteLine("[Rx] : %s", Converter.Byte2HexString(ack));
        if (!DP3000Command.IsValidAck(ack, result_type))
            throw new DP3000Exception("Recieve result error !", ErrorTypeEnum.InvalidResponse);
        ret = DP3000Command.parseAck(ack, logger);
        if (ret == null)
            throw new DP3000Exception("parse ack failed !", ErrorTypeEnum.InvalidResponse);
        return ret;
    }

    /**
     * 白名单中添加当前卡号
     *
     * @param cardid 卡号
     * @return 操作结果
     * @throws DP3000Exception
     */
    public Result AppendWhiteList(String cardid) throws DP3000Exception {
        logger.DWriteLine("<%s>", Utility.getCurrentMethodName());
        SendCommand(new CommandAppendWhiteList(serverip, cardid));
        return getResult(8002, 8003);
    }

    /**
     * 白名单中删除当前卡号
     *
     * @param cardid 卡号
     * @return 操作结果
     * @throws DP3000Exception
     */
    public Result DeleteWhiteList(String cardid) throws DP3000Exception {
        logger.DWriteLine("<%s>", Utility.getCurrentMethodName());
        SendCommand(new CommandDeleteWhiteList(serverip, cardid));
        return getResult(8008, 8009);
    }

    /**
     * 清空白名单
     *
     * @return 操作结果
     * @throws DP3000Exception
     */
    public Result ClearWhiteList() throws DP3000Exception {
        logger.DWriteLine("<%s>", Utility.getCurrentMethodName());
        SendCommand(new CommandClearWhiteList(serverip));
        return getResult(8005, 8006);
    }

    /**
     * 获取当前读卡器白名单列表
     *
     * @return 白名单内所有卡号
     * @throws DP3000Exception
     */
    public ArrayList<String> QueryWhiteList() throws DP3000Exception {
        logger.DWriteLine("<%s>", Utility.getCurrentMethodName());
        SendCommand(new CommandQueryWhiteList(serverip));
        // Only a DONE result leads to the HTTP download. Any other status, including an early
        // non-OK acknowledgement, ends in QueryLogFailed.
        Result r = getResult(8035, 8036);
        if (!r.Status.equals("DONE"))
            throw new DP3000Exception("Operation Failed", ErrorTypeEnum.QueryLogFailed);
        ArrayList<String> lists = Utility.getListFromHttp(urlwhitelist, logger);
        // Keeps the text before the first comma of each line, so "0123456789ABCDEF,1" becomes
        // "0123456789ABCDEF"; a line without a comma is kept whole.
        for (int i = lists.size() - 1; i >= 0; i--) {
            String li = lists.get(i);
            if (li.indexOf(',') != -1)
                lists.set(i, li.substring(0, li.indexOf(',')));
        }
        return lists;
    }

    /**
     * 在读卡器上发送查询数据的请求，获取读卡器上指定时间段内的数据
     *
     * @param from       起始日期
     * @param to         截止日期
     * @param searchType 获取数据的类型
     * @return 读卡器上获取的数据
     * @throws DP3000Exception
     */
    public PunchLogType QueryPunchLog(String from, String to, PunchLogSearchType searchType) throws DP3000Exception {
        logger.DWriteLine("<%s>", Utility.getCurrentMethodName());
        StringBuilder queryString = new StringBuilder();
        // Both bounds become Unix seconds, truncated from milliseconds. from and to must match
        // yyyy-MM-dd HH:mm:ss, or parsing fails with IllegalArgument.
        queryString.append("where time between '");
        try {
            Date fromDate = sdf.parse(from);
            Date toDate = sdf.parse(to);
            queryString.append(String.valueOf(fromDate.getTime() / 1000)).append("' and '").append(String.valueOf(toDate.getTime() / 1000));
            // UNREAD adds sendflag=0 and READ adds sendflag=1; ALL adds no flag filter.
            if (searchType == PunchLogSearchType.READ || searchType == PunchLogSearchType.UNREAD)
                queryString.append("' and sendflag=").append(searchType.getPunchLogSearchType()).append(" order by time desc");
            else
                queryString.append("' order by time desc");
        } catch (Exception e) {
            logger.LogException(e);
            logger.DWriteLine("input : %s %s %s", from, to, searchType.toString());
            logger.DWriteLine("queryString : %s", queryString.toString());
            throw new DP3000Exception(e.getMessage(), ErrorTypeEnum.IllegalArgument);
        }
        logger.DWriteLine("queryString : %s", queryString.toString());

        SendCommand(new CommandQueryPunchData(serverip, queryString.toString()));
        Result r = getResult(8032, 8033);
        if (!r.Status.equals("DONE"))
            throw new DP3000Exception("Operation Failed", ErrorTypeEnum.QueryLogFailed);

        try {
            ArrayList<String> lists = Utility.getListFromHttp(urlpunchlog, logger);
            PunchLogType ret = new PunchLogType();
            // Each CSV line needs at least three fields; otherwise indexing throws and the whole
            // query fails with QueryLogFailed.
            for (String t : lists) {
                String[] li = t.split(",");
                // The first field decides the kind of record. Sixteen hex digits make a punch
                // record. A leading sip: makes a SIP record whose phone is the text between the
                // first colon and the @, so sip:1001@host gives 1001. An IP address makes a
                // remote-access record, and any other line is dropped.
                if (LOG_CARDID_PATTERN.matcher(li[0]).matches())
                    ret.PunchLog.add(new PunchRecord(li[0], li[1], li[2]));
                else if (LOG_SIP_PATTERN.matcher(li[0]).lookingAt())
                    ret.SIPLog.add(new SIPRecord(li[0].substring(li[0].indexOf(':') + 1, li[0].indexOf('@')), li[1], li[2]));
                else if (ValidChecker.ValidIP(li[0]))
                    ret.RemoteAccessLog.add(new RemoteAccessRecord(li[0], li[1], li[2]));
            }
            // The query asked for newest first, so reversing each list puts it in oldest-first
            // order.
            Collections.reverse(ret.PunchLog);
            Collections.reverse(ret.SIPLog);
            Collections.reverse(ret.RemoteAccessLog);
            return ret;
        } catch (Exception e) {
            logger.LogException(e);
            throw new DP3000Exception("Operation Failed", ErrorTypeEnum.QueryLogFailed);
        }
    }

    /**
     * 发送关门命令
     *
     * @return 操作结果
     * @throws DP3000Exception
     */
    public Result CloseDoor() throws DP3000Exception {
        logger.DWriteLine("<%s>", Utility.getCurrentMethodName());
        SendCommand(new CommandCloseDoor(serverip));
        return getResult(8025, 8026);
    }

    /**
     * 发送开门命令
     *
     * @return 操作结果
     * @throws DP3000Exception
     */
    public Result OpenDoor() throws DP3000Exception {
        logger.DWriteLine("<%s>", Utility.getCurrentMethodName());
        SendCommand(new CommandOpenDoor(serverip));
        return getResult(8022, 8023);
    }

    /**
     * Parses the from and to bounds passed to QueryPunchLog.
     */
    private static final ThreadSafeSimpleDateFormat sdf = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern LOG_CARDID_PATTERN = Pattern.compile("[0-9a-fA-F]{16}");
    private static final Pattern LOG_SIP_PATTERN = Pattern.compile("sip\\:");
}
