package cz.dorvezo.cloudsoftphone;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.Pointer;

public class ThemeDownloader extends Pointer implements Certificate.CertificateExceptionListener
{
	public interface CompletionCallback
	{
		void onDownloadComplete(boolean success);
	}

	public interface ProgressCallback
	{
		void onDownloadProgress(@IntRange(from = 0, to = 100) int progress);
	}

	protected CompletionCallback mCompletionCallback;
	protected ProgressCallback mProgressCallback;
	protected Certificate.VerificationFailedListener mCertificateListener;

	public ThemeDownloader()
	{
		construct();
	}

	private native void construct();

	public native void downloadTheme(@NonNull String from, int flags);

	public native void cancel();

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

	@Override
	public native void addCertificateException(@NonNull String host, @NonNull String fingerprint);
}
