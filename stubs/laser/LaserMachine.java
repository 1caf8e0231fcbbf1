// Stand-in for the laser engraver device (GRBL-style firmware with ESP3D-style [ESPnnn] commands),
// for runs and tests on this machine only: TCP line link on 127.0.0.1:8080, HTTP /upload on
// 127.0.0.1:80, SSDP answers on 127.0.0.1:1900, and the BLE peripheral "MKS_BLE".
package laser;

import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.Peripheral;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LaserMachine implements Peripheral {
    private static final Pattern WORD = Pattern.compile("([A-Z])\\s*([-+]?[0-9]*\\.?[0-9]+)");
    private static final long SD_TOTAL = 4L << 30; // 4 GB card
    private static LaserMachine instance;

    private double x, y, ox, oy, feed, power; // machine position, G92 offset
    private boolean light, cool, hold, rel;
    private int override = 100;
    private long jogUntil;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> lastLines = new ArrayList<>();
    private String jobName;
    private String[] jobLines;
    private int jobIdx;
    private long jobTime, jobDone;

    // BLE link: line buffer, notifier, and the upload announced by [ESP486]
    private final StringBuilder bleBuf = new StringBuilder();
    private Consumer<byte[]> notifier;
    private final ExecutorService notifyThread = Executors.newSingleThreadExecutor(r -> daemon(r, false));
    private String upName;
    private byte[] upOld;
    private final ByteArrayOutputStream upData = new ByteArrayOutputStream();
    private int blockLen = -1, blockGot;
    private boolean lastBlock;

    public static synchronized LaserMachine start() {
        if (instance == null) {
            instance = new LaserMachine();
            instance.open();
            EasyBLE.addPeripheral(instance);
        }
        return instance;
    }

    public synchronized void reset() {
        x = y = ox = oy = feed = power = 0;
        light = cool = hold = rel = false;
        override = 100;
        jogUntil = 0;
        files.clear();
        lastLines.clear();
        jobName = null;
        bleBuf.setLength(0);
        upName = null;
    }

    public synchronized double getX() { return x; }
    public synchronized double getY() { return y; }
    public synchronized boolean isLight() { return light; }
    public synchronized boolean isCool() { return cool; }
    public synchronized int getOverride() { return override; }
    public synchronized Map<String, byte[]> getFiles() { return new LinkedHashMap<>(files); }
    public synchronized List<String> getLastLines() { return new ArrayList<>(lastLines); }

    public synchronized void putFile(String name, byte[] bytes) {
        files.put(name.startsWith("/") ? name : "/" + name, bytes);
    }

    public synchronized String getState() {
        if (jobName != null) return hold ? "Hold" : "Run";
        return System.currentTimeMillis() < jogUntil ? "Jog" : "Idle";
    }

    // ---- the protocol core, shared by the TCP and the BLE link ----

    /** Feeds received bytes: real-time bytes act at once, lines end at \n. Returns the replies. */
    synchronized List<String> feed(StringBuilder buf, byte[] data, boolean ble) {
        List<String> out = new ArrayList<>();
        for (byte d : data) {
            int b = d & 0xFF;
            if (b == '?') out.add(status());
            else if (b == '!') hold = jobName != null;
            else if (b == '~') hold = false;
            else if (b == 0x18) { // soft reset
                // A soft reset here sends no reply, while GRBL answers a reset with its startup
                // banner line.
                jobName = null;
                hold = light = cool = false;
                jogUntil = 0;
                buf.setLength(0);
            } else if (b >= 0x99 && b <= 0x9D) {
                // Only the spindle overrides 0x99 to 0x9D act here; other GRBL real-time bytes,
                // such as jog cancel 0x85 and the feed and rapid overrides 0x90 to 0x97, are
                // dropped.
                int[] step = {0, 10, -10, 1, -1};
                override = b == 0x99 ? 100 : Math.max(10, Math.min(200, override + step[b - 0x99]));
            } else if (b == '\n') {
                String line = buf.toString().trim();
                buf.setLength(0);
                out.add(line(line, ble));
            } else if (b != '\r' && b < 0x80) buf.append((char) b);
        }
        return out;
    }

    private String status() {
        String st = getState();
        boolean moving = st.equals("Run") || st.equals("Jog");
        String sd = jobName == null ? "" : String.format(Locale.US, "|SD:%.2f,%s", 100.0 * jobDone / jobTime, jobName);
        // Every report carries Ov and never WCO; GRBL 1.1 adds Ov and WCO only to every few
        // reports.
        return String.format(Locale.US, "<%s|MPos:%.3f,%.3f,0.000|FS:%d,%d|Ov:100,100,%d%s>\r\n",
                st, x, y, moving ? Math.round(feed) : 0, light ? Math.round(power) : 0, override, sd);
    }

    private String line(String l, boolean ble) {
        if (l.isEmpty()) return "ok\r\n";
        lastLines.add(l);
        String u = l.toUpperCase(Locale.US);
        if (ble && u.startsWith("[ESP486]")) { // announces a BLE upload
            String name = sdName(l.substring(8));
            if (name.length() < 2 || jobName != null) return "error:8\r\n";
            upName = name;
            upOld = files.get(name);
            upData.reset();
            blockLen = -1;
            return "ok\r\n";
        }
        if (u.startsWith("[ESP210]")) return listing() + "ok\r\n";
        if (u.startsWith("[ESP220]")) {
            String name = sdName(l.substring(8));
            if (!files.containsKey(name)) return "error:65\r\n"; // file not found
            if (jobName != null) return "error:8\r\n"; // not idle
            jobName = name;
            jobLines = new String(files.get(name), StandardCharsets.UTF_8).split("\n");
            jobIdx = 0;
            jobDone = 0;
            // Job length comes from the line count alone, 100 ms per line within 3 to 6 seconds
            // (45 lines give 4500 ms), not from the moves as on a real machine.
            jobTime = Math.max(3000, Math.min(jobLines.length, 60) * 100L);
            hold = false;
            return "ok\r\n";
        }
        if (u.startsWith("[")) return "error:20\r\n";
        int e = exec(u);
        return e == 0 ? "ok\r\n" : "error:" + e + "\r\n";
    }

    /** Runs one G-code or $ line (upper case); 0 or a GRBL error code. */
    private int exec(String u) {
        u = u.replaceAll("\\(.*?\\)|;.*", "").trim();
        if (u.isEmpty()) return 0;
        // Homing here ends at once at 0,0, and $X just answers ok as no alarm state is kept; GRBL
        // homes by moving to its switches and uses $X to leave an alarm.
        if (u.equals("$H")) {
            x = y = 0;
            return 0;
        }
        if (u.equals("$X")) return 0;
        // Every $ command other than $H, $X and $J=, $$ included, gets error 3 here, while GRBL
        // answers $$ with its settings list.
        boolean jog = u.startsWith("$J=");
        if (jog) u = u.substring(3);
        else if (u.startsWith("$")) return 3;
        if (!WORD.matcher(u).replaceAll("").trim().isEmpty()) return 1;
        Matcher m = WORD.matcher(u);
        Double nx = null, ny = null;
        boolean r = rel, g92 = false;
        while (m.find()) {
            double v = Double.parseDouble(m.group(2));
            switch (m.group(1).charAt(0)) {
                case 'G':
                    // G codes other than 90, 91 and 92 are accepted with no effect, so G0 and G1
                    // both just set the target; GRBL rejects unsupported G codes with error 20.
                    if (v == 90 || v == 91) r = v == 91;
                    else if (v == 92) g92 = true;
                    break;
                case 'M':
                    if (v == 3 || v == 4) light = true;
                    else if (v == 5) light = false;
                    else if (v == 8 || v == 9) cool = v == 8;
                    else return 20;
                    break;
                case 'X': nx = v; break;
                case 'Y': ny = v; break;
                case 'F': feed = v; break;
                case 'S': power = v; break;
                default: break;
            }
        }
        if (g92) {
            if (nx != null) ox = x - nx;
            if (ny != null) oy = y - ny;
            return 0;
        }
        if (jog && nx == null && ny == null) return 16;
        // The axes jump to the target at once; a real machine travels at the feed rate, reporting
        // the positions in between.
        if (nx != null) x = (r ? x : ox) + nx;
        if (ny != null) y = (r ? y : oy) + ny;
        // A jog shows as Jog for 300 ms per command whatever its distance or feed, where a real
        // jog lasts as long as its move.
        if (jog) jogUntil = Math.max(System.currentTimeMillis(), jogUntil) + 300;
        else rel = r;
        return 0;
    }

    private String listing() {
        StringBuilder sb = new StringBuilder();
        long used = 0;
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            sb.append("[FILE:").append(f.getKey()).append("|SIZE:").append(f.getValue().length).append("]\r\n");
            used += f.getValue().length;
        }
        return sb.append("[SD Free:").append(size(SD_TOTAL - used)).append(" Used:").append(size(used))
                .append(" Total:").append(size(SD_TOTAL)).append("]\r\n").toString();
    }

    private static String size(long n) {
        if (n < 1024) return n + " B";
        String[] u = {"KB", "MB", "GB"};
        double v = n;
        int i = -1;
        while (v >= 1024 && i < 2) { v /= 1024; i++; }
        return String.format(Locale.US, "%.2f %s", v, u[i]);
    }

    private static String sdName(String s) {
        s = s.trim();
        return s.startsWith("/") ? s : "/" + s;
    }

    /** Every 100 ms: a running, not held job executes its share of lines; at the end it is Idle. */
    private synchronized void tick() {
        if (jobName == null || hold) return;
        jobDone = Math.min(jobTime, jobDone + 100);
        int to = (int) (jobLines.length * jobDone / jobTime);
        while (jobIdx < to) exec(jobLines[jobIdx++].toUpperCase(Locale.US));
        if (jobDone >= jobTime) jobName = null;
    }

    // ---- BLE peripheral ----

    public String getName() { return "MKS_BLE"; }
    public String getAddress() { return "AA:BB:CC:DD:EE:01"; }
    public int getRssi() { return -50; }

    public synchronized void onConnect(Consumer<byte[]> notifier) {
        this.notifier = notifier;
        bleBuf.setLength(0);
        upName = null;
    }

    public synchronized void onDisconnect() {
        notifier = null;
        upName = null;
    }

    public void onWrite(byte[] value) {
        synchronized (this) {
            List<String> out = upName != null ? upload(value) : null;
            if (out == null) out = feed(bleBuf, value, true);
            for (String s : out) {
                Consumer<byte[]> n = notifier;
                // Each reply, even a long file listing, goes out as one notification whatever the
                // MTU, while over real BLE a notification carries at most MTU minus 3 bytes.
                if (n != null) notifyThread.execute(() -> n.accept(s.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    /** One upload write: header, data piece, trailer or abort; null when the write is no upload write. */
    private List<String> upload(byte[] v) {
        List<String> ok = Arrays.asList("ok\r\n");
        if (Arrays.equals(v, new byte[]{0x1A, (byte) 0xA1, 0, (byte) 0xA0, 0x0A})) { // abort: keep nothing
            dropUpload();
            return ok;
        }
        if (blockLen < 0) {
            boolean full = v.length == 4 && v[0] == 0x0A && v[1] == (byte) 0xA0;
            if (!full && !(v.length == 4 && v[0] == 0x1A && v[1] == (byte) 0xA2)) {
                upName = null; // upload over: this is a command again
                return null;
            }
            blockLen = ((v[2] & 0xFF) << 8) | (v[3] & 0xFF);
            blockGot = 0;
            lastBlock = !full;
            return ok;
        }
        if (blockGot == blockLen && v.length == 2 && v[0] == (byte) 0xA0 && v[1] == 0x0A) { // trailer
            files.put(upName, upData.toByteArray());
            blockLen = -1;
            if (lastBlock) upName = null;
            return ok;
        }
        if (blockGot + v.length > blockLen) { // more data than the header said
            dropUpload();
            return Arrays.asList("error:70\r\n");
        }
        upData.write(v, 0, v.length);
        blockGot += v.length;
        return ok;
    }

    private void dropUpload() {
        if (upOld != null) files.put(upName, upOld);
        else files.remove(upName);
        upName = null;
    }

    // ---- the network side ----

    private void open() {
        try {
            ServerSocket tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress("127.0.0.1", 8080));
            daemon(() -> {
                while (true) {
                    try {
                        Socket s = tcp.accept();
                        daemon(() -> serve(s), true);
                    } catch (IOException e) {
                        return;
                    }
                }
            }, true);
        } catch (IOException e) {
            System.err.println("LaserMachine: TCP 8080: " + e);
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            http.createContext("/upload", this::httpUpload);
            // started from a daemon thread, so its dispatcher thread is a daemon too
            daemon(http::start, true).join();
        } catch (IOException | InterruptedException e) {
            System.err.println("LaserMachine: HTTP 80: " + e);
        }
        try {
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1900));
            daemon(() -> ssdp(udp), true);
        } catch (IOException e) {
            System.err.println("LaserMachine: SSDP 1900: " + e);
        }
        daemon(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                tick();
            }
        }, true);
    }

    private static Thread daemon(Runnable r, boolean start) {
        Thread t = new Thread(r, "LaserMachine");
        t.setDaemon(true);
        if (start) t.start();
        return t;
    }

    private void serve(Socket s) {
        StringBuilder buf = new StringBuilder();
        byte[] b = new byte[1024];
        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            for (int n; (n = in.read(b)) > 0; ) {
                for (String r : feed(buf, Arrays.copyOf(b, n), false)) out.write(r.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
            // connection closed
        }
    }

    private void ssdp(DatagramSocket udp) {
        byte[] b = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                udp.receive(p);
                String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                if (!req.startsWith("M-SEARCH")) continue;
                Matcher st = Pattern.compile("(?im)^ST:\\s*(.*?)\\s*$").matcher(req);
                String ans = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:80/\r\nSERVER: LaserMachine/1.0 UPnP/1.1\r\n"
                        + "ST: " + (st.find() ? st.group(1) : "upnp:rootdevice") + "\r\n"
                        + "USN: uuid:laser-" + getAddress() + "::upnp:rootdevice\r\n\r\n";
                byte[] a = ans.getBytes(StandardCharsets.ISO_8859_1);
                udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** POST /upload, multipart/form-data: fields path and <path><name>S=<size>, the file part with a filename. */
    private void httpUpload(HttpExchange ex) throws IOException {
        int code = 200;
        String json;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(b)) > 0; ) bo.write(b, 0, n);
        byte[] body = bo.toByteArray();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] content = null;
        if (ex.getRequestMethod().equals("POST") && bm.find()) {
            byte[] all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int i = indexOf(all, delim, 0);
            while (i >= 0) {
                int start = i + delim.length;
                int next = indexOf(all, delim, start);
                if (next < 0 || all[start] == '-') break; // closing delimiter
                int hEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (hEnd < 0 || hEnd > next) break;
                String head = new String(all, start, hEnd - start, StandardCharsets.UTF_8);
                byte[] val = Arrays.copyOfRange(all, hEnd + 4, next);
                Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (fm.find()) {
                    fileName = fm.group(1);
                    content = val;
                } else if (nm.find()) {
                    fields.put(nm.group(1), new String(val, StandardCharsets.UTF_8));
                }
                i = next;
            }
        }
        if (fileName == null || fileName.isEmpty()) {
            code = 400;
            json = "{\"status\":\"no file\"}";
        } else {
            String dir = fields.getOrDefault("path", "/");
            String name = (dir.endsWith("/") ? dir : dir + "/") + fileName.replaceFirst("^/", "");
            String want = fields.get(name + "S");
            if (want != null && !want.trim().equals(String.valueOf(content.length))) {
                code = 500;
                json = "{\"status\":\"Upload failed: size " + content.length + " is not " + want.trim() + "\"}";
            } else {
                synchronized (this) {
                    putFile(name, content);
                    json = "{\"status\":\"ok\",\"path\":\"" + dir + "\",\"name\":\"" + name + "\",\"size\":" + content.length + "}";
                }
            }
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
