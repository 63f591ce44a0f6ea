package cz.dorvezo.actionbutton;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.util.Conversions;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 *  Action button item. Most of its utilities are implemented in native code.
 *  <p>
 *  Its values are the children of its provisioning element ({@code <actionButton>} in the provisioning's
 *  {@code <actionButtons>}): {@code id}, {@code displayName}, {@code actionType} ({@code dtmf}, {@code webService}
 *  or {@code special}), {@code actionValue} (the digits, or {@code hangup}/{@code answer}/{@code reject}),
 *  {@code uri} (what a web-service button calls), the conditions {@code callState} (state names, comma-separated)
 *  and {@code networkType} ({@code wifi}, {@code cellular}, {@code any} or {@code none}), colours
 *  {@code textColor}/{@code backgroundColor} with per-style variants ({@code textColorDark}, …) and the icon's
 *  {@code downloadedPortrait}/{@code downloadedPortraitExt}. A web-service action's value is the item's id.
 */
public class ActionButtonItem extends MergeableXml {
    private static final Log LOG = new Log(ActionButtonItem.class);
    private static final int WEB_SERVICE_TIMEOUT_MS = 10000;

    public static final String ACTION_VALUE_HANGUP = "hangup";
    public static final String ACTION_VALUE_ANSWER = "answer";
    public static final String ACTION_VALUE_REJECT = "reject";

    /**
     * Leaves the attributes unset, unlike the public constructor.
     */
    protected ActionButtonItem(Void PARAM) {
        // Does not construct the native counterpart
    }

    public ActionButtonItem(@Nullable MergeableNodeAttributes mergeable) {
        construct(mergeable);
    }

    /**
     * The default callback drops the response.
     */
    WebServiceResponseCallback callback = (response) -> {};

    private void construct(@Nullable MergeableNodeAttributes ext) {
        // Without attributes the item takes its values as GUI ones.
        setAttributes(ext != null ? ext : MergeableNodeAttributes.gui());
    }

    /** Sets where the item's values come from. */
    void setAttributes(@NonNull MergeableNodeAttributes attributes) {
        mAttributes = attributes;
    }

    public String getUri() {
        return getString("uri");
    }

    @Override
    public String getId() {
        return super.getId();
    }

    public String getDownloadedPortrait() {
        return getString("downloadedPortrait");
    }

    public String getDownloadedPortraitExt() {
        return getString("downloadedPortraitExt");
    }

    public String getDisplayName() {
        return getString("displayName");
    }

    /** The text colour for the style, else the one for all styles, else null. */
    public String getTextColor(Style style) {
        return getStyled("textColor", style);
    }

    public String getBackgroundColor(Style style) {
        return getStyled("backgroundColor", style);
    }

    @Nullable
    private String getStyled(@NonNull String key, @NonNull Style style) {
        // Example: key "textColor" with Style.Dark reads "textColorDark" first, then "textColor".
        String value = getString(key + style.name());
        return value != null ? value : getString(key);
    }

    public Condition[] getConditions() {
        List<Condition> conditions = new ArrayList<>();
        addCondition(conditions, Condition.Type.CallState, getString("callState"));
        addCondition(conditions, Condition.Type.NetworkType, getString("networkType"));
        return conditions.toArray(new Condition[0]);
    }

    private static void addCondition(@NonNull List<Condition> conditions, @NonNull Condition.Type type, @Nullable String value) {
        if (value == null) {
            return;
        }
        Condition condition = new Condition();
        condition.type = type;
        // The value is trimmed. A missing element adds no condition, but an empty one still does.
        condition.value = value.trim();
        conditions.add(condition);
    }

