package cz.dorvezo.softphone.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers of the softphone's GUI: dialling, dial action views, registration state texts, event streams for
 * recipients, and a few checks of the app's and the device's state.
 */
public final class Utils {
    private static final Log LOG = new Log(Utils.class);

    private Utils() {
    }

    /**
     * Dials the number with the dial action that the set gives for the account's type, through the app's call handler.
     *
     * @param tag       what asked for the call, for the log
     * @param accountId the account to call from; null for the default one
     */
    public static void performCallAction(@NonNull String number, @NonNull DialActionSet dialActionSet, @NonNull String tag,
                                         @Nullable String accountId) {
        // A null account means the default account.
        String account = accountId != null ? accountId : Instance.Registration.getDefaultAccountId();
        AccountXml accountXml = Instance.Registration.getAccount(account);
        // An unknown account gives type 0 to the set.
        DialAction action = dialActionSet.dialActionForAccountType(accountXml == null ? 0 : accountXml.getTypeId());
        LOG.info("%s: %s %s", tag, action, number);
        GuiContext.instance().getCallHandler().call(new CallEvent(number), account, action);
    }

    /** The dial actions that the setting lists, comma separated, skipping unknown ones. */
    @NonNull
    public static ArrayList<DialAction> loadDialActions(@NonNull Preferences.Key<String> key) {
        ArrayList<DialAction> actions = new ArrayList<>();
        String value = key.get();
        if (TextUtils.isEmpty(value)) return actions;
        // Ids are trimmed and repeats dropped, keeping the first order: "a, b,a" gives a, b.
        for (String id : value.split(",")) {
            DialAction action = DialAction.from(id.trim());
            if (action != null && !actions.contains(action)) actions.add(action);
        }
        return actions;
    }

