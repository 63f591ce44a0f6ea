package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.widget.DndAutoView;

/**
 * The home screen: the DND/auto-answer status, the {@link Tab}s, each a fragment made when it is first selected, and
 * the menu's way into the settings. A {@link #ACTION_SHOW_TAB} intent selects the tab its {@link #EXTRA_TAB_ID} names,
 * {@link #ACTION_MISSED_CALL} the history, {@link #ACTION_MESSAGE} the chats; a {@code tel:} CALL dials the number.
 */
public class HomeActivity extends SoftphoneActivity {
    public static final String ACTION_SHOW_TAB = "cz.dorvezo.softphone.SHOW_TAB";
    public static final String EXTRA_TAB_ID = "cz.dorvezo.softphone.TAB_ID";
    /** The missed-call notification's action: home opens on the history. */
    public static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";
    /** The message notification's action: home opens on the chats. */
    public static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";

    private static final String STATE_TAB = "tab";

    private DndAutoView mDndAuto;
    private TabLayout mTabs;
    @Nullable private Tab mTab;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        setSupportActionBar(findViewById(R.id.home_toolbar));

        mDndAuto = findViewById(R.id.home_dnd_auto);
        mTabs = findViewById(R.id.home_tabs);
        for (Tab tab : Tab.values()) {
            mTabs.addTab(mTabs.newTab().setText(tab.title).setTag(tab), false);
        }
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab((Tab) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Tab tab = savedInstanceState == null ? null : Tab.getTabByTag(savedInstanceState.getString(STATE_TAB));
        if (tab == null) tab = getRequestedTab(getIntent());
        selectTab(tab != null ? tab : Tab.KEYPAD);
        if (savedInstanceState == null) placeRequestedCall(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDndAuto.checkForDndAndAuto();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Tab tab = getRequestedTab(intent);
        if (tab != null) selectTab(tab);
        placeRequestedCall(intent);
    }

    /** A {@code tel:} CALL (the app picked in the call-app chooser) is dialled the way caught calls are redialled. */
    private static void placeRequestedCall(@NonNull Intent intent) {
        if (Intent.ACTION_CALL.equals(intent.getAction()) && intent.getData() != null) {
            OutgoingCallReceiver.makeCall(DialAction.AUTO_CALL, intent.getData().getSchemeSpecificPart());
        }
    }

    @Nullable
    private static Tab getRequestedTab(@NonNull Intent intent) {
        if (ACTION_MISSED_CALL.equals(intent.getAction())) return Tab.HISTORY;
        if (ACTION_MESSAGE.equals(intent.getAction())) return Tab.CHATS;
        return ACTION_SHOW_TAB.equals(intent.getAction()) ? Tab.getTabByTag(intent.getStringExtra(EXTRA_TAB_ID)) : null;
    }

    /** The selected tab, or null before one is shown. */
    @Nullable
    public Tab getTab() {
        return mTab;
    }

    public void selectTab(@NonNull Tab tab) {
        TabLayout.Tab item = mTabs.getTabAt(tab.ordinal());
        if (item != null) item.select();
    }

    private void showTab(@NonNull Tab tab) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            if (Tab.getTabByTag(fragment.getTag()) != null && !tab.tag.equals(fragment.getTag())) {
                if (fragment instanceof HomeFragment) ((HomeFragment) fragment).setSelected(false);
                transaction.hide(fragment);
            }
        }
        Fragment fragment = manager.findFragmentByTag(tab.tag);
        if (fragment == null) {
            fragment = manager.getFragmentFactory().instantiate(getClassLoader(), tab.fragment.getName());
            transaction.add(R.id.home_container, fragment, tab.tag);
        } else {
            transaction.show(fragment);
        }
        if (fragment instanceof HomeFragment) ((HomeFragment) fragment).setSelected(true);
        transaction.commitNow();
        mTab = tab;
        // The user sees the missed calls: the missed-call count (and its notification) goes.
        if (tab == Tab.HISTORY) SoftphoneGuiContext.instance().missedCount.reset();
        if (fragment instanceof HomeFragment) getWindow().setSoftInputMode(((HomeFragment) fragment).getSoftInputMode());
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = mTab == null ? null : getSupportFragmentManager().findFragmentByTag(mTab.tag);
        if (fragment instanceof HomeFragment && ((HomeFragment) fragment).onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTab != null) outState.putString(STATE_TAB, mTab.tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_home_settings) {
            startActivity(new Intent(this, PreferencesActivity.class).putExtra("FORM_NAME", "settings"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
