package cz.dorvezo.softphone.jitsi;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.widget.WebView;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Serializes messages to Json string and sends these strings to web view for meet instance.
 */
public class TogetherMessageSender {

    /**
     * Sent in every message as "protocolVersion".
     */
    public static final String PROTOCOL_VERSION = "0.1";
    private static final Log LOG = new Log(TogetherMessageSender.class);

    private String mCid;
    private WebView mWebView;

    /**
     * 62 symbols and 8 positions give 62^8, about 2.2 * 10^14, possible message ids.
     */
    private static final String ID_ALLOWED_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int ID_LENGTH = 8;

    /**
     * These strings are the wire values of "type", spaces included; the page matches on them
     * exactly.
     */
    public interface MessageType {
        String HELLO = "HELLO";
        String CONFIG = "CONFIG";
        String TOKEN = "TOKEN";
        String JOINING_ROOM = "JOINING ROOM";
        String LEAVING_ROOM = "LEAVING ROOM";
        String LEAVE_ROOM = "LEAVE ROOM";
    }

    public static final String TYPE_DEFAULT = "default";

    public TogetherMessageSender(String cid, WebView webView) {
        this.mCid = cid;
        this.mWebView = webView;
    }

    /** Builders **/

    /**
     * Base message is a message with all required attributes.
     *
     * @return base message for all our messages
     */
    private Json.Dict buildBaseMessage() {
        // Every outgoing message starts from these keys; the type-specific builders only add to
        // them.
        Json.Dict dict = new Json.Dict();
        dict.put("target", "client");
        dict.put("replyTo", "null");
        dict.put("expectReply", false);
        dict.put("protocolVersion", PROTOCOL_VERSION);
        dict.put("host", "android");
        dict.put("id", generateMessageId());
        return dict;
    }

    /**
     * Base reply is the base message of every reply; it sets the 'replyTo' attribute to the id of
     * the request, or to a new id if the request has none.
     *
     * @param request incoming request this message replies to
     * @return base reply message which is meant to be a parent for every other reply
     */
    private Json.Dict buildBaseReply(Json.Dict request) {
        Json.Dict dict = buildBaseMessage();
        String mId = getRequestId(request);
        // A request without an id is still answered; "replyTo" then gets a fresh random id that
        // matches no request.
        if (mId == null) {
            LOG.error("Unable to find the id attribute from Incoming Message: %s", request.toString(false));
        }
        dict.put("replyTo", mId != null ? mId : generateMessageId());
        return dict;
    }

    /**
     * Builds a JSON message to the HELLO request with cloud id ready to be sent to JS
     * @param request  request to which this message replies to
     * @param mCloudId cloud id
     * @return hello reply message
     */
    private Json.Dict buildHelloResponse(Json.Dict request, String mCloudId) {
        // prepare hello reply
        Json.Dict message = buildBaseReply(request);
        message.put("type", MessageType.HELLO);
        message.put("cloudId", mCloudId);

        return message;
    }

    /**
     * Sends the reply to a HELLO request to the web page.
     *
     * @param request incoming 'hello' request
     */
    public void sendHelloResponse(Json.Dict request) {
        Json.Dict dict = buildHelloResponse(request, mCid);
        sendMessage(dict.toString(false), mWebView);
    }

    /**
     * Builds response to the web page TOKEN request
     * @param request incoming TOKEN request
     * @param mToken token to send
     * @return token reply message
     */
    private Json.Dict buildTokenRequestResponse(Json.Dict request, String mToken) {
        Json.Dict message = buildBaseReply(request);
        message.put("type", MessageType.TOKEN);
        message.put("token", mToken);
        return message;
    }

    /***
     * Builds response to the web page CONFIG request
     * @param request incoming CONFIG request
     * @return config reply message
     */
    private Json.Dict buildConfigResponse(Json.Dict request) {
        Json.Dict message = buildBaseReply(request);
        message.put("type", MessageType.CONFIG);
        message.put("preferredCameraType", TYPE_DEFAULT);
        message.put("preferredMicType", TYPE_DEFAULT);
        message.put("preferredOutputType", TYPE_DEFAULT);
        return message;
    }

    /**
     * Leaves room request
     * @return leave room request
     */
    private Json.Dict buildLeaveRoomRequest() {
        Json.Dict message = buildBaseMessage();
        message.put("type", MessageType.LEAVE_ROOM);
        return message;
    }

    /** Public senders **/

    /**
     * Sends the reply to a TOKEN request to the web page
     *
     * @param request incoming access token request
     * @param mToken  token to send
     */
    public void sendTokenRequestResponse(Json.Dict request, String mToken) {
        Json.Dict dict = buildTokenRequestResponse(request, mToken);
        sendMessage(dict.toString(false), mWebView);
    }

    /**
     * Sends the reply to a CONFIG request to the web page
     *
     * @param request incoming CONFIG request
     */
    public void sendConfigMessage(Json.Dict request, DevicePerformanceProfile mProfile) {
        Json.Dict configResponse = buildConfigResponse(request);
        // mProfile must not be null, because its profile string is read directly.
        configResponse.put("performanceProfile", mProfile.profile);
        sendMessage(configResponse.toString(false), mWebView);
    }

    public enum DevicePerformanceProfile {
        LOW("low"),
        MID("mid"),
        HIGH("high");

        @NonNull
        public final String profile;

        DevicePerformanceProfile(@NonNull final String profile) {
            this.profile = profile;
        }
    }

    /**
     * Sends leave room request
     */
    public void sendLeaveRoomRequest() {
        sendMessage(buildLeaveRoomRequest().toString(false), mWebView);
    }
    /** Helpers **/

    /**
     * Posts the JSON message to the page's message channel.
     *
     * @param mMessage json to send over the channel
     * @param mWebView reference to the actual web view
     */
    public static void sendMessage(String mMessage, WebView mWebView) {
        mWebView.evaluateJavascript(String.format("window.Dorvezo.messageChannel.port1.postMessage(JSON.parse(%s));;", JSONObject.quote(mMessage)), null);
    }

    /**
     * A new SecureRandom is created for every id; the result is 8 characters drawn from
     * ID_ALLOWED_CHARACTERS.
     */
    private String generateMessageId() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(ID_LENGTH);
        for (int i = 0; i < ID_LENGTH; i++)
            sb.append(ID_ALLOWED_CHARACTERS.charAt(random.nextInt(ID_ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Returns null when there is no "id" key. Callers substitute a generated id.
     */
    private String getRequestId(Json.Dict mDict) {
        if (mDict.containsKey("id")) return mDict.get("id").asString();
        LOG.error("Request without an id?");
        return null;
    }
}
