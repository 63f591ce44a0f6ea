/*
 * Hosts a BrowserView as a home tab and loads either a URL set through setUrl or the default tab
 * URL from Utils. Each load stores that URL in private shared preferences, and onResume compares
 * the current target with the stored one so it reloads only when the target has changed. The
 * fragment acts as the view's listener: it reloads on request, starts activities for it and passes
 * their results back. Back presses go to the view first, and an options menu adds a home item that
 * reloads the base URL.
 */
package cz.dorvezo.softphone.broswer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.broswer.BrowserClient;
import cz.dorvezo.broswer.BrowserView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;

public class BrowserFragment extends HomeFragment implements BrowserView.Listener {

    private static final Log LOG = new Log(BrowserFragment.class);

    /**
     * Preference key and file name that hold the last base URL loaded by any instance.
     */
    protected static final String LAST_BASE_URL = "LAST_BASE_URL";
    protected static final String PREFERENCES_NAME = "BrowserActivity";

    private BrowserView mBrowserView;
    private String mUrl;

    /**
     * Passed to the view only in onCreateView, so it must be assigned before the view is created
     * to take effect.
     */
    public BrowserClient.UrlLoadingCallback mUrlLoadingCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the home item appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout root must be a BrowserView; the fragment is registered as both its lifecycle
        // owner and its listener.
        mBrowserView = (BrowserView) inflater.inflate(R.layout.fragment_browser, container, false);
        mBrowserView.setLifecycleOwner(this);
        mBrowserView.setListener(this);
        mBrowserView.setUrlLoadingCallback(mUrlLoadingCallback);
        loadBaseURL();
        return mBrowserView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the view can handle activities it started through onStartActivity.
        mBrowserView.onActivityResult(requestCode, resultCode, data);
    }

    protected static String getLastBaseUrl() {
        // Returns null when no URL has been stored yet.
        return AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(LAST_BASE_URL, null);
    }

    protected static void setLastBaseUrl(String url) {
        AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(LAST_BASE_URL, url).apply();
    }

    private String getTabUrl() {
        // mUrl wins unless it is null or empty, in which case the default tab URL is used.
        return TextUtils.isEmpty(mUrl) ? Utils.getTabUrl() : mUrl;
    }

    protected void loadBaseURL() {
        String url = getTabUrl();
        // The URL is stored even when the view does not exist yet, so a later onResume comparison
        // sees it as already loaded.
        setLastBaseUrl(url);
        if (mBrowserView != null) {
            mBrowserView.loadUrl(url);
        }
    }

    @Override
    public boolean onBackPressed() {
        // If the view consumes the back press, the fragment stops there; otherwise HomeFragment
        // decides.
        if (mBrowserView.handleBackPressed()) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_browser_home) {
            onMenuHome();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String url = getTabUrl();
        // Example: setUrl("a") while a stored "b" remains; on resume the values differ, so the
        // page reloads. When both are equal, nothing reloads and the current page stays.
        if (!TextUtils.equals(url, getLastBaseUrl())) {
            loadBaseURL();
        }
    }

    @Override
    public void onLoadBaseURL() {
        loadBaseURL();
    }

    @Override
    public void onStartActivity(Intent intent, int requestCode) {
        // Started from the fragment so the result returns to onActivityResult above.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isContainerAvailable() {
        // Returns false only when the fragment is both added and selected.
        return !(isAdded() && isSelected());
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * Does not load anything itself; the new URL takes effect on the next loadBaseURL, for example
     * when onResume finds it differs from the stored one.
     */
    public void setUrl(String url) {
        mUrl = url;
    }
}
