/*
 * Fetches a theme zip on a worker thread, saves it to the downloaded-theme file, replaces the
 * theme folder with its unpacked contents and reloads the Theme, posting progress and the result
 * through AndroidUtil.handler. For HTTPS it installs a trust manager that asks the platform's
 * default first and also accepts a server certificate whose SHA-256 fingerprint was added for that
 * host. When a certificate is refused, the worker stops, the URL, host and flags are stored as the
 * waiting download, and the certificate listener gets the host and fingerprint. An exception added
 * for that host restarts the waiting download, and cancel() ends it with a failed result. The
 * exception map is guarded by its own lock, and the cancel flag is volatile so the worker sees it.
 */
package cz.dorvezo.cloudsoftphone;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.UnzipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Downloads the theme zip that provisioning names, unpacks it into the theme folder and reloads the {@link Theme}.
 * A server certificate that fails verification is reported to the certificate listener with its SHA-256
 * fingerprint; the download waits until the listener adds an exception for it (the download goes on) or cancels.
 * Every callback comes on the main thread.
 */
public class ThemeDownloader extends Pointer implements Certificate.CertificateExceptionListener
{
	private static final Log LOG = new Log(ThemeDownloader.class);

	/**
	 * Gets the end result: false on a non-200 status, an I/O or TLS error, or a cancel, including
	 * a cancel while a certificate decision is pending.
	 */
	public interface CompletionCallback
	{
		void onDownloadComplete(boolean success);
	}

	/**
	 * Gets whole percentages, each posted once as it changes. It stays 0 when the server sends no
	 * length, then gets 100 at the end.
	 */
	public interface ProgressCallback
	{
		void onDownloadProgress(@IntRange(from = 0, to = 100) int progress);
	}

	protected CompletionCallback mCompletionCallback;
	protected ProgressCallback mProgressCallback;
	/**
	 * Asked, with this downloader as the exception listener, whenever a certificate is refused.
	 * With none set, the download stays waiting until cancel() is called or an exception is added
	 * for the host.
	 */
	protected Certificate.VerificationFailedListener mCertificateListener;

	/** Trusted certificate fingerprints by host. */
	private Map<String, Set<String>> mExceptions;
	/** The download that waits for a decision about its host's certificate, or null. */
	@Nullable private String mWaitingUrl;
	/**
	 * Host and flags of the waiting download, used when an exception for that host resumes it.
	 */
	@Nullable private String mWaitingHost;
	private int mWaitingFlags;
	/**
	 * Volatile because cancel() sets it on the caller's thread while the worker polls it during
	 * save() and again before unpacking and reporting.
	 */
	private volatile boolean mCancelled;

	public ThemeDownloader()
	{
		// The map must exist before any download, since the worker's trust manager and
		// addCertificateException both use it.
		construct();
	}

	/**
	 * Downloads and applies the theme that provisioning names ({@code themeUrl}), asking on the activity whether to
	 * trust a certificate that fails verification; without a theme URL it is done at once.
	 */
	@MainThread
	public static void downloadProvisionedTheme(@NonNull Activity activity, @NonNull CompletionCallback done)
	{
		// An empty or null theme URL means there is no theme, which counts as a successful
		// download.
		String url = CloudphoneContext.instance().themeUrl.get();
		if (TextUtils.isEmpty(url))
		{
			done.onDownloadComplete(true);
			return;
		}

		ThemeDownloader downloader = new ThemeDownloader();
		downloader.setCompletionCallback(done);
		// The dialog cannot be dismissed without a choice. Trusting adds the fingerprint, which
		// restarts the waiting download, and aborting cancels it so the callback gets false.
		downloader.setCertificateListener((listener, host, fingerprint) -> new AlertDialog.Builder(activity)
				.setTitle(R.string.certificate_invalid_title)
				.setMessage(AndroidUtil.getString(R.string.certificate_invalid, host))
				.setPositiveButton(R.string.certificate_invalid_trust, (dialog, which) -> listener.addCertificateException(host, fingerprint))
				.setNegativeButton(R.string.certificate_invalid_abort, (dialog, which) -> downloader.cancel())
				.setCancelable(false)
				.show());
		// The context fills the placeholders in the URL before the download starts.
		downloader.downloadTheme(CloudphoneContext.instance().replaceUrlParams(url), 0);
	}

	private void construct()
	{
		mExceptions = new HashMap<>();
	}

