package server;

/*
 * Stands in for the app's REST server (FSWebAPIServiceHelper.FS_PRODUCTION_SERVER_ADDRESS), which
 * can't be had here. It listens on 127.0.0.1 on a free port, answers under /api/v1 from its own
 * in-memory store (ServerStore, ServerRoutes) and serves the uploaded images at the URLs its JSON
 * gives. The app is pointed at it with the system property "fs.server.address" = baseAddress().
 *
 * It speaks plain HTTP/1.1 on a ServerSocket rather than through com.sun.net.httpserver, because
 * that server rewrites response header names ("X-Page" goes out as "X-page") and the app looks the
 * paging headers up by their exact names (FSWebAPIAccess.sendResponse).
 */

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import server.ServerRoutes.Refusal;
import server.ServerRoutes.Reply;
import server.ServerRoutes.Request;
import server.ServerStore.Blert;
import server.ServerStore.Json;
import server.ServerStore.User;

public final class ReplacementServer {

    /** Where the reference data is read from, relative to the working directory (the project root). */
    public static final String DATA_FILE = "stubs/server/data.json";
    public static final String DATA_FILE_PROPERTY = "fs.server.data";

    private static final String API_PREFIX = "/api/v1";
    private static final Pattern IMAGE_PATH = Pattern.compile("/images/(\\d+)/\\w+\\.jpg");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static ReplacementServer sRunning;

    private final ServerSocket mSocket;
    private final ExecutorService mWorkers;
    private final String mBaseAddress;
    private final ServerStore mStore;
    private final ServerRoutes mRoutes;

    private ReplacementServer() throws Exception {
        mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        mBaseAddress = "http://127.0.0.1:" + mSocket.getLocalPort();
        String lDataFile = System.getProperty(DATA_FILE_PROPERTY, DATA_FILE);
        JSONObject lData = new JSONObject(new String(Files.readAllBytes(Paths.get(lDataFile)), StandardCharsets.UTF_8));
        mStore = new ServerStore(lData, mBaseAddress, defaultImage());
        mRoutes = new ServerRoutes(mStore);
        mWorkers = Executors.newCachedThreadPool(r -> {
            Thread lThread = new Thread(r, "replacement-server");
            lThread.setDaemon(true);
            return lThread;
        });
        mWorkers.execute(this::acceptLoop);
    }

    /*************************************************************************/
    /* For the start and the tests                                           */
    /*************************************************************************/

    public static ReplacementServer start() {
        try {
            sRunning = new ReplacementServer();
            return sRunning;
        } catch (Exception e) {
            throw new IllegalStateException("The replacement server did not start", e);
        }
    }

    /** The server started last in this JVM, or null. */
    public static ReplacementServer running() {
        return sRunning;
    }

    /** E.g. "http://127.0.0.1:PORT"; the app appends "/api/v1". */
    public String baseAddress() {
        return mBaseAddress;
    }

