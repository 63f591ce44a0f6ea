package cz.dorvezo.actionbutton;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.libsoftphone.network.Network;

import java.io.File;

/**
 *  Action button item. Most of its utilities are implemented in native code.
 */
public class ActionButtonItem extends MergeableXml {
    public static final String ACTION_VALUE_HANGUP = "hangup";
    public static final String ACTION_VALUE_ANSWER = "answer";
    public static final String ACTION_VALUE_REJECT = "reject";

    protected ActionButtonItem(Void PARAM) {
        // Does not construct the native counterpart
    }

    public ActionButtonItem(@Nullable MergeableNodeAttributes mergeable) {
        construct(mergeable);
    }

    WebServiceResponseCallback callback = (response) -> {};

    private native void construct(@Nullable MergeableNodeAttributes ext);

    public native String getUri();
    @Override
    public native String getId();
    public native String getDownloadedPortrait();
    public native String getDownloadedPortraitExt();
    public native String getDisplayName();
    public native String getTextColor(Style style);
    public native String getBackgroundColor(Style style);
    public native Condition[] getConditions();
    public native Action getAction();

    public boolean canShowActionItem(Call.State state) {
        // combine all condition with boolean AND
        boolean can = true;
        for (Condition condition : getConditions()) {
            switch (condition.type) {
                case CallState: {
                    boolean check = false;
                    String[] values = condition.value.split(",");
                    if (values.length <= 0) {
                        check = true;
                    } else {
                        for (String stateName : values) {
                            if (state.name().equals(stateName)) {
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
    public native ActionButtonItem clone();

    @Nullable
    public File getDrawableFile(){
        if(TextUtils.isEmpty(getDownloadedPortrait())){
            return null;
        }else{
            return GuiContext.instance().pathFromId(getDownloadedPortrait(), getDownloadedPortraitExt());
        }
    }

    public boolean startWebService() {
        return startWebService(callback);
    }

    public native boolean startWebService(WebServiceResponseCallback aCallback);
}
