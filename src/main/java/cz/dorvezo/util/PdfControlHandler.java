/*
 * Connects a page counter and back/forward buttons to a PDF-capable WebView. The controls start
 * hidden, and each page-change callback updates the counter and shows the controls once the
 * document has more than one page. initializePdfViewControls must run before any page change,
 * because pageChanged uses the views it finds.
 */
package cz.dorvezo.util;

import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.widget.WebView;

public class PdfControlHandler {

  private ImageView mBackwardView;
  private ImageView mForwardView;
  private TextView mPageCountView;
  private View mControlsView;

  public void initializePdfViewControls(View rootView, WebView webView) {
    mPageCountView = rootView.findViewById(R.id.page_count);
    mBackwardView = rootView.findViewById(R.id.btn_back);
    mForwardView = rootView.findViewById(R.id.btn_forward);
    mControlsView = rootView.findViewById(R.id.controlsContainer);
    // Shown only from pageChanged when total exceeds 1, and never hidden again afterwards.
    mControlsView.setVisibility(View.GONE);

    mBackwardView.setOnClickListener(view -> webView.moveBack());
    mForwardView.setOnClickListener(view -> webView.moveNext());

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSavePassword(false);

    webView.setOnPdfPageChangeListener((current, total) -> pageChanged(current, total));
  }

  private void pageChanged(int current, int total) {
    // Posted to AndroidUtil.handler so the view updates run on that handler's thread rather than
    // the callback's.
    AndroidUtil.handler.post(() -> {
      mPageCountView.setText(AndroidUtil.getString(R.string.pdf_page_count, current, total));
      if (mControlsView.getVisibility() == View.GONE && total > 1) {
        mControlsView.setVisibility(View.VISIBLE);
      }
    });
  }

}
