// Stand-in for the remote photo-processing servers that the app's two network clients call
// (data/network: LegacyPhotoAIRemoteClient and RealPlksrU2RemoteClient). It serves the endpoints,
// multipart fields, headers, JSON shapes and status values those clients send and read, and does
// plain image processing in place of the remote models: the enlarge jobs scale the image by the
// requested factor with bicubic interpolation, the other job types return the image at the same
// size with a mild sharpen or contrast tweak. Plain JDK only (com.sun.net.httpserver, javax.imageio,
// java.awt.image, javax.crypto); independent of the app's classes.
package com.app.aiimglarger.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Endpoints (all on 127.0.0.1):
 * <pre>
 * POST /api/PhotoAI/Upload       multipart: file (image), params (encrypted {type, username, scaleRadio?})
 *      -> {"code":200,"msg":"success","data":{"code":TASK}}
 * POST /api/PhotoAI/CheckStatus  JSON {"params": encrypted {code, type, scaleRadio?}}
 *      -> {"code":200,"msg":"success","data":{"status":"processing"}}
 *      -> {"code":200,"msg":"success","data":{"status":"success","downloadUrls":[ABSOLUTE_URL]}}
 * POST /u2/upload                multipart: params (encrypted {type, selected_model, scale_radio, user_id}), file;
 *                                header X-Api-Key
 *      -> {"code":200,"msg":"success","":encrypted {"code":TASK}}
 * POST /u2/status                JSON {"params": encrypted {code}}; header X-Api-Key
 *      -> {"code":200,"msg":"success","":encrypted {"status":..., "downloadUrls":["/results/NAME"]}}
 * GET  /results/NAME             the result image (image/jpeg)
 * </pre>
 * Status values: "processing" while pending, then "success" or "failed"; an unknown task is
 * "removed". The upscale responses carry their encrypted data under the key the client reads,
 * which is the empty string.
 */
public final class PhotoServer {
    /** Default key text of the PhotoAI params (system property photoai.paramsKey). */
    public static final String DEFAULT_PARAMS_KEY = "aiimglarger-params-key";
    /** Default key text of the upscale payloads (system property u2.payloadKey). */
    public static final String DEFAULT_PAYLOAD_KEY = "aiimglarger-payload-key";

    public static final String LEGACY_PATH = "/api/PhotoAI";
    public static final String U2_PATH = "/u2";
    public static final String RESULTS_PATH = "/results";

    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final int DEFAULT_SCALE = 2;
    private static final int MAX_SCALE = 16;

    private final int requestedPort;
    private final String paramsKey;
    private final String payloadKey;
    private final String apiKey;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> results = new ConcurrentHashMap<>();
    private final AtomicInteger uploads = new AtomicInteger();

    private volatile int pendingPolls = 1;
    private volatile boolean failJobs = false;
    private volatile String lastUploadParams;

    private HttpServer server;
    private ExecutorService httpThreads;
    private ExecutorService workers;

    /** Port 0 picks a free port; the keys come from the same system properties as the app's. */
    public PhotoServer(int port) {
        this(port,
                System.getProperty("photoai.paramsKey", DEFAULT_PARAMS_KEY),
                System.getProperty("u2.payloadKey", DEFAULT_PAYLOAD_KEY),
                System.getProperty("u2.apiKey", ""));
    }

    /**
     * @param apiKey the X-Api-Key the upscale endpoints require; empty or null accepts any key
     */
    public PhotoServer(int port, String paramsKey, String payloadKey, String apiKey) {
        this.requestedPort = port;
        this.paramsKey = paramsKey == null ? DEFAULT_PARAMS_KEY : paramsKey;
        this.payloadKey = payloadKey == null ? DEFAULT_PAYLOAD_KEY : payloadKey;
        this.apiKey = apiKey == null ? "" : apiKey;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        httpThreads = Executors.newCachedThreadPool(daemonThreads("photo-server-http"));
        workers = Executors.newFixedThreadPool(2, daemonThreads("photo-server-job"));
        server.setExecutor(httpThreads);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        httpThreads.shutdownNow();
        workers.shutdownNow();
        server = null;
    }

