/*
 * Downloads and parses an XML document from a stored URL string. downloadXml builds the URL
 * through getProviderUrl, open follows 301, 302 and 303 responses by hand, and the 200 body is
 * handed to Xml.parse. A malformed URL, a non-OK status, or an I/O or parse error is logged and
 * yields null instead of an exception.
 */
package cz.dorvezo.util;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * For downloading URL that points to a provider XML or resource
 */
public class ProviderContentDownloader {
  private static final Log LOG = new Log(ProviderContentDownloader.class);

  @NonNull
  private String mUrl;

  @NonNull
  private final String mUserAgent;


  public ProviderContentDownloader(@NonNull String url,
                                   @NonNull String userAgent) {
    mUrl = url;
    mUserAgent = userAgent;
  }


  private InputStream open(URL url) {
    if (url == null)
      return null;
    try {
      // Each redirect opens a fresh connection to the Location URL, and the loop ends on 200 or
      // any other status.
      while (true) {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // HttpURLConnection follows redirects itself only within the same protocol, so redirects
        // it hands back, such as http to https, reach the switch below.
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", mUserAgent);
        // 10 s read timeout and 15 s connect timeout, in milliseconds.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.connect();
        int status = conn.getResponseCode();
        switch (status) {
          case HttpURLConnection.HTTP_OK:
            // The caller owns this stream; downloadXml closes it through try-with-resources.
            return conn.getInputStream();
          case HttpURLConnection.HTTP_MOVED_TEMP:
          case HttpURLConnection.HTTP_MOVED_PERM:
          case HttpURLConnection.HTTP_SEE_OTHER:
            // get redirect url from "location" header field
            url = new URL(conn.getHeaderField("Location"));
            continue;
          default:
            LOG.warning("HTTP %d while downloading URL <%s>", status, url);
            return null;
        }
      }
    } catch (Exception e) {
      LOG.warning("Failed to download URL <%s>: %s", url, e);
      return null;
    }
  }


  public URL getProviderUrl() {
    try {
      // A new URL is built on each call, so a malformed string is logged again every time.
      return new URL(mUrl);
    } catch (MalformedURLException e) {
      LOG.warning("Malformed URL: %s", mUrl);
      return null;
    }
  }


  /**
   * Return null if the download failed.
   */
  public Xml downloadXml() {
    // A null resource is allowed in try-with-resources and is simply not closed, so the null check
    // inside covers a failed open.
    try (InputStream stream = open(getProviderUrl())) {
      if (stream == null)
        return null;
      return Xml.parse(stream);
    } catch (Exception e) {
      LOG.warning("Failed to download XML <%s>: %s", mUrl, e);
      return null;
    }
  }


  @NonNull
  public String getUrl() {
    return mUrl;
  }
}
