/*
 * Lists the cipher suites or named elliptic curves for one security protocol as two draggable
 * lists, enabled and disabled. The enabled list is built from the widget's stored comma-separated
 * value. On save, the disabled entries are joined into one string and written to the GuiContext
 * setting that matches the protocol and type, before the base class saves. The list adapter
 * reports reorders back to this widget, and it treats each reorder as a change of value.
 */
package cz.dorvezo.forms.widget;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.settings.ItemAdapter;
import cz.dorvezo.util.Types;

@Keep
public class SecurityOptionWidget extends Item {

    /**
     * Handed to the Item superclass in the constructor, so log lines from both carry this class.
     */
    private static final Log LOG = Widget.createLog(SecurityOptionWidget.class);

    public static class Attributes extends Item.Attributes {
        public static final String PROTOCOL = "protocol";
        public static final String TYPE = "type";
    }
    /**
     * Must be one of the Protocol constants for lists to be filled; a missing protocol attribute
     * makes the constructor throw.
     */
    protected String mProtocol;
    /**
     * Only read when the protocol is TLS, where it chooses curves over cipher suites.
     */
    protected String mType;

    public SecurityOptionWidget(@Nullable Json.Dict attributes) {
        super(LOG, attributes);
        if (attributes != null) {
            mProtocol = Types.getString(attributes.get(Attributes.PROTOCOL));
        }
        if (attributes != null) {
            mType = Types.getString(attributes.get(Attributes.TYPE), Type.CIPHER_SUITES);
        }

        // Checked after both reads, so a null attributes dict also ends here, since mProtocol was
        // never set.
        if (mProtocol == null) {
            throw new IllegalArgumentException("Protocol type required");
        }
    }

    @Override
    public void onOrderChanged(@NonNull final String name) {
        // Registered in getAdapter, so a drag reorder in the lists is reported as an edit of the
        // value named name.
        valueChanged(name);
    }

    @Override
    protected void loadItems() {
        mEnabledItems.clear();
        mDisabledItems.clear();

        // Stays empty for an unknown protocol, which leaves both lists empty.
        String[] allItems = new String[0];
        switch (mProtocol) {
            case Protocol.SDES:
                // The platform returns one comma-separated string, so "A,B" becomes the entries A
                // and B.
                allItems = (Instance.Security.SDES.getAllCipherSuites()).split(",");
                break;
            case Protocol.DTLS:
                allItems = (Instance.Security.DTLS.getAllCipherSuites()).split(",");
                break;
            case Protocol.TLS:
                // Any type other than ELLIPTIC_CURVES, including CIPHER_SUITES, falls through to
                // cipher suites.
                if (mType.equals(Type.ELLIPTIC_CURVES)) {
                    allItems = (Instance.Security.TLS.getAllNamedEllipticCurves()).split(",");
                } else {
                    allItems = (Instance.Security.TLS.getAllCipherSuites()).split(",");
                }
                break;
            default:
        }

        // A null value falls back to the empty default, so no item with a non-empty name counts as
        // enabled.
        final String[] enabledItems = Types.toString(getValue(), "").split(",");

        // Output order follows allItems, not the stored order: with all items "A,B,C" and value
        // "C,A", enabled gets A then C and disabled gets B.
        for (String item : allItems) {
            boolean found = false;
            for (String enabledItem : enabledItems) {
                if (item.equals(enabledItem)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                mEnabledItems.add(new ItemData(item, item, false));
            } else {
                mDisabledItems.add(new ItemData(item, item, false));
            }
        }
    }

    private void disablePrefKeysUpdate() {
        // Each value is followed by a comma, so disabled B and D give "B,D," with a trailing
        // comma.
        StringBuilder disabledSdesTagsBuilder = new StringBuilder();
        for (ItemData<String> item : mDisabledItems) {
            disabledSdesTagsBuilder.append(item.getValue()).append(",");
        }

        String disabledSdesTagsString = disabledSdesTagsBuilder.toString();
        // Uses the same protocol and type dispatch as loadItems, so each list goes back to the
        // setting it was read for.
        switch (mProtocol) {
            case Protocol.SDES:
                GuiContext.instance().sdesDisabledCipherSuites.set(disabledSdesTagsString);
                break;
            case Protocol.DTLS:
                GuiContext.instance().dtlsDisabledCipherSuites.set(disabledSdesTagsString);
                break;
            case Protocol.TLS:
                if (mType.equals(Type.ELLIPTIC_CURVES)) {
                    GuiContext.instance().tlsDisabledNamedEllipticCurves.set(disabledSdesTagsString);
                } else {
                    GuiContext.instance().tlsDisabledCipherSuites.set(disabledSdesTagsString);
                }
                break;
            default:
        }
    }

    @Override
    public void save(@NonNull Storage storage) {
        // The disabled entries reach GuiContext first, then the base class saves through storage.
        disablePrefKeysUpdate();
        super.save(storage);
    }

    @NonNull
    @Override
    protected DraggableAdapter getAdapter() {
        // Built with the drag listener and the two titles; a new adapter is made on every call.
        final ItemAdapter adapter = new ItemAdapter(AndroidUtil.getContext(), mDragStartListener, getTitleEnabled(), getTitleDisabled(), null);
        // Without this, reorders would not reach onOrderChanged.
        adapter.setOnItemOrderChanged(this);
        return adapter;
    }

    /**
     * The accepted protocol attribute values; any other value gives empty lists and writes no
     * setting on save.
     */
    public static class Protocol {
        public static final String SDES = "sdes";
        public static final String DTLS = "dtls";
        public static final String TLS = "tls";
    }

    /**
     * CIPHER_SUITES is the fallback used when the type attribute is absent.
     */
    public static class Type {
        public static final String CIPHER_SUITES = "cipher";
        public static final String ELLIPTIC_CURVES = "elliptic";
    }
}
