package cz.dorvezo.cloudsoftphone.wizard;

import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.common.R;
import cz.dorvezo.util.PdfControlHandler;
import cz.dorvezo.widget.WebView;
import cz.dorvezo.wizard.fragment.EulaFragmentBase;

/**
 * Eula fragment for Wizard
 *
 * Displays eula bound to WebView. Implement {@link Callback#getUrlToload} method to provide eula url to load.
 */
public class CloudEulaFragment extends EulaFragmentBase
{
	public interface Callback
	{
		public String getUrlToload();
	}

	/**
	 * Must be set before getEulaView runs, because the URL is read from it while the view is
	 * built.
	 */
	public Callback mCallback;

	@Override
	protected View getEulaView()
	{
		View parent = getActivity().getLayoutInflater().inflate(R.layout.eula_web, null);

		WebView eulaWeb = parent.findViewById(R.id.eula_web_web);
		PdfControlHandler pdfControlHandler = new PdfControlHandler();
		pdfControlHandler.initializePdfViewControls(parent, eulaWeb);
		ProgressBar progressBar = parent.findViewById(R.id.progress_bar);

		eulaWeb.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(android.webkit.WebView view, String url)
			{
				// The progress bar is hidden 100 ms after each finished page, through the shared
				// handler.
				super.onPageFinished(view, url);
				// hide the progress bar shortly after the page has loaded
				AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
			}
		});
		// Loading starts only after the client is installed, so the first onPageFinished is not
		// missed.
		eulaWeb.loadUrl(mCallback.getUrlToload());

		return parent;
	}
}
