/*
 * Keeps one TCP connection to the machine through Netty and turns what the machine sends into
 * handler messages, preferences and Constants.currentLaserInfo. connect blocks its caller until a
 * channel opens or every attempt fails, then starts a thread that sends "?" each second while
 * connected. Replies arrive on the Netty thread in ClientHandler and pass through
 * preDealESPMassage, which joins chunks into "\r\n" lines, hands complete "<...>" reports to
 * dealESPMassage and gathers file listings. State is shared through static fields and the
 * preferences keys "isgettingFiles", "isclosingLight", "currentStatus" and others, so one instance
 * serves every screen.
 */
package evbenor.com.mkslaser.netty;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;

import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * The Wi-Fi link: a TCP line connection to the machine (port 8080). Posts the same handler
 * messages as BluetoothService: 0 connect failed, 6 connected, 7 disconnected, 5 received text,
 * 4 file-list chunk, 8 error:67.
 */
public class NettyClient {
    private static final String TAG = "NettyClient";
    private static NettyClient nettyClient = null;
    private static Handler handler;
    private static List<PrinterFiles> datas;
    /**
     * Collects file-list replies while the "isgettingFiles" preference is true; emptied on
     * connect, on an error reply and after the listing is decoded.
     */
    private static String espFileString = "";
    /**
     * The text received since the last "\r\n", waiting for its line to end; emptied on each
     * successful connect so old bytes never join new lines.
     */
    private static String tcpString = "";
    /**
     * Set by a Jog report while "isclosingLight" is true, so that the next Idle report sends "M5";
     * an Idle report with no Jog before it sends nothing.
     */
    private static boolean isJob = false;
    /**
     * A single event-loop thread with daemon threads serves every connect and all channel reads.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("netty", true));
    private Channel channel;
    /**
     * Volatile because the polling threads read it while connect and the Netty thread in
     * channelInactive write it.
     */
    private volatile boolean isConnect = false;
    /**
     * Clearing it ends the polling loop after its current sleep; connect sets it back to true.
     */
    private volatile boolean getStatus = true;// 是否要不停的获取机器的状态
    private int reconnectNum = 0;// 连接失败后再试的次数
    /**
     * Set only after a connect succeeds and emptied when the current channel goes inactive.
     */
    private String host = "";

    /**
     * Every call replaces the shared handler, so messages go to whichever caller registered last.
     */
    public static NettyClient getInstance(Handler h) {
        handler = h;
        if (nettyClient == null) {
            nettyClient = new NettyClient();
        }
        return nettyClient;
    }

    public void setReconnectNum(int num) {
        reconnectNum = num;
    }