    public void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // already closed
        }
        mWorkers.shutdownNow();
    }

    /** Only a test's own call gives gold; the server never does by itself. */
    public void grantGold(int inUserId) {
        synchronized (mStore) {
            mStore.mUsers.get(inUserId).mGold = true;
        }
    }

    /** The next answer carries this notice in metadata.message, once. */
    public void setNotice(String inTitle, String inBody, String inUrl) {
        synchronized (mStore) {
            mStore.mNotice = new Json().with("title", inTitle).with("body", inBody).with("url", inUrl);
        }
    }

    /** The shares recorded so far, e.g. "sms application by 1001: 5551234,5555678". */
    public List<String> shares() {
        synchronized (mStore) {
            return new ArrayList<String>(mStore.mShares);
        }
    }

    /** The push id the user's device sent last (PUT /auth/push_token), or null. */
    public String pushToken(int inUserId) {
        synchronized (mStore) {
            return mStore.mUsers.get(inUserId).mPushToken;
        }
    }

    /**
     * Makes a call as the user would from another device, through the same routes, e.g.
     * ("POST", "/users/7/follow"); the params come as key, value pairs. Returns the answer's result
     * as JSON text.
     */
    public String actAs(int inUserId, String inMethod, String inPath, String... inParams) {
        Map<String, String> lParams = new HashMap<String, String>();
        for (int i = 0; i + 1 < inParams.length; i += 2) lParams.put(inParams[i], inParams[i + 1]);
        synchronized (mStore) {
            Reply lReply = mRoutes.dispatch(new Request(inMethod, inPath, lParams, new HashMap<String, byte[]>(),
                    mStore.mUsers.get(inUserId), null));
            return String.valueOf(new JSONObject(new Json().with("result", lReply.mResult)).opt("result"));
        }
    }

    /** Seeds an account at the first region of the data file; returns its id. */
    public int createUser(String inName, String inEmail, String inPassword) {
        synchronized (mStore) {
            return mStore.addUser(inName, inEmail, inPassword, mStore.mRegions.keySet().iterator().next(), null).mId;
        }
    }

    /**
     * Seeds a blert of the given type ("catch", "non catch", "location tip") with a photo, shared
     * at its waterbody's position when it has one (localeId and specieId 0 for none); returns its id.
     */
    public int createBlert(int inUserId, String inType, String inBody, int inLocaleId, int inSpecieId) {
        synchronized (mStore) {
            Blert lBlert = new Blert();
            lBlert.mUserId = inUserId;
            lBlert.mType = inType;
            lBlert.mBody = inBody;
            lBlert.mLocaleId = inLocaleId;
            lBlert.mSpecieId = inSpecieId;
            lBlert.mPhotoId = mStore.addPhoto(null, new java.util.Date()).mId;
            JSONObject lLocale = mStore.mLocales.get(inLocaleId);
            if (lLocale != null) {
                lBlert.mLatitude = lLocale.optDouble("latitude");
                lBlert.mLongitude = lLocale.optDouble("longitude");
                lBlert.mLocationPublic = true;
            }
            return mStore.addBlert(lBlert).mId;
        }
    }

    /** Dates a seeded blert back by the given number of days, as if posted then. */
    public void backdateBlert(int inBlertId, int inDays) {
        synchronized (mStore) {
            Blert lBlert = mStore.mBlerts.get(inBlertId);
            lBlert.mCreated = new java.util.Date(lBlert.mCreated.getTime() - inDays * 86400000L);
        }
    }

    /** Seeds a comment of the user on the blert; returns its id. */
    public int createComment(int inUserId, int inBlertId, String inBody) {
        synchronized (mStore) {
            ServerStore.Comment lComment = new ServerStore.Comment();
            lComment.mId = mStore.nextId();
            lComment.mBlertId = inBlertId;
            lComment.mUserId = inUserId;
            lComment.mBody = inBody;
            mStore.mComments.put(lComment.mId, lComment);
            return lComment.mId;
        }
    }

    /** The blert's JSON as a signed-out viewer gets it (counts, token...). */
    public String blert(int inBlertId) {
        synchronized (mStore) {
            return new JSONObject(mStore.blertJson(mStore.mBlerts.get(inBlertId), null)).toString();
        }
    }

    /*************************************************************************/
    /* HTTP                                                                  */
    /*************************************************************************/

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                Socket lSocket = mSocket.accept();
                mWorkers.execute(() -> serve(lSocket));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * One request per connection: the request line, the headers, a Content-Length body; the
     * answer goes out with "Connection: close".
     */
    private void serve(Socket inSocket) {
        try (Socket lSocket = inSocket) {
            lSocket.setSoTimeout(30000);
            InputStream lIn = new BufferedInputStream(lSocket.getInputStream());
            String[] lRequestLine = readLine(lIn).split(" ");
            Map<String, String> lHeaders = new HashMap<String, String>();
            for (String lLine = readLine(lIn); !lLine.isEmpty(); lLine = readLine(lIn)) {
                int lColon = lLine.indexOf(':');
                if (lColon > 0) lHeaders.put(lLine.substring(0, lColon).trim().toLowerCase(Locale.US), lLine.substring(lColon + 1).trim());
            }
            byte[] lBody = readBytes(lIn, Integer.parseInt(lHeaders.getOrDefault("content-length", "0")));
            String lTarget = lRequestLine[1];
            int lQuery = lTarget.indexOf('?');
            String lPath = (lQuery < 0) ? lTarget : lTarget.substring(0, lQuery);
            OutputStream lOut = lSocket.getOutputStream();
            Matcher lImage = IMAGE_PATH.matcher(lPath);
            if (lImage.matches()) {
                byte[] lData;
                synchronized (mStore) {
                    lData = mStore.mImages.get(Integer.parseInt(lImage.group(1)));
                }
                if (lData != null) {
                    write(lOut, 200, "image/jpeg", lData, new LinkedHashMap<String, String>());
                    return;
                }
            }
            Map<String, String> lParams = new HashMap<String, String>();
            Map<String, byte[]> lFiles = new HashMap<String, byte[]>();
            parseForm((lQuery < 0) ? "" : lTarget.substring(lQuery + 1), lParams);
            Matcher lBoundary = BOUNDARY.matcher(lHeaders.getOrDefault("content-type", ""));
            if (lBoundary.find()) {
                parseMultipart(lBody, lBoundary.group(1), lParams, lFiles);
            } else {
                parseForm(new String(lBody, StandardCharsets.UTF_8), lParams);
            }
            answer(lOut, lRequestLine[0], lPath, lHeaders.get("auth-token"), lParams, lFiles);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no request
        }
    }

    /**
     * Runs the route and writes the envelope: {"metadata":{...},"result":...} on 2xx with the
     * paging headers, {"error":{"title","description"}} and no metadata otherwise.
     */
    private void answer(OutputStream inOut, String inMethod, String inPath, String inToken,
                        Map<String, String> inParams, Map<String, byte[]> inFiles) throws IOException {
        int lStatus = 200;
        Json lBody = new Json();
        Map<String, String> lHeaders = new LinkedHashMap<String, String>();
        synchronized (mStore) {
            try {
                if (!inPath.startsWith(API_PREFIX + "/")) throw new Refusal(404, "Not found", "No such page.");
                Integer lUserId = (inToken != null) ? mStore.mTokens.get(inToken) : null;
                User lUser = (lUserId != null) ? mStore.mUsers.get(lUserId) : null;
                Reply lReply = mRoutes.dispatch(new Request(inMethod, decode(inPath.substring(API_PREFIX.length()), true),
                        inParams, inFiles, lUser, inToken));
                if (mStore.mNotice != null) {
                    lReply.meta("message", mStore.mNotice);
                    mStore.mNotice = null;
                }
                lBody.with("metadata", lReply.mMetadata).with("result", lReply.mResult);
                if (lReply.mPage > 0) {
                    lHeaders.put("X-Page", String.valueOf(lReply.mPage));
                    lHeaders.put("X-Per-Page", String.valueOf(lReply.mPerPage));
                    // An empty list has 0 pages, which the app reads as "no results".
                    lHeaders.put("X-Total-Pages", String.valueOf((lReply.mTotal == 0) ? 0
                            : Math.max(lReply.mPage, (lReply.mTotal + lReply.mPerPage - 1) / lReply.mPerPage)));
                    lHeaders.put("X-Total", String.valueOf(lReply.mTotal));
                }
            } catch (Refusal e) {
                lStatus = e.mStatus;
                lBody.with("error", new Json().with("title", e.mTitle).with("description", e.getMessage()));
            } catch (RuntimeException e) {
                lStatus = 500;
                lBody.with("error", new Json().with("title", "Server error").with("description", String.valueOf(e)));
            }
        }
        write(inOut, lStatus, "application/json; charset=utf-8",
                new JSONObject(lBody).toString().getBytes(StandardCharsets.UTF_8), lHeaders);
    }

    private static void write(OutputStream inOut, int inStatus, String inContentType, byte[] inBody,
                              Map<String, String> inHeaders) throws IOException {
        StringBuilder lHead = new StringBuilder("HTTP/1.1 ").append(inStatus).append(inStatus < 300 ? " OK" : " Error")
                .append("\r\nContent-Type: ").append(inContentType)
                .append("\r\nContent-Length: ").append(inBody.length)
                .append("\r\nConnection: close\r\n");
        for (Map.Entry<String, String> iHeader : inHeaders.entrySet()) {
            lHead.append(iHeader.getKey()).append(": ").append(iHeader.getValue()).append("\r\n");
        }
        inOut.write(lHead.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        inOut.write(inBody);
        inOut.flush();
    }

    private static String readLine(InputStream inIn) throws IOException {
        ByteArrayOutputStream lLine = new ByteArrayOutputStream();
        for (int lByte = inIn.read(); lByte != -1 && lByte != '\n'; lByte = inIn.read()) {
            if (lByte != '\r') lLine.write(lByte);
        }
        return new String(lLine.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBytes(InputStream inIn, int inLength) throws IOException {
        byte[] lData = new byte[inLength];
        int lRead = 0;
        while (lRead < inLength) {
            int lCount = inIn.read(lData, lRead, inLength - lRead);
            if (lCount < 0) throw new IOException("The body ended early");
            lRead += lCount;
        }
        return lData;
    }

    /** "a=1&b=2", both sides URL-encoded as the app's formParameterStringFromBundle writes them. */
    private static void parseForm(String inText, Map<String, String> outParams) {
        for (String iPair : inText.split("&")) {
            if (iPair.isEmpty()) continue;
            int lEquals = iPair.indexOf('=');
            String lKey = (lEquals < 0) ? iPair : iPair.substring(0, lEquals);
            outParams.put(decode(lKey, false), (lEquals < 0) ? "" : decode(iPair.substring(lEquals + 1), false));
        }
    }

    private static String decode(String inText, boolean inPath) {
        return URLDecoder.decode(inPath ? inText.replace("+", "%2B") : inText, StandardCharsets.UTF_8);
    }

    /**
     * The app's multipart layout (FSWebAPIServiceHelper.formMultipartBodyDataFromBundle): each part
     * opens with CRLF "--boundary" CRLF, its headers, a blank line and the raw value; the body ends
     * with CRLF "--boundary--" CRLF. Parts with a filename are files, the others text fields.
     */
    private static void parseMultipart(byte[] inBody, String inBoundary, Map<String, String> outParams,
                                       Map<String, byte[]> outFiles) {
        byte[] lDelimiter = ("\r\n--" + inBoundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] lBody = new byte[inBody.length + 2];
        lBody[0] = '\r';
        lBody[1] = '\n';
        System.arraycopy(inBody, 0, lBody, 2, inBody.length);
        int lAt = indexOf(lBody, lDelimiter, 0);
        while (lAt >= 0) {
            int lStart = lAt + lDelimiter.length + 2;
            int lNext = indexOf(lBody, lDelimiter, lStart);
            int lHeadEnd = indexOf(lBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lStart);
            if (lNext < 0 || lHeadEnd < 0 || lHeadEnd > lNext) break;
            String lHead = new String(lBody, lStart, lHeadEnd - lStart, StandardCharsets.UTF_8);
            byte[] lValue = Arrays.copyOfRange(lBody, lHeadEnd + 4, lNext);
            Matcher lName = PART_NAME.matcher(lHead);
            if (lName.find()) {
                if (lHead.contains("filename=")) {
                    outFiles.put(lName.group(1), lValue);
                } else {
                    outParams.put(lName.group(1), new String(lValue, StandardCharsets.UTF_8));
                }
            }
            lAt = lNext;
        }
    }

    private static int indexOf(byte[] inData, byte[] inPattern, int inFrom) {
        outer:
        for (int i = inFrom; i <= inData.length - inPattern.length; i++) {
            for (int j = 0; j < inPattern.length; j++) {
                if (inData[i + j] != inPattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** The picture shown where a user or a waterbody has none of its own. */
    private static byte[] defaultImage() throws IOException {
        BufferedImage lImage = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D lGraphics = lImage.createGraphics();
        lGraphics.setColor(new Color(0x3d, 0x6e, 0x8f));
        lGraphics.fillRect(0, 0, 96, 96);
        lGraphics.dispose();
        ByteArrayOutputStream lOut = new ByteArrayOutputStream();
        ImageIO.write(lImage, "jpg", lOut);
        return lOut.toByteArray();
    }
}