    /**
     * Shows one button per dial action in the view, each in the colour and dialling the number with its action.
     */
    public static void addActionViews(@NonNull LinearLayout actionsView, @NonNull String number, boolean isSmartNumber,
                                      @NonNull List<DialAction> actions, @NonNull LayoutInflater inflater,
                                      @LayoutRes int layout, int color, @NonNull String tag) {
        // Existing children are reused and only missing ones inflated; extra ones are hidden, not
        // removed. The layout's root must be an ImageView.
        while (actionsView.getChildCount() < actions.size()) {
            inflater.inflate(layout, actionsView);
        }
        for (int i = 0; i < actionsView.getChildCount(); i++) {
            ImageView view = (ImageView) actionsView.getChildAt(i);
            if (i >= actions.size()) {
                view.setVisibility(View.GONE);
                continue;
            }
            DialAction action = actions.get(i);
            // Mutated so the tint doesn't change the same drawable shared by other views.
            Drawable drawable = AndroidUtil.getDrawable(getDialActionIcon(action)).mutate();
            DrawableUtil.setDrawableColor(drawable, color);
            view.setImageDrawable(drawable);
            view.setContentDescription(action.getLabel());
            view.setVisibility(View.VISIBLE);
            // Each button dials from the default account with a set of just its own action; smart
            // numbers mark the tag with "_smart".
            view.setOnClickListener(v -> performCallAction(number, DialActionSet.dialActionSetForDialAction(action),
                    isSmartNumber ? tag + "_smart" : tag, null));
        }
        actionsView.setVisibility(actions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @DrawableRes
    private static int getDialActionIcon(@NonNull DialAction action) {
        if (action == DialAction.VIDEO_CALL) return R.drawable.ic_videocam_black_24dp;
        if (action == DialAction.TEXT) return R.drawable.ic_notification_message;
        if (action == DialAction.GSM_CALL) return R.drawable.ic_phone_material_white;
        // Any other action gets the call icon.
        return R.drawable.ic_call_black_24dp;
    }

    /** The flag of the country of a smart number, by its olympic code, if the app has it (drawable flag_xxx). */
    @Nullable
    public static Drawable getSmartContactDrawable(@Nullable String countryOlympicCode) {
        if (TextUtils.isEmpty(countryOlympicCode)) return null;
        Resources res = AndroidUtil.getResources();
        // Looked up by name in the root locale, "ABC" giving flag_abc; 0 means the app has no such
        // flag.
        int id = res.getIdentifier("flag_" + countryOlympicCode.toLowerCase(Locale.ROOT), "drawable", AndroidUtil.getApplicationId());
        return id == 0 ? null : AndroidUtil.getDrawable(id);
    }

    /** An id for a notification of the key (a stream key), the same for the same key. */
    public static int getUniqueIdFromString(@NonNull String key) {
        // Equal keys always give the same id; different keys can collide.
        return key.hashCode();
    }

    /** Whether texts about calls and messages name the account: when more than one account is enabled. */
    public static boolean showAccountTitle() {
        // One account or none gives false.
        return Instance.Registration.getEnabledAccountIndexes().length > 1;
    }

    /** The page that the browser tab shows when it wasn't given one: the provisioned one, its parameters replaced. */
    @NonNull
    public static String getTabUrl() {
        SoftphoneGuiContext context = SoftphoneGuiContext.instance();
        AccountXml account = Instance.Registration.getDefaultAccount();
        return context.replaceUrlParameters(context.browserUrl.get(), account == null ? null : account.getXml(), null);
    }

    /**
     * Fills the list with the conversations to send to: the one-to-one conversation with each number (created as
     * needed) and the conversations of the stream keys.
     */
    public static void setupEventStreams(@NonNull ArrayList<EventStream> eventStreams, @Nullable ArrayList<String> numbers,
                                         @Nullable ArrayList<String> streamKeys, @Nullable String accountId) {
        if (numbers != null) {
            for (String number : numbers) {
                StreamParty party = new StreamParty(number);
                party.match(accountId);
                EventStream stream = EventStream.getSingle(party, true);
                // Conversations already in the list are not added again; the numbers' ones come
                // before the stream keys'.
                if (stream != null && !eventStreams.contains(stream)) eventStreams.add(stream);
            }
        }
        if (streamKeys != null) {
            for (String key : streamKeys) {
                EventStream stream = EventStream.load(key);
                if (stream != null && !eventStreams.contains(stream)) eventStreams.add(stream);
            }
        }
    }

    /**
     * The phone number without the characters that only format it (spaces, dashes, dots, brackets). An address that
     * isn't a phone number (it has letters or '@') gives {@code otherwise}.
     */
    @Nullable
    public static String stripNumber(@Nullable String number, @Nullable String otherwise) {
        if (number == null) return null;
        // Allowed: digits, + * # , ; whitespace and - ( ) . /. "+420 (123) 456-789" gives
        // "+420123456789"; "a@b" gives otherwise; "" gives "".
        if (!number.matches("[+0-9*#,;\\s\\-().\\/]*")) return otherwise;
        return number.replaceAll("[\\s\\-().\\/]", "");
    }

    /** The text with each occurrence of the search string, in any case, in bold. */
    @NonNull
    public static CharSequence highlightSearchString(@Nullable String search, @Nullable String text) {
        SpannableString result = new SpannableString(text == null ? "" : text);
        if (TextUtils.isEmpty(search) || text == null) return result;
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerSearch = search.toLowerCase(Locale.getDefault());
        // Searching resumes after each match's end, so matches don't overlap: "aa" in "aaa" is
        // bold once, at 0.
        for (int i = lowerText.indexOf(lowerSearch); i >= 0; i = lowerText.indexOf(lowerSearch, i + lowerSearch.length())) {
            result.setSpan(new StyleSpan(Typeface.BOLD), i, i + lowerSearch.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /** The MD5 of the avatar file, in hex; null if it can't be read. */
    @Nullable
    public static String getAvatarChecksum(@NonNull String path) {
        try (InputStream in = new FileInputStream(new File(path))) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads until read gives -1 (or 0).
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) digest.update(buffer, 0, n);
            return toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            LOG.warning("Failed to checksum %s: %s", path, e);
            return null;
        }
    }

    /** The bytes in lower-case hex, two digits each. */
    @NonNull
    public static String toHex(@NonNull byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // For a byte, %02x prints it unsigned: -1 gives "ff", 10 gives "0a".
        for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /** The registration state in words, for the status notification. */
    @NonNull
    public static String getRegistrationStateLabel(@NonNull AccountXml account, @NonNull RegistrationState state) {
        switch (state) {
            case Registered:
                return AndroidUtil.getString(R.string.registration_state_registered);
            case Discovering:
            case Registering:
                // Discovering and Registering share one text.
                return AndroidUtil.getString(R.string.registration_state_registering);
            case Unregistering:
                return AndroidUtil.getString(R.string.registration_state_unregistering);
            case Error:
                return AndroidUtil.getString(R.string.registration_state_error);
            case NotRegistered:
                return AndroidUtil.getString(R.string.registration_state_not_registered);
            default:
                // Any other state reads as the app being ready.
                return AndroidUtil.getString(R.string.app_ready);
        }
    }

    /** The small icon of the status notification for the registration state. */
    @DrawableRes
    public static int getRegistrationStateIcon(@NonNull RegistrationState state) {
        switch (state) {
            case Registered:
                return R.drawable.account_status_registered;
            case Discovering:
            case Registering:
            case Unregistering:
                return R.drawable.account_status_registering;
            case Error:
            // Error and NotRegistered share the error icon.
            case NotRegistered:
                return R.drawable.account_status_error;
            default:
                return R.drawable.account_status_none;
        }
    }

    /** Whether none of the app's activities is in front. */
    public static boolean isAppInBackground() {
        return LifecycleTracker.getInstance().getResumedActivity() == null;
    }

    /** Whether a screen reader (TalkBack) explores the screen by touch. */
    public static boolean isTalkBackEnabled() {
        return Util.isTalkBackEnabled();
    }

    /** The height of the system's status bar, 0 if the system doesn't say. */
    public static int getStatusBarHeight(@NonNull Resources resources) {
        // The system's own dimension, looked up by name; 0 when there is no such resource.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
