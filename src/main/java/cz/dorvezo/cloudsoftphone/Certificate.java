package cz.dorvezo.cloudsoftphone;

import androidx.annotation.NonNull;

/**
 * Listener declarations used wherever a native certificate is verified.
 */
public class Certificate
{
	/**
	 * host and fingerprint are the values given to onCertificateVerificationFailed, so an
	 * exception matches exactly the refused certificate.
	 */
	public interface CertificateExceptionListener
	{
		/**
		 * Adds a certificate exception.
		 * <p>
		 * @param host host name the exception is added for
		 * @param fingerprint fingerprint of the certificate
		 */
		void addCertificateException(String host, String fingerprint);
	}

	/**
	 * The listener comes with the call, so the implementation can add the exception later, for
	 * example after asking the user.
	 */
	public interface VerificationFailedListener
	{
		/**
		 * Gets called when peer's certificate chain could not have been verified.
		 * <p>
		 * @param listener your implementation of {@link CertificateExceptionListener}
		 * @param host host name of the peer that failed the verification
		 * @param fingerprint fingerprint of the peer's certificate
		 */
		void onCertificateVerificationFailed(@NonNull CertificateExceptionListener  listener,
											 @NonNull String host, @NonNull String fingerprint);
	}
}
