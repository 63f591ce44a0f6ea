package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import sun.misc.Unsafe;

/**
 * The manifest's {@link CloudphoneApplication} with the host's part of its start that Robolectric leaves out.
 * Robolectric creates this class in its place ("Test" + the manifest's name) for the program's start and each test.
 * <ul>
 * <li>Android points java.io.tmpdir at the application's cache dir before it creates the application, and its
 * File.createTempFile reads the property on each call; the host's JDK keeps the value it read first, so that copy is
 * pointed there too.</li>
 * <li>Android starts each application in a new process; the host keeps the classes, so FileProvider's folders of the
 * previous application are dropped.</li>
 * </ul>
 */
public class TestCloudphoneApplication extends CloudphoneApplication {
	@Override
	protected void attachBaseContext(Context base) {
		File cacheDir = base.getCacheDir();
		// Set before TempDirectory is loaded below, so a first load already reads the cache dir.
		System.setProperty("java.io.tmpdir", cacheDir.getAbsolutePath());
		try {
			// TempDirectory.tmpdir is static final, which Field.set refuses; Unsafe writes it even
			// when an earlier start loaded the class.
			Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			Unsafe unsafe = (Unsafe) theUnsafe.get(null);
			Field tmpdir = Class.forName("java.io.File$TempDirectory").getDeclaredField("tmpdir");
			unsafe.putObject(unsafe.staticFieldBase(tmpdir), unsafe.staticFieldOffset(tmpdir), cacheDir);
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("The host's part of the start failed", e);
		}
		// Last, so the application's own start already sees the new temp dir and the emptied
		// FileProvider cache.
		super.attachBaseContext(base);
	}
}