    public int port() {
        HttpServer s = server;
        if (s == null) throw new IllegalStateException("not started");
        return s.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:PORT */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Value for the app's photoai.baseUrl. */
    public String legacyBaseUrl() {
        return baseUrl() + LEGACY_PATH;
    }

    /** Value for the app's u2.baseUrl. */
    public String u2BaseUrl() {
        return baseUrl() + U2_PATH;
    }

    /** Value for the app's u2.resultsPublicBaseUrl. */
    public String resultsBaseUrl() {
        return baseUrl() + RESULTS_PATH;
    }

    /** How many status checks of a job answer "processing" before its final status (default 1). */
    public void setPendingPolls(int polls) {
        this.pendingPolls = Math.max(0, polls);
    }

    /** When set, jobs uploaded afterwards end with status "failed". */
    public void setFailJobs(boolean fail) {
        this.failJobs = fail;
    }

    public int uploadCount() {
        return uploads.get();
    }

    /** Decrypted params (JSON text) of the latest upload, or null. */
    public String lastUploadParams() {
        return lastUploadParams;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PhotoServer s = new PhotoServer(port);
        s.start();
        System.out.println(s.baseUrl());
        System.out.println("  -Dphotoai.baseUrl=" + s.legacyBaseUrl());
        System.out.println("  -Du2.baseUrl=" + s.u2BaseUrl());
        System.out.println("  -Du2.resultsPublicBaseUrl=" + s.resultsBaseUrl());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith(RESULTS_PATH + "/")) {
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    sendJson(ex, 405, error(405, "method not allowed"));
                    return;
                }
                serveResult(ex, path.substring(RESULTS_PATH.length() + 1));
                return;
            }
            String route;
            switch (path) {
                case LEGACY_PATH + "/Upload": route = "legacyUpload"; break;
                case LEGACY_PATH + "/CheckStatus": route = "legacyStatus"; break;
                case U2_PATH + "/upload": route = "u2Upload"; break;
                case U2_PATH + "/status": route = "u2Status"; break;
                default:
                    sendJson(ex, 404, error(404, "not found"));
                    return;
            }
            if (!method.equals("POST")) {
                sendJson(ex, 405, error(405, "method not allowed"));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            switch (route) {
                case "legacyUpload": legacyUpload(ex, body); break;
                case "legacyStatus": legacyStatus(ex, body); break;
                case "u2Upload": u2Upload(ex, body); break;
                default: u2Status(ex, body); break;
            }
        } catch (Throwable t) {
            sendJson(ex, 500, error(500, "server error: " + t));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- PhotoAI endpoints

    private void legacyUpload(HttpExchange ex, byte[] body) throws IOException {
        Map<String, Part> parts = multipart(ex, body);
        Part file = parts.get("file");
        Part params = parts.get("params");
        if (file == null || file.data.length == 0) {
            sendJson(ex, 200, error(400, "missing file"));
            return;
        }
        if (params == null) {
            sendJson(ex, 200, error(400, "missing params"));
            return;
        }
        Map<String, Object> p = decryptObject(params.text(), paramsKey);
        if (p == null) {
            sendJson(ex, 200, error(400, "invalid params"));
            return;
        }
        Integer type = toInt(p.get("type"));
        if (type == null) {
            sendJson(ex, 200, error(400, "missing type"));
            return;
        }
        BufferedImage image = decode(file.data);
        if (image == null) {
            sendJson(ex, 200, error(400, "invalid image"));
            return;
        }
        Op op;
        switch (type) {
            case 0: op = Op.SCALE; break;
            case 1: op = Op.SHARPEN; break;
            case 3: op = Op.CONTRAST; break;
            default: op = Op.COPY; break;
        }
        Job job = submit(image, op, scaleOf(p.get("scaleRadio")), Json.write(p));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", job.id);
        sendJson(ex, 200, ok(data));
    }

    private void legacyStatus(HttpExchange ex, byte[] body) throws IOException {
        Map<String, Object> p = decryptObject(paramsField(body), paramsKey);
        if (p == null) {
            sendJson(ex, 200, error(400, "invalid params"));
            return;
        }
        String code = p.get("code") == null ? "" : String.valueOf(p.get("code"));
        if (code.isEmpty()) {
            sendJson(ex, 200, error(400, "missing task code"));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        String status = poll(code);
        data.put("status", status);
        if (status.equals("success")) {
            data.put("downloadUrls", List.of(resultsBaseUrl() + "/" + jobs.get(code).resultName));
        }
        sendJson(ex, 200, ok(data));
    }

    // ---------------------------------------------------------------- upscale endpoints

    private void u2Upload(HttpExchange ex, byte[] body) throws IOException {
        if (!apiKeyAccepted(ex)) return;
        Map<String, Part> parts = multipart(ex, body);
        Part file = parts.get("file");
        Part params = parts.get("params");
        if (params == null) {
            sendJson(ex, 400, error(400, "missing params"));
            return;
        }
        if (file == null || file.data.length == 0) {
            sendJson(ex, 400, error(400, "image data is empty"));
            return;
        }
        Map<String, Object> p = decryptObject(params.text(), payloadKey);
        if (p == null) {
            sendJson(ex, 400, error(400, "invalid params"));
            return;
        }
        BufferedImage image = decode(file.data);
        if (image == null) {
            sendJson(ex, 400, error(400, "invalid image"));
            return;
        }
        Job job = submit(image, Op.SCALE, scaleOf(p.get("scale_radio")), Json.write(p));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("code", job.id);
        sendJson(ex, 200, encryptedOk(data));
    }

    private void u2Status(HttpExchange ex, byte[] body) throws IOException {
        if (!apiKeyAccepted(ex)) return;
        Map<String, Object> p = decryptObject(paramsField(body), payloadKey);
        if (p == null) {
            sendJson(ex, 400, error(400, "invalid params"));
            return;
        }
        String code = p.get("code") == null ? "" : String.valueOf(p.get("code"));
        if (code.isEmpty()) {
            sendJson(ex, 400, error(400, "missing task code"));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        String status = poll(code);
        data.put("status", status);
        if (status.equals("success")) {
            // A server-side path: the client maps ".../results/NAME" onto its public results URL.
            data.put("downloadUrls", List.of(RESULTS_PATH + "/" + jobs.get(code).resultName));
        }
        sendJson(ex, 200, encryptedOk(data));
    }

    private boolean apiKeyAccepted(HttpExchange ex) throws IOException {
        if (apiKey.isEmpty()) return true;
        String sent = ex.getRequestHeaders().getFirst("X-Api-Key");
        if (apiKey.equals(sent)) return true;
        sendJson(ex, 401, error(401, "invalid api key"));
        return false;
    }

    private Map<String, Object> encryptedOk(Map<String, Object> data) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", 200);
        out.put("msg", "success");
        out.put("", encrypt(Json.write(data), payloadKey));
        return out;
    }

    // ---------------------------------------------------------------- results

    private void serveResult(HttpExchange ex, String name) throws IOException {
        byte[] bytes = results.get(name);
        if (bytes == null) {
            sendJson(ex, 404, error(404, "not found"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- jobs

    private enum Op { SCALE, SHARPEN, CONTRAST, COPY }

    private static final class Job {
        final String id;
        final String resultName;
        final AtomicInteger polls = new AtomicInteger();
        volatile boolean done;
        volatile boolean failed;

        Job(String id) {
            this.id = id;
            this.resultName = id + ".jpg";
        }
    }

    private Job submit(BufferedImage image, Op op, int scale, String paramsJson) {
        uploads.incrementAndGet();
        lastUploadParams = paramsJson;
        Job job = new Job(UUID.randomUUID().toString().replace("-", ""));
        boolean fail = failJobs;
        jobs.put(job.id, job);
        workers.execute(() -> {
            try {
                if (fail) {
                    job.failed = true;
                } else {
                    results.put(job.resultName, encodeJpeg(process(image, op, scale)));
                }
            } catch (Throwable t) {
                job.failed = true;
            } finally {
                job.done = true;
            }
        });
        return job;
    }

    /** "processing" for the first pendingPolls checks and until the work is done. */
    private String poll(String code) {
        Job job = jobs.get(code);
        if (job == null) return "removed";
        int n = job.polls.incrementAndGet();
        if (n <= pendingPolls || !job.done) return "processing";
        return job.failed ? "failed" : "success";
    }

    private static int scaleOf(Object value) {
        Integer s = toInt(value);
        if (s == null || s < 1) return DEFAULT_SCALE;
        return Math.min(s, MAX_SCALE);
    }

    // ---------------------------------------------------------------- image work

    private static BufferedImage decode(byte[] bytes) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null) return null;
            BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(src, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
            return rgb;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static BufferedImage process(BufferedImage src, Op op, int scale) {
        switch (op) {
            case SCALE: {
                int w = src.getWidth() * scale;
                int h = src.getHeight() * scale;
                BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(src, 0, 0, w, h, null);
                g.dispose();
                return out;
            }
            case SHARPEN: {
                float k = 0.2f;
                float[] kernel = {0, -k, 0, -k, 1 + 4 * k, -k, 0, -k, 0};
                ConvolveOp sharpen = new ConvolveOp(new Kernel(3, 3, kernel), ConvolveOp.EDGE_NO_OP, null);
                BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                return sharpen.filter(src, out);
            }
            case CONTRAST: {
                // 8% more contrast around mid-grey.
                float factor = 1.08f;
                RescaleOp contrast = new RescaleOp(factor, 128f * (1f - factor), null);
                BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                return contrast.filter(src, out);
            }
            default:
                return src;
        }
    }

    private static byte[] encodeJpeg(BufferedImage image) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.92f);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- crypto (AES-GCM)

    /** Base64 of a 12-byte random IV followed by AES/GCM/NoPadding ciphertext and tag. */
    String encrypt(String plain, String keyText) {
        try {
            byte[] iv = new byte[IV_SIZE];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(keyText), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_SIZE + sealed.length);
            System.arraycopy(sealed, 0, out, IV_SIZE, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses encrypt; null when the text is not valid for the key. */
    static String decrypt(String base64, String keyText) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64.trim());
            if (bytes.length <= IV_SIZE) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(keyText), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE));
            return new String(cipher.doFinal(bytes, IV_SIZE, bytes.length - IV_SIZE), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The key text's UTF-8 bytes hashed with SHA-256 give a 256-bit AES key. */
    private static SecretKeySpec key(String keyText) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> decryptObject(String encrypted, String keyText) {
        if (encrypted == null || encrypted.isEmpty()) return null;
        String plain = decrypt(encrypted, keyText);
        if (plain == null) return null;
        try {
            Object parsed = Json.parse(plain);
            return parsed instanceof Map ? (Map<String, Object>) parsed : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The "params" string of a JSON request body, or null. */
    private static String paramsField(byte[] body) {
        try {
            Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) return null;
            Object value = ((Map<?, ?>) parsed).get("params");
            return value instanceof String ? (String) value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", 200);
        out.put("msg", "success");
        out.put("data", data);
        return out;
    }

    private static Map<String, Object> error(int code, String msg) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("msg", msg);
        return out;
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Integer toInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    // ---------------------------------------------------------------- multipart/form-data

    private static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = null;
        if (contentType != null) {
            for (String piece : contentType.split(";")) {
                String t = piece.trim();
                if (t.toLowerCase().startsWith("boundary=")) {
                    boundary = t.substring("boundary=".length());
                    if (boundary.length() >= 2 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
                        boundary = boundary.substring(1, boundary.length() - 1);
                    }
                }
            }
        }
        if (boundary == null || boundary.isEmpty()) return parts;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) break;
            String name = null;
            String filename = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    filename = headerParam(line, "filename");
                }
            }
            if (name != null) {
                parts.put(name, new Part(filename, Arrays.copyOfRange(body, dataStart, dataEnd)));
            }
            pos = dataEnd + 2;
        }
        return parts;
    }

    private static String headerParam(String line, String param) {
        for (String piece : line.split(";")) {
            String t = piece.trim();
            if (t.startsWith(param + "=")) {
                String v = t.substring(param.length() + 1);
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- tiny JSON

    /** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            p.skipSpace();
            Object value = p.value();
            p.skipSpace();
            if (p.i != p.s.length()) throw new IllegalArgumentException("trailing text at " + p.i);
            return value;
        }

        private Object value() {
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': literal("true"); return Boolean.TRUE;
                case 'f': literal("false"); return Boolean.FALSE;
                case 'n': literal("null"); return null;
                default: return number();
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            skipSpace();
            if (peek() == '}') {
                i++;
                return map;
            }
            while (true) {
                skipSpace();
                String key = string();
                skipSpace();
                expect(':');
                skipSpace();
                map.put(key, value());
                skipSpace();
                char c = next();
                if (c == '}') return map;
                if (c != ',') throw new IllegalArgumentException("expected , or } at " + (i - 1));
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            i++;
            skipSpace();
            if (peek() == ']') {
                i++;
                return list;
            }
            while (true) {
                skipSpace();
                list.add(value());
                skipSpace();
                char c = next();
                if (c == ']') return list;
                if (c != ',') throw new IllegalArgumentException("expected , or ] at " + (i - 1));
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new IllegalArgumentException("bad escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw new IllegalArgumentException("bad escape at " + (i - 1));
                }
            }
        }

        private Object number() {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            if (t.isEmpty()) throw new IllegalArgumentException("unexpected character at " + start);
            if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0) {
                try {
                    return Long.parseLong(t);
                } catch (NumberFormatException ignored) {
                    // falls through to a double
                }
            }
            return Double.parseDouble(t);
        }

        private void literal(String word) {
            if (!s.startsWith(word, i)) throw new IllegalArgumentException("unexpected text at " + i);
            i += word.length();
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char peek() {
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof String) {
                quote(sb, (String) value);
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else if (value instanceof Map) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    if (it.hasNext()) sb.append(',');
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                List<?> list = (List<?>) value;
                for (int k = 0; k < list.size(); k++) {
                    if (k > 0) sb.append(',');
                    write(sb, list.get(k));
                }
                sb.append(']');
            } else {
                quote(sb, value.toString());
            }
        }

        private static void quote(StringBuilder sb, String text) {
            sb.append('"');
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
