package cz.dorvezo.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The cloud id (the provisioning code) for the parts that send it; the injector hands them its provider.
 */
public class CloudIdHelpers {
	public interface CloudIdProvider {
		@Nullable
		String getCloudId();
	}

	public interface CloudIdConsumer {
		/**
		 * Called by the injector to give the consumer the provider it reads from.
		 */
		void setProvider(@NonNull CloudIdProvider provider);
	}
}