    public Action getAction() {
        Action action = new Action();
        String type = getString("actionType");
        // Type names match ignoring case. A web-service action's value is the item's id, not
        // actionValue.
        if ("dtmf".equalsIgnoreCase(type)) {
            action.type = Action.Type.Dtmf;
            action.value = getString("actionValue");
        } else if ("webService".equalsIgnoreCase(type)) {
            action.type = Action.Type.WebService;
            action.value = getId();
        } else if ("special".equalsIgnoreCase(type)) {
            action.type = Action.Type.Special;
            action.value = getString("actionValue");
        } else {
            action.type = Action.Type.Invalid;
        }
        // Unknown types, and dtmf or special without an actionValue, all end as Invalid.
        if (action.value == null) {
            action.type = Action.Type.Invalid;
        }
        return action;
    }

    public boolean canShowActionItem(Call.State state) {
        // combine all condition with boolean AND
        boolean can = true;
        // Every condition must hold, and an item without conditions is always shown.
        for (Condition condition : getConditions()) {
            switch (condition.type) {
                case CallState: {
                    boolean check = false;
                    // A value of only commas splits to nothing and passes. An empty value gives
                    // one empty name and matches no state. State names are compared
                    // case-sensitively after trimming.
                    String[] values = condition.value.split(",");
                    if (values.length <= 0) {
                        check = true;
                    } else {
                        for (String stateName : values) {
                            if (state.name().equals(stateName.trim())) {
                                check = true;
                                break;
                            }
                        }
                    }
                    can &= check;
                    break;
                }
                case NetworkType: {
                    Network nw = Instance.Network.get();
                    // Matching ignores case. Any value other than wifi, cellular or any, including
                    // "none", requires that there is no network.
                    if (Network.Wifi.name().equalsIgnoreCase(condition.value)) {
                        can &= (nw == Network.Wifi);
                    } else if (Network.Cellular.name().equalsIgnoreCase(condition.value)) {
                        can &= (nw == Network.Cellular);
                    } else if ("any".equalsIgnoreCase(condition.value)) {
                        can &= (nw == Network.Wifi || nw == Network.Cellular);
                    } else {
                        can &= (nw == Network.None);
                    }
                    break;
                }
                case Invalid:
                    // Invalid conditions are ignored
                    break;
            }
        }
        return can;
    }

    @Override
    public ActionButtonItem clone() {
        return (ActionButtonItem) super.clone();
    }

    @Nullable
    public File getDrawableFile(){
        // Without a portrait id there is no file. The extension may be null.
        if(TextUtils.isEmpty(getDownloadedPortrait())){
            return null;
        }else{
            return GuiContext.instance().pathFromId(getDownloadedPortrait(), getDownloadedPortraitExt());
        }
    }

    public boolean startWebService() {
        return startWebService(callback);
    }

    /**
     * Calls the item's URL in the background and hands the answer's body to the callback on the main thread (null
     * when the call failed).
     *
     * @return whether the call was started: false when the item has no URL
     */
    public boolean startWebService(WebServiceResponseCallback aCallback) {
        String uri = getUri();
        if (TextUtils.isEmpty(uri)) {
            LOG.warning("Action button %s has no web service URL", getId());
            return false;
        }
        // The request runs on its own thread, and the answer is posted through
        // AndroidUtil.handler.
        new Thread(() -> {
            String response = fetch(uri);
            AndroidUtil.handler.post(() -> aCallback.onResponse(response));
        }, "ActionButtonWebService").start();
        return true;
    }

    @Nullable
    private static String fetch(@NonNull String uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Connecting and each read are capped separately at ten seconds.
            connection.setConnectTimeout(WEB_SERVICE_TIMEOUT_MS);
            connection.setReadTimeout(WEB_SERVICE_TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Example: 200 and 204 read the body, while 301 or 404 give null.
            if (code / 100 != 2) {
                LOG.warning("Web service %s answered %d", uri, code);
                return null;
            }
            return Conversions.toString(connection.getInputStream());
        } catch (IOException | RuntimeException e) {
            LOG.warning("Web service %s failed: %s", uri, e);
            return null;
        } finally {
            // Disconnects on every path, including failures.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
