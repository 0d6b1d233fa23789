/*
 * Builds signed JSON POST requests with OkHttp and sends them asynchronously to a base address
 * chosen by the current environment. Header names, fixed header values, base addresses, the client
 * credentials and the media type are not written as literals; decodeString and decodeText rebuild
 * them at runtime. They use the static key material that initStatics sets, and they reach helper
 * methods through reflection, caching each method in ReflectionCache. The constructor fixes the
 * client id, secret, nonce and signer once per instance. Every post call reuses them together with
 * a fresh timestamp to build its authorization header.
 */
package net.velberio.plusnetworking;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.lang.reflect.Method;
import java.util.UUID;

import net.velberio.plusnetworking.signing.RequestSigner;

import decoder.IndexedDecodeState;
import decoder.KeyedDecodeState;
import decoder.ReflectionCache;

import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PlusNetworking {

    /**
     * Mask combined with each value in decodeText; the XOR branch there uses xorKey ^
     * 0x73d99e7ed12e0835L rather than this value alone.
     */
    private static long xorKey;
    /**
     * Passed through a reflected int-to-int method at the start of every decodeString call; the
     * result is subtracted from each decoded character.
     */
    private static int keyOffsetSeed;
    /**
     * Choose decodeString's input: bytes win whenever decodeFromBytes is true, then chars, and the
     * int array only when both are false.
     */
    private static boolean decodeFromChars, decodeFromBytes;
    /**
     * Lookup table indexed by decodeString; each call maps it into a fresh array, so the stored
     * table itself is never rewritten.
     */
    private static char[] key;

    /**
     * Source of per-character increments for decodeName; bytes are read only when a name is longer
     * than one character.
     */
    public static final byte[] sourceBytes = {};
    public static final int nameSeed = 40;

    // Counters whose parity drives the branches below; A stays even and B odd.
    private static int decodeCounterA = 0;
    private static int decodeCounterB = 1;
    private static int flowCounterA = 0;
    private static int flowCounterB = 1;

    /**
     * Media type of every request body, decoded once when the class loads.
     */
    private static final MediaType jsonType;

    /**
     * Decoded in the constructor and handed to the signer; the id also starts the authorization
     * header.
     */
    private String clientId, clientSecret;
    private String appVersion;
    /**
     * Random UUID generated once per instance, so all requests from one instance carry the same
     * nonce and differ only by timestamp.
     */
    private String requestNonce;
    private String baseUrl;

    private RequestSigner signer;

    /**
     * Read on every post call, so changing it after construction redirects later requests.
     */
    protected Ambiente environment;

    /**
     * Built once in the constructor, with the pinner when rules were given, and shared by all
     * requests of this instance.
     */
    private OkHttpClient httpClient;

    static {
        // Must run before the first decode: decodeString reads key, keyOffsetSeed and the flags
        // that initStatics assigns.
        initStatics();
        byte[] input = {};
        // resolveOpacity returns its first argument when both are equal, so the offset here is 0 +
        // 127 = 127.
        int offset = Drawable.resolveOpacity(0, 0) + 127;
        Object[] out = new Object[1];
        decodeString(null, input, offset, null, out);
        // The decoded string is used as the media type for all JSON bodies sent by post.
        jsonType = MediaType.parse(((String) out[0]).intern());
        int counter = flowCounterB + 21;
        flowCounterA = counter % 128;
    }

    /**
     * Without pinning rules, the client uses OkHttp's default certificate checks.
     */
    public PlusNetworking(String baseUrl, String appVersion, Ambiente env) {
        this(baseUrl, appVersion, env, null, (byte) 0);
    }

    public PlusNetworking(String baseUrl, String appVersion, Ambiente env,
                          CertificatePinningRule[] rules) {
        this(baseUrl, appVersion, env, rules, (byte) 0);
    }

    /**
     * The trailing byte only gives this constructor a signature distinct from the public
     * four-argument one; both public constructors delegate here.
     */
    private PlusNetworking(String baseUrl, String appVersion, Ambiente env,
                           CertificatePinningRule[] rules, byte unused) {
        byte[] idInput = {};
        int idOffset = 127 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
        Object[] idOut = new Object[1];
        decodeString(null, idInput, idOffset, null, idOut);
        this.clientId = ((String) idOut[0]).intern();

        // getOffsetBefore("", 0) returns 0, so the seed is 13109.
        int secretSeed = 13109 - TextUtils.getOffsetBefore("", 0);
        char[] secretInput = {};
        Object[] secretOut = new Object[1];
        decodeText(secretSeed, secretInput, secretOut);
        this.clientSecret = ((String) secretOut[0]).intern();

        this.baseUrl = baseUrl;
        this.appVersion = appVersion;
        this.environment = env;
        // Created before the signer and fixed for the lifetime of this object; post combines it
        // with a per-call timestamp.
        this.requestNonce = UUID.randomUUID().toString();
        // The signer receives the decoded credentials; post reads its clientId field rather than
        // this.clientId.
        this.signer = new RequestSigner(this.clientId, this.clientSecret);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // When rules are given, each rule adds its hostname with its pins to one shared pinner. An
        // empty array still installs a pinner that has no entries.
        if (rules != null) {
            CertificatePinner.Builder cbuilder = new CertificatePinner.Builder();
            for (CertificatePinningRule rule : rules) {
                int counter = flowCounterB + 35;
                flowCounterA = counter % 128;
                cbuilder.add(rule.hostname, rule.pins);
                counter = flowCounterB + 69;
                flowCounterA = counter % 128;
            }

            builder.certificatePinner(cbuilder.build());
            int counter = flowCounterA + 37;
            flowCounterB = counter % 128;
        }

        // The builder is consumed here; later changes to the rules array do not affect the built
        // client.
        this.httpClient = builder.build();
    }

    /**
     * Sends the JSON body as a signed POST request to the address of the current
     * environment; the response is delivered to the callback.
     */
    public final void post(String path, JSONObject body, Callback callback) {
        Request.Builder reqBuilder = new Request.Builder();

        String base;

        // Test and Stage addresses come from decodeText, Prod from decodeString; any other
        // environment leaves base empty, so the URL becomes the path alone.
        switch (environment) {
            case Test: {
                long threadTime = SystemClock.currentThreadTimeMillis();
                // currentThreadTimeMillis is never negative, so Long.compare returns 1 and the
                // seed is 16451.
                int textSeed = Long.compare(threadTime, -1L) + 16450;
                char[] input = {};
                Object[] out = new Object[1];
                decodeText(textSeed, input, out);
                base = ((String) out[0]).intern();
                break;
            }

            default: {
                int counter = flowCounterA + 23;
                flowCounterB = counter % 128;
                // The counters keep this odd, so the text-decoded address belongs to Stage.
                Ambiente textTarget = counter % 2 == 0 ? Ambiente.Prod : Ambiente.Stage;
                if (environment == textTarget) {
                    // For any pid below 2^22 the shift gives 0, so the seed is 23057.
                    int textSeed = 23057 - (android.os.Process.myPid() >> 22);
                    char[] input = {};
                    Object[] out = new Object[1];
                    decodeText(textSeed, input, out);
                    base = ((String) out[0]).intern();
                    int next = flowCounterA + 49;
                    flowCounterB = next % 128;
                } else if (environment == Ambiente.Prod) {
                    byte[] input = {};
                    int offset = TextUtils.indexOf("", "") + 127;
                    Object[] out = new Object[1];
                    decodeString(null, input, offset, null, out);
                    base = ((String) out[0]).intern();
                } else {
                    int next = flowCounterA + 57;
                    flowCounterB = next % 128;
                    if (next % 2 == 0) {
                        ((Object) null).hashCode();
                    }
                    base = "";
                }
                break;
            }
        }

        // Concatenated without a separator, so either base or path must supply the slash between
        // them.
        reqBuilder.url(base + path);

        byte[] firstNameInput = {};
        int firstNameOffset = 126 - TextUtils.lastIndexOf("", '0', 0, 0);
        Object[] firstName = new Object[1];
        decodeString(null, firstNameInput, firstNameOffset, null, firstName);
        // getTrimmedLength("") is 0 and lastIndexOf on an empty string returns -1, so the offset
        // is 126 - (-1) = 127; this header carries the app version.
        reqBuilder.header(((String) firstName[0]).intern(), this.appVersion);

        // normalizeMetaState(0) is 0, so the seed is 56701; both the name and the value of this
        // second header are decoded constants.
        int secondNameSeed = KeyEvent.normalizeMetaState(0) + 56701;
        char[] secondNameInput = {};
        Object[] secondName = new Object[1];
        decodeText(secondNameSeed, secondNameInput, secondName);
        String secondHeader = ((String) secondName[0]).intern();
        byte[] secondValueInput = {};
        int secondValueOffset = View.resolveSizeAndState(0, 0, 0) + 127;
        Object[] secondValue = new Object[1];
        decodeString(null, secondValueInput, secondValueOffset, null, secondValue);
        reqBuilder.header(secondHeader, ((String) secondValue[0]).intern());

        // Milliseconds since the epoch as decimal text; it is the only part of the signed data
        // that changes between calls.
        String timestamp = "" + System.currentTimeMillis();
        String signerId = this.signer.clientId;

        // Each separator decodes from the single byte -97 with offset 127, so the byte path reads
        // table[-97 + 127] = table[30] minus the seed.
        byte[] separatorInput1 = {-97};
        int separatorOffset1 = TextUtils.getTrimmedLength("") + 127;
        Object[] separator1 = new Object[1];
        decodeString(null, separatorInput1, separatorOffset1, null, separator1);
        String firstSeparator = ((String) separator1[0]).intern();

        byte[] separatorInput2 = {-97};
        int separatorOffset2 = 127 - (ViewConfiguration.getJumpTapTimeout() >> 16);
        Object[] separator2 = new Object[1];
        decodeString(null, separatorInput2, separatorOffset2, null, separator2);
        String secondSeparator = ((String) separator2[0]).intern();

        byte[] separatorInput3 = {-97};
        int separatorOffset3 = 127 - View.resolveSizeAndState(0, 0, 0);
        Object[] separator3 = new Object[1];
        decodeString(null, separatorInput3, separatorOffset3, null, separator3);

        // The header value is id, separator, nonce, separator, timestamp, separator, then the
        // signature appended directly after the last separator.
        String auth = signerId + firstSeparator + this.requestNonce + secondSeparator + timestamp
                + ((String) separator3[0]).intern();
        // Signs the concatenation of client id, nonce and timestamp without separators, passing
        // the base URL as a second argument.
        String signature = this.signer.sign(this.signer.clientId + this.requestNonce + timestamp, this.baseUrl);

        // Thread priorities range from -20 to 19, so (priority + 20) >> 6 is 0 and the seed is
        // 46237.
        int authNameSeed = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 46237;
        char[] authNameInput = {};
        Object[] authName = new Object[1];
        decodeText(authNameSeed, authNameInput, authName);

        reqBuilder.header(((String) authName[0]).intern(), auth + signature);

        // Serializes the whole JSON object as the body at call time; later changes to body do not
        // alter this request.
        RequestBody reqBody = RequestBody.create(jsonType, body.toString());

        Request req = reqBuilder.post(reqBody).build();

        // enqueue returns immediately; the callback runs later on an OkHttp dispatcher thread, not
        // on the caller's thread.
        httpClient.newCall(req).enqueue(callback);
    }

    /**
     * Assigns all key material the decoders read; until it runs, key is null and both flags are
     * false.
     */
    static void initStatics() {
        decodeFromChars = true;
        decodeFromBytes = true;
        keyOffsetSeed = 411762684;
        key = new char[] {};
        xorKey = 1009138941548859347L;
    }

    // Decodes an obfuscated string from the char, int or byte input into out[0].
    private static void decodeString(char[] charInput, byte[] byteInput, int offset, int[] intInput, Object[] out) {
        // Any failure inside, including a reflected helper's exception, leaves through rethrow
        // unchecked, so callers need no throws clause.
        try {
            IndexedDecodeState state = new IndexedDecodeState();
            // A null table skips the mapping step and is indexed as is below.
            char[] table = key;
            if (table != null) {
                int counter = decodeCounterB + 43;
                decodeCounterA = counter % 128;
                int length = table.length;
                // Each entry is mapped through a reflected int-to-Character method into this new
                // array, so key keeps its original contents for the next call.
                char[] mapped = new char[length];
                for (int index = 0; index < length; index++) {
                    char mappedChar;
                    try {
                        Object[] args = {(int) table[index]};
                        // Methods are looked up once by a fixed int id and cached; the class is
                        // loaded and the name decoded only on the first miss.
                        Object method = ReflectionCache.methodCache.get(-1168557443);
                        if (method == null) {
                            Class<?> type = (Class<?>) ReflectionCache.loadClass(39
                                    - ExpandableListView.getPackedPositionType(0L),
                                    195 - TextUtils.getTrimmedLength(""), (char) TextUtils.indexOf("", "", 0));
                            Object[] name = new Object[1];
                            decodeName(0, (byte) 0, (byte) 7, name);
                            method = type.getMethod((String) name[0], int.class);
                            ReflectionCache.methodCache.put(-1168557443, method);
                        }
                        mappedChar = (Character) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        // Replaces the exception thrown by invoke with its cause, so the helper's
                        // own exception propagates instead of the reflection wrapper.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    mapped[index] = mappedChar;
                    int next = decodeCounterA + 61;
                    decodeCounterB = next % 128;
                }
                table = mapped;
            }

            int seed;
            try {
                // The per-call seed derives from keyOffsetSeed through a reflected helper rather
                // than being used directly.
                Object[] args = {keyOffsetSeed};
                Object method = ReflectionCache.methodCache.get(-585245343);
                if (method == null) {
                    int first = TextUtils.getTrimmedLength("") + 3;
                    int second = 496 - View.MeasureSpec.getMode(0);
                    long packed = ExpandableListView.getPackedPositionForChild(0, 0);
                    Class<?> type = (Class<?>) ReflectionCache.loadClass(first, second,
                            (char) (-1 - Long.compare(packed, 0L)));
                    Object[] name = new Object[1];
                    decodeName(0, (byte) 0, (byte) 2, name);
                    method = type.getMethod((String) name[0], int.class);
                    ReflectionCache.methodCache.put(-585245343, method);
                }
                seed = (Integer) ((Method) method).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }

            // With the flags initStatics sets, decodeFromBytes is true, so the byte path at the
            // end is taken and both char and int branches are skipped.
            if (!decodeFromBytes) {
                if (decodeFromChars) {
                    state.length = charInput.length;
                    char[] decoded = new char[state.length];
                    state.index = 0;
                    while (state.index < state.length) {
                        int counter = decodeCounterB + 15;
                        decodeCounterA = counter % 128;
                        // Reads the input from its last element backwards, so output position i
                        // takes input[length - 1 - i]; chars and ints subtract the offset, while
                        // bytes add it.
                        decoded[state.index] = (char) (table[charInput[state.length - 1
                                - state.index] - offset] - seed);
                        try {
                            Object[] args = {state, state};
                            // The reflected call receives the state and drives the loop; the index
                            // is not incremented anywhere in this method.
                            Object method = ReflectionCache.methodCache.get(1538876981);
                            if (method == null) {
                                Class<?> type = (Class<?>) ReflectionCache.loadClass(Color.red(0) + 22,
                                        234 - Color.blue(0), (char) (12040 - TextUtils.getOffsetAfter("", 0)));
                                Object[] name = new Object[1];
                                decodeName(0, (byte) 0, (byte) 1, name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                ReflectionCache.methodCache.put(1538876981, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                    }
                    out[0] = new String(decoded);
                    return;
                }

                state.length = intInput.length;
                char[] decoded = new char[state.length];
                for (state.index = 0; state.index < state.length; state.index++) {
                    decoded[state.index] = (char) (table[intInput[state.length - 1
                            - state.index] - offset] - seed);
                }
                out[0] = new String(decoded);
                return;
            }

            // An empty byte array yields an empty string without touching the table.
            state.length = byteInput.length;
            char[] decoded = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
                // Java bytes are signed, so adding the offset shifts -128..127 into a non-negative
                // index; with offset 127, byte -97 maps to index 30.
                decoded[state.index] = (char) (table[byteInput[state.length - 1
                        - state.index] + offset] - seed);
                try {
                    Object[] args = {state, state};
                    Object method = ReflectionCache.methodCache.get(1538876981);
                    if (method == null) {
                        Class<?> type = (Class<?>) ReflectionCache.loadClass(Color.blue(0) + 22,
                                233 - TextUtils.indexOf("", '0', 0, 0),
                                (char) ((ViewConfiguration.getLongPressTimeout() >> 16) + 12040));
                        Object[] name = new Object[1];
                        decodeName(0, (byte) 0, (byte) 1, name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        ReflectionCache.methodCache.put(1538876981, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }
            // out is an out-parameter array because the method returns nothing; callers read
            // out[0] as a String.
            out[0] = new String(decoded);
        } catch (Throwable thrown) {
            // rethrow always throws; wrapping it in a throw statement lets the compiler treat this
            // path as ending the method.
            throw rethrow(thrown);
        }
    }

    // Decodes an obfuscated string from the given characters into out[0].
    private static void decodeText(int seed, char[] input, Object[] out) {
        try {
            // The seed is stored in the state object, which is passed to every reflected helper,
            // so the helpers can read it there.
            KeyedDecodeState state = new KeyedDecodeState();
            state.key = seed;
            int length = input.length;
            long[] values = new long[length];
            state.index = 0;
            // First pass turns each input char into a long through a reflected helper; the loop
            // advances only through the reflected call that takes the state.
            while (state.index < input.length) {
                int counter = decodeCounterA + 91;
                decodeCounterB = counter % 128;
                // The counters keep this odd, so the XOR branch below is the one taken.
                if (counter % 2 == 0) {
                    int index = state.index;
                    char c = input[state.index];
                    long value;
                    try {
                        Object[] args = {(int) c, state, state};
                        Object method = ReflectionCache.methodCache.get(984084283);
                        if (method == null) {
                            Class<?> type = (Class<?>) ReflectionCache.loadClass(Color.argb(0, 0, 0, 0)
                                    + 3, 544 - TextUtils.indexOf("", '0', 0, 0),
                                    (char) (47739 - KeyEvent.keyCodeFromString("")));
                            Object[] name = new Object[1];
                            decodeName(0, (byte) 0, (byte) 3, name);
                            method = type.getMethod((String) name[0], int.class, Object.class, Object.class);
                            ReflectionCache.methodCache.put(984084283, method);
                        }
                        value = (Long) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    values[index] = value & xorKey / 8347877651820447797L;
                    try {
                        Object[] args = {state, state};
                        Object method = ReflectionCache.methodCache.get(176010639);
                        if (method == null) {
                            Class<?> type = (Class<?>) ReflectionCache.loadClass(ImageFormat.getBitsPerPixel(0)
                                    + 40, View.resolveSizeAndState(0, 0, 0) + 195,
                                    (char) (ViewConfiguration.getEdgeSlop() >> 16));
                            Object[] name = new Object[1];
                            decodeName(0, (byte) 0, (byte) 0, name);
                            method = type.getMethod((String) name[0], Object.class, Object.class);
                            ReflectionCache.methodCache.put(176010639, method);
                        }
                        ((Method) method).invoke(null, args);
                        continue;
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                }

                // The index is captured before the helper call so the result is stored at the
                // position of the char just read, whatever the call does to the state.
                int index = state.index;
                char c = input[state.index];
                long value;
                try {
                    Object[] args = {(int) c, state, state};
                    Object method = ReflectionCache.methodCache.get(984084283);
                    if (method == null) {
                        Class<?> type = (Class<?>) ReflectionCache.loadClass(3
                                - TextUtils.indexOf("", "", 0, 0), TextUtils.lastIndexOf("", '0') + 546,
                                (char) (47739 - TextUtils.getOffsetBefore("", 0)));
                        Object[] name = new Object[1];
                        decodeName(0, (byte) 0, (byte) 3, name);
                        method = type.getMethod((String) name[0], int.class, Object.class, Object.class);
                        ReflectionCache.methodCache.put(984084283, method);
                    }
                    value = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // The helper's result is masked with xorKey XORed with a fixed constant; only the
                // low 16 bits survive the cast in the second pass.
                values[index] = value ^ (xorKey ^ 0x73d99e7ed12e0835L);
                // This call receives the state and ends the iteration; no other line in this pass
                // changes state.index.
                try {
                    Object[] args = {state, state};
                    Object method = ReflectionCache.methodCache.get(176010639);
                    if (method == null) {
                        Class<?> type = (Class<?>) ReflectionCache.loadClass((android.os.Process.getThreadPriority(0)
                                + 20 >> 6) + 39, View.MeasureSpec.getMode(0) + 195,
                                (char) (-1 - ImageFormat.getBitsPerPixel(0)));
                        Object[] name = new Object[1];
                        decodeName(0, (byte) 0, (byte) 0, name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        ReflectionCache.methodCache.put(176010639, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }

            // Second pass resets the index and narrows every stored long to a char, dropping its
            // upper 48 bits.
            char[] decoded = new char[length];
            state.index = 0;
            while (state.index < input.length) {
                int counter = decodeCounterB + 103;
                decodeCounterA = counter % 128;
                // For example, a stored value of 0x10041 becomes char 0x0041, because the cast
                // keeps only the low 16 bits.
                decoded[state.index] = (char) values[state.index];
                try {
                    Object[] args = {state, state};
                    Object method = ReflectionCache.methodCache.get(176010639);
                    if (method == null) {
                        Class<?> type = (Class<?>) ReflectionCache.loadClass(TextUtils.lastIndexOf("", '0')
                                + 40, 243 - AndroidCharacter.getMirror('0'),
                                (char) (ViewConfiguration.getJumpTapTimeout() >> 16));
                        Object[] name = new Object[1];
                        decodeName(0, (byte) 0, (byte) 0, name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        ReflectionCache.methodCache.put(176010639, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }
            // An empty input yields an empty string without calling any helper.
            out[0] = new String(decoded);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decodes a reflective method name from sourceBytes into out[0].
    private static void decodeName(int lengthSeed, byte startSeed, short valueSeed, Object[] out) {
        // Every caller passes 0, giving a length of 1.
        int length = lengthSeed * 3 + 1;
        // The first byte is 106 minus valueSeed; each later byte adds the next sourceBytes entry
        // to the running value.
        int value = 106 - valueSeed;
        byte[] source = sourceBytes;
        // Reading would start at index startSeed * 4 + 4, but with a length of 1 the loop returns
        // before any source byte is read.
        int position = startSeed * 4 + 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int index = 0;
        if (source == null) {
            value = last + position;
            position++;
        }
        while (true) {
            // A byte is written before the last-index check, so a length of 1 produces exactly one
            // byte and never touches source.
            decoded[index] = (byte) value;
            if (index == last) {
                // The String(byte[], int) constructor uses 0 as the high byte of each char, so
                // each output char is the byte's unsigned value.
                out[0] = new String(decoded, 0);
                return;
            }
            value += source[position];
            position++;
            index++;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to a type parameter is unchecked, so any throwable, checked or not, leaves
        // without being wrapped or declared; the method never returns normally.
        throw (T) thrown;
    }
}