    /**
     * Connects on the calling thread, trying reconnectNum more times after a failure. Posts 6 and
     * starts the status polling on success, 0 on failure.
     */
    public void connect(String ip, int port) {
        // Each attempt may wait up to the 5000 ms timeout, so with reconnectNum 2 the call can
        // block for about fifteen seconds over three attempts.
        Bootstrap bootstrap = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Each new channel gets its own ClientHandler instance in its pipeline.
                        ch.pipeline().addLast(new ClientHandler());
                    }
                });
        for (int i = 0; i <= reconnectNum; i++) {
            // Blocks the calling thread until this attempt connects or fails; future.cause() then
            // holds the failure that is logged.
            ChannelFuture future = bootstrap.connect(ip, port).awaitUninterruptibly();
            if (future.isSuccess()) {
                channel = future.channel();
                host = ip;
                tcpString = "";
                espFileString = "";
                // getStatus must be true before polling starts, otherwise the polling loop would
                // exit on its first check.
                getStatus = true;
                isConnect = true;
                Log.i(TAG, "connect: " + ip + ":" + port);
                // Message 6 goes out before the first "?" is sent, so a screen sees the connection
                // before any status report.
                sendWhat(6, null);
                getStatusThead();
                return;
            }
            Log.e(TAG, "connect failed: " + ip + ":" + port + " " + future.cause());
        }
        // Reached only when all reconnectNum + 1 attempts have failed.
        sendWhat(0, null);
    }

    // 断开连接，handler收到7
    public void handleDisconnect() {
        if (channel != null) {
            // Closing makes channelInactive run, which clears the state and posts 7 when this is
            // the current channel.
            channel.close().awaitUninterruptibly();
        }
    }

    public boolean getConnectStatus() {
        return isConnect;
    }

    // 已连接机器的地址，未连接时为""
    public String getHost() {
        return host;
    }

    public void sendMsgToServer(byte[] data, ChannelFutureListener listener) {
        // Sends made while disconnected, such as a poll that races a close, are only logged and
        // dropped.
        if (!isConnect || channel == null) {
            Log.e(TAG, "sendMsgToServer--error: not connected, " + new String(data));
            return;
        }
        // Unpooled.wrappedBuffer wraps the array without copying it, so the caller must leave the
        // array unchanged until the write completes.
        ChannelFuture future = channel.writeAndFlush(Unpooled.wrappedBuffer(data));
        if (listener != null) {
            // The listener runs on the Netty thread once the write succeeds or fails.
            future.addListener(listener);
        }
    }

    public void setGetStatus(boolean status) {
        getStatus = status;
    }

    // 获取机器的状态的线程，每1秒获取一次
    public void getStatusThead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both flags are checked before each send, so clearing either stops the loop
                    // within about a second; each call starts a separate thread with its own loop.
                    while (isConnect && getStatus) {
                        sendMsgToServer("?".getBytes(), null);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 正在关灯时，每0.5秒获取一次机器的状态，共counts次
    public void getStatusTheadIsclosingLight(int counts) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs counts times whatever isConnect says; for counts 10 it sends ten polls
                    // over about five seconds, and sendMsgToServer drops those made while
                    // disconnected.
                    for (int i = 0; i < counts; i++) {
                        Log.i("getStatuclosingLight", "run: " + i);
                        sendMsgToServer("?".getBytes(), null);
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // A screen may hand over a handler it has not created yet; nothing is told until the next one.
    private void sendWhat(int what, Object obj) {
        // A null handler means no screen has registered, so the message is dropped.
        if (handler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        // The handler delivers the message on its own looper thread, which moves results off the
        // Netty thread.
        handler.sendMessage(msg);
    }

    private class ClientHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) {
            // Runs on the Netty thread; each chunk is decoded from UTF-8 on its own before
            // buffering.
            preDealESPMassage(buf.toString(StandardCharsets.UTF_8));
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            Log.i(TAG, "channelInactive: " + host);
            // The channel check ignores the close of a channel an earlier connect opened, and the
            // isConnect check makes 7 go out once per connection.
            if (ctx.channel() == channel && isConnect) {
                isConnect = false;
                host = "";
                sendWhat(7, null);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            Log.e(TAG, "exceptionCaught: " + cause);
            // Closing the context leads to channelInactive, so an exception ends up as message 7.
            ctx.close();
        }
    }

    /**
     * Received text, as BluetoothService.preDealESPMassage treats it: whole "\r\n" lines that are
     * status reports go to dealESPMassage, an unfinished tail is kept for the next read.
     */
    private void preDealESPMassage(String value) {
        // Example: "<Idle|...>\r\nok\r\n<Ru" splits into "<Idle|...>", "ok" and "<Ru"; the text
        // does not end with "\r\n", so "<Ru" stays buffered, and only "<Idle|...>" is parsed as a
        // report.
        tcpString = tcpString + value;
        if (tcpString.contains("\r\n")) {
            String separator = "\r\n";
            String[] values = tcpString.split(separator);
            if (tcpString.endsWith(separator)) {
                tcpString = "";
            } else {
                tcpString = values[values.length - 1];
            }
            for (String s : values) {
                // 只有开头为<并且结尾为>时，才解析为状态信息
                if (s.startsWith("<") && s.endsWith(">")) {
                    dealESPMassage(s);
                }
            }
            // Uses this read's chunk, not the buffer, so the whole chunk is posted as 5 when it
            // holds "ok", "error" or "bounds", in any case.
            if (value.toLowerCase().contains("ok") || value.toLowerCase().contains("error") || value.toLowerCase().contains("bounds")) {
                sendWhat(5, value);
            }
        } else {
            // With no line break yet, the whole buffer is posted as 5 and stays buffered;
            // getLaserInfoFromString changes nothing unless the buffer is exactly one "<...>"
            // report.
            ToolUtil.getLaserInfoFromString(tcpString);
            sendWhat(5, tcpString);
        }

        // Posted as 8 alongside any message 5 for the same chunk.
        if (value.toLowerCase().contains("error:67")) {
            sendWhat(8, value);
        }

        // 文件列表可能分多次收到，收到"[SD Free:"后解析
        if (PrefUtil.getInstance().get("isgettingFiles", false)) {
            // Every chunk received while the flag is true is appended, including status reports
            // and "ok" replies mixed in.
            espFileString += value;
            // Any of these error texts ends the listing with no decode, and the next listing
            // starts from an empty buffer.
            if (espFileString.contains("error 120")
                    || espFileString.contains("error:60")
                    || espFileString.contains("No SD Card")) {
                PrefUtil.getInstance().put("isgettingFiles", false);
                espFileString = ""; // the next listing starts clean
            }
            // "[SD Free:" marks the end of a listing; the collected text is decoded and its .nc
            // names stored in "currentFiles".
            if (espFileString.contains("[SD Free:")) {
                PrefUtil.getInstance().put("isgettingFiles", false);
                datas = GcodeHelper.decodeFileListForESP(espFileString);
                dealFliesList(datas);
                espFileString = "";
            }
            // Each chunk is posted as 4, including the one that ends the listing.
            sendWhat(4, value);
        }

        if (value.toLowerCase().contains("ok")) {
            // The latest chunk that contains "ok" is kept under "ReturnValue".
            PrefUtil.getInstance().put("ReturnValue", value);
        }
    }

    /**
     * A status report: the isclosingLight rule (Jog then Idle sends "M5"), Constants.currentLaserInfo,
     * and the currentStatus / currentProgress / engravingName preferences.
     */
    private void dealESPMassage(String value) {
        // The light-off sequence needs a Jog report first and then an Idle one; the Idle report
        // sends "M5", clears "isclosingLight" and resets isJob.
        if (value.toLowerCase().contains("jog") && (PrefUtil.getInstance().get("isclosingLight", false))) {
            isJob = true;
        } else if (value.toLowerCase().contains("idle") && (PrefUtil.getInstance().get("isclosingLight", false)) && isJob) {
            sendMsgToServer("M5\n".getBytes(), null);
            PrefUtil.getInstance().put("isclosingLight", false);
            isJob = false;
        }
        ToolUtil.getLaserInfoFromString(value);
        sendWhat(5, value);
        // The report still has its "<" and ">", so fields[0] reads like "<Idle" and the last field
        // ends with ">".
        String[] fields = value.split("\\|");
        for (int j = 0; j < fields.length; j++) {
            String field = fields[j];
            if (j == 0) {
                // contains is used, so "<Idle" still matches; the Jog state is stored as "IDLE".
                if (field.toLowerCase().contains("idle") || field.toLowerCase().contains("jog")) {
                    PrefUtil.getInstance().put("currentStatus", "IDLE");
                } else if (field.toLowerCase().contains("run")) {
                    PrefUtil.getInstance().put("currentStatus", "PRINTING");
                } else if (field.toLowerCase().contains("hold")) {
                    PrefUtil.getInstance().put("currentStatus", "PAUSE");
                } else if (field.toLowerCase().contains("alarm")) {
                    // An Alarm report sends "$X\n" each time it arrives and leaves "currentStatus"
                    // unchanged.
                    sendMsgToServer("$X\n".getBytes(), null);
                }
            }
            // Example: a last field "SD:45.20,/file.nc>" splits into "SD:45.20" and "/file.nc>",
            // giving progress "45.20" and, after the text past "/" loses its last character ">",
            // the name "file.nc".
            if (j == fields.length - 1 && field.contains("SD:") && field.contains(",")) {
                // 刻录进度和刻录文件名
                String[] parts = field.split(",");
                PrefUtil.getInstance().put("currentProgress", parts[0].split(":")[1]);
                String name = parts[1].split("/")[1].substring(0, parts[1].split("/")[1].length() - 1);
                PrefUtil.getInstance().put("engravingName", name);
            }
        }
    }

    // 只保存.nc文件名，每个后面加"#$"
    private void dealFliesList(List<PrinterFiles> list) {
        // Example: files "a.nc", "b.txt" and "c.NC" give "a.nc#$c.NC#$", since the extension test
        // ignores case; with no .nc file the stored value is empty.
        String names = "";
        for (int i = 0; i < list.size(); i++) {
            String name = list.get(i).getFileName();
            if (name.toLowerCase().endsWith(".nc")) {
                names = names + name + "#$";
            }
        }
        Log.i("dealFliesList--", names);
        PrefUtil.getInstance().put("currentFiles", names);
    }
}