	/**
	 * Downloads and applies the theme zip at the URL.
	 *
	 * @param flags kept for the download's callers; no flag changes the download here
	 */
	public void downloadTheme(@NonNull String from, int flags)
	{
		// Clears the cancel flag and any waiting URL so a new or resumed download starts fresh.
		// Each call starts its own thread, so calls do not queue.
		mCancelled = false;
		mWaitingUrl = null;
		new Thread(() -> download(from, flags), "ThemeDownloader").start();
	}

	public void cancel()
	{
		// A running download stops at its next check of the flag. The posted part ends a download
		// that is waiting for a certificate decision, because no worker thread is left to report
		// it.
		mCancelled = true;
		AndroidUtil.handler.post(() -> {
			if (mWaitingUrl != null)
			{
				mWaitingUrl = null;
				onDownloadComplete(false);
			}
		});
	}

	private void download(@NonNull String from, int flags)
	{
		// Every download writes to this same file, and download() does not delete it.
		File zip = CloudphoneContext.getDownloadedThemeZip();
		HttpURLConnection connection = null;
		ExceptionTrustManager trustManager = null;
		boolean success = false;
		try
		{
			URL url = new URL(from);
			connection = (HttpURLConnection) url.openConnection();
			// Allows 15 s to connect and 15 s between reads. A timeout arrives as an IOException
			// and gives a failed result.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection instanceof HttpsURLConnection)
			{
				// A new trust manager for each attempt, so a fingerprint refused earlier never
				// shows up as this attempt's failure.
				trustManager = new ExceptionTrustManager(url.getHost());
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] {trustManager}, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			}
			// The handshake runs when the response is first requested, so a refused certificate
			// arrives here as an SSLException.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				LOG.warning("HTTP %d while downloading theme <%s>", status, from);
			}
			else if (save(connection, zip) && !mCancelled)
			{
				// Only a fully saved, uncancelled zip replaces the theme. The old folder is
				// deleted first so no file of the previous theme survives the unpack.
				File themePath = CloudphoneApplication.instance().getThemePath();
				delete(themePath);
				themePath.mkdirs();
				UnzipUtil.unzip(zip, themePath);
				success = true;
			}
		}
		catch (SSLException e)
		{
			// Only a refusal recorded by the trust manager leads to asking. Any other TLS error,
			// or any error after cancel(), falls through to a failed result.
			if (trustManager != null && trustManager.mFailedFingerprint != null && !mCancelled)
			{
				final String host = trustManager.mHost;
				final String fingerprint = trustManager.mFailedFingerprint;
				LOG.warning("Certificate of %s not trusted: %s", host, fingerprint);
				// The waiting state is set on the handler, where cancel() and
				// addCertificateException() read it. The return skips the completion callback, so
				// the download is left pending rather than failed.
				AndroidUtil.handler.post(() -> {
					mWaitingUrl = from;
					mWaitingHost = host;
					mWaitingFlags = flags;
					onCertificateVerificationFailed(host, fingerprint);
				});
				return;
			}
			LOG.warning("Failed to download theme <%s>: %s", from, e);
		}
		catch (IOException | GeneralSecurityException e)
		{
			LOG.warning("Failed to download theme <%s>: %s", from, e);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		// The flag is checked again so a cancel() that arrived during unpacking still reports
		// false.
		final boolean result = success && !mCancelled;
		AndroidUtil.handler.post(() -> {
			if (result)
			{
				// The theme is reloaded before the callback, so the listener already sees the new
				// theme.
				Theme.instance().reload();
			}
			onDownloadComplete(result);
		});
	}

	/** Writes the response to the file, reporting the progress when the length is known. */
	private boolean save(@NonNull HttpURLConnection connection, @NonNull File file) throws IOException
	{
		// The length is -1 when the server sends none. Example: with a length of 20000 and full
		// 8192-byte reads, progress goes 40, 81, 100, and no extra 100 follows.
		long length = connection.getContentLengthLong();
		long done = 0;
		int reported = -1;
		file.getParentFile().mkdirs();
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				if (mCancelled)
				{
					// The caller then skips unpacking and reports failure.
					return false;
				}
				out.write(buffer, 0, count);
				done += count;
				int progress = length > 0 ? (int) (done * 100 / length) : 0;
				if (progress != reported)
				{
					reported = progress;
					AndroidUtil.handler.post(() -> onDownloadProgress(progress));
				}
			}
		}
		// Listeners end at 100 even when the length is unknown or the body is shorter than
		// announced.
		if (reported != 100)
		{
			AndroidUtil.handler.post(() -> onDownloadProgress(100));
		}
		return true;
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void delete(@NonNull File file)
	{
		// listFiles() returns null for a plain file, so only the file itself is deleted. Children
		// go first because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}

	private void onDownloadComplete(boolean success)
	{
		if(mCompletionCallback != null)
		{
			mCompletionCallback.onDownloadComplete(success);
		}
	}

	private void onDownloadProgress(int fraction)
	{
		if(mProgressCallback != null)
		{
			mProgressCallback.onDownloadProgress(fraction);
		}
	}

	public void onCertificateVerificationFailed(@NonNull String host, @NonNull String fingerprint)
	{
		if(mCertificateListener != null)
		{
			// Passes this downloader as the exception listener, so the listener's answer comes
			// back through addCertificateException.
			mCertificateListener.onCertificateVerificationFailed(this, host, fingerprint);
		}
	}

	public void setCompletionCallback(CompletionCallback completionCallback)
	{
		mCompletionCallback = completionCallback;
	}

	public void setProgressCallback(ProgressCallback progressCallback)
	{
		mProgressCallback = progressCallback;
	}

	public void setCertificateListener(Certificate.VerificationFailedListener certificateListener)
	{
		mCertificateListener = certificateListener;
	}

	/** Trusts the host's certificate with that fingerprint; a download waiting for it goes on. */
	@Override
	public void addCertificateException(@NonNull String host, @NonNull String fingerprint)
	{
		// The lock is needed because the trust manager reads the map on the worker thread while
		// exceptions are added from the listener.
		synchronized (mExceptions)
		{
			Set<String> fingerprints = mExceptions.get(host);
			if (fingerprints == null)
			{
				fingerprints = new HashSet<>();
				mExceptions.put(host, fingerprints);
			}
			fingerprints.add(fingerprint);
		}
		// Restarts the waiting download only for the same host. An exception for another host is
		// just stored for later handshakes.
		AndroidUtil.handler.post(() -> {
			if (mWaitingUrl != null && host.equals(mWaitingHost))
			{
				String url = mWaitingUrl;
				mWaitingUrl = null;
				downloadTheme(url, mWaitingFlags);
			}
		});
	}

	private boolean isException(@NonNull String host, @NonNull String fingerprint)
	{
		synchronized (mExceptions)
		{
			Set<String> fingerprints = mExceptions.get(host);
			// Matches the host name and the exact string that fingerprint() produces.
			return fingerprints != null && fingerprints.contains(fingerprint);
		}
	}

	@NonNull
	private static String fingerprint(@NonNull X509Certificate certificate) throws CertificateException
	{
		try
		{
			// Hashes the DER encoding with SHA-256 and writes it as upper-case hex pairs joined by
			// colons, so bytes 0x0A, 0xFF give "0A:FF". Locale.ROOT keeps the output the same
			// whatever the device locale.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				if (hex.length() > 0) hex.append(':');
				hex.append(String.format(Locale.ROOT, "%02X", b));
			}
			return hex.toString();
		}
		catch (GeneralSecurityException e)
		{
			// Wrapped so checkServerTrusted can throw it as the CertificateException its signature
			// allows.
			throw new CertificateException(e);
		}
	}

	/** The platform's trust, and the certificates trusted by exception; remembers the one it refused. */
	private class ExceptionTrustManager implements X509TrustManager
	{
		@NonNull final String mHost;
		@NonNull private final X509TrustManager mDefault;
		@Nullable volatile String mFailedFingerprint;

		ExceptionTrustManager(@NonNull String host) throws GeneralSecurityException
		{
			mHost = host;
			// A null KeyStore gives the platform's default trust store. If several X509 managers
			// are returned, the last one is kept.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			X509TrustManager trustManager = null;
			for (TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					trustManager = (X509TrustManager) manager;
				}
			}
			if (trustManager == null)
			{
				throw new GeneralSecurityException("No X509 trust manager");
			}
			mDefault = trustManager;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			mDefault.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			try
			{
				// The platform check runs first. Only when it fails is the leaf certificate,
				// chain[0], matched against the exceptions for the URL's host.
				mDefault.checkServerTrusted(chain, authType);
			}
			catch (CertificateException e)
			{
				String fingerprint = fingerprint(chain[0]);
				if (isException(mHost, fingerprint))
				{
					return;
				}
				// Recorded before rethrowing so download() can tell a refused certificate from
				// other TLS errors and ask about this fingerprint.
				mFailedFingerprint = fingerprint;
				throw e;
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			return mDefault.getAcceptedIssuers();
		}
	}
}
