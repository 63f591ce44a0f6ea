/*
 * Wizard step that shows the licence text in a WebView and records the user's agreement. It is
 * shown while GuiContext's eulaAgreed flag is false. onAgree sets that flag, calls
 * Instance.Registration.updateAll() and returns true so the wizard moves on, and later
 * shouldBeShown checks then skip the step.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.Util;

public class EulaFragmentBase extends WizardFragment
{
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view built by the parent's onCreateView is discarded and replaced by the licence
        // layout, so the title, text and image arguments are not used here.
        return getEulaView();
    }

    @Override
    public boolean shouldBeShown()
    {
        return !GuiContext.instance().eulaAgreed.get();
    }

    @Override
    public boolean onAgree()
    {
        GuiContext.instance().eulaAgreed.set(true);
        Instance.Registration.updateAll();
        return true;
    }

    @SuppressWarnings("deprecation")
    protected View getEulaView()
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View eulaView = inflater.inflate(cz.dorvezo.gui.R.layout.eula_layout, null);
        WebView web = (WebView) eulaView.findViewById(R.id.eula_web_web);
        ProgressBar progressBar = (ProgressBar) eulaView.findViewById(R.id.progress_bar);
        // onPageFinished is the only place that hides the progress bar, so it stays visible for as
        // long as the page has not finished loading.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // hide the progress after 100ms
                AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
            }
        });
        // Every %appname% placeholder in the theme's licence HTML is replaced with the app name
        // before loading, e.g. "Welcome to %appname%" becomes "Welcome to " followed by the app
        // name.
        web.loadData(Util.getEulaFromTheme().replace("%appname%", AndroidUtil.getString(R.string.app_name)), "text/html", "UTF-8");
        return eulaView;
    }

    @Override
    public String getNextButtonText() { return AndroidUtil.getString(R.string.agree);}

    @NonNull
    @Override
    public String getHiveID() { return "eula";}
}
