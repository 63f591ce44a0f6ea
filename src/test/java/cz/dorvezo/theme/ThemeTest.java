/*
 * Checks the downloaded theme. A theme.json in the app's theme path, once reloaded, overrides
 * resource colours, defines drawables such as gradients, and sets view rules by id. Theme.apply
 * runs those rules on ordinary views but not on a NoThemeTextView. A second test draws a
 * one-colour gradient to make sure it does not throw.
 */
package cz.dorvezo.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.R;
import cz.dorvezo.widget.NoThemeTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	@Test
	public void downloadedThemeOverridesValuesAndRulesApplyToViewsThatDontTakeThemSelves() throws Exception {
		// Before any theme file exists, "@contact_smart" resolves to the colour resource of the
		// same name.
		assertEquals("resource", RuntimeEnvironment.getApplication().getColor(R.color.contact_smart), Theme.getColorInt("@contact_smart"));
		File path = CloudphoneApplication.instance().getThemePath();
		path.mkdirs();
		// The JSON holds a short colour, a gradient with a numeric angle, and a rule that sets the
		// text of views with id title to "@app_name".
		Files.write(new File(path, "theme.json").toPath(), ("{\"contact_smart\": \"#123\","
				+ " \"acme_bg\": {\"@\": \"grad\", \"angle\": 0, \"colors\": [\"#7fcdff\", \"#00acc1\"]},"
				+ " \"views\": {\"title\": [{\"@\": \"text\", \"string\": \"@app_name\"}]}}").getBytes(StandardCharsets.UTF_8));
		// The file is read only on reload, so writing it alone changes nothing.
		Theme.instance().reload();
		// The short form "#123" doubles each digit and is opaque: 0xff112233.
		assertEquals(0xff112233, Theme.getColorInt("@contact_smart"));
		assertNotNull("a drawable with a numeric value", Theme.getDrawable("@acme_bg"));

		TextView plain = new TextView(RuntimeEnvironment.getApplication());
		TextView noTheme = new NoThemeTextView(RuntimeEnvironment.getApplication());
		// Both views get the title id, so the same rule matches each of them.
		for (TextView view : new TextView[] {plain, noTheme}) {
			view.setId(R.id.title);
			Theme.instance().apply(view);
		}
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), plain.getText().toString());
		// The NoThemeTextView ignored the rule, so its text stays empty.
		assertEquals("", noTheme.getText().toString());
	}

	/** A theme gradient of one colour crashes the screen that draws it. */
	@Test
	public void singleColourGradientDraws() throws Exception {
		File path = CloudphoneApplication.instance().getThemePath();
		path.mkdirs();
		Files.write(new File(path, "theme.json").toPath(),
				"{\"acme_bg\": {\"@\": \"grad\", \"angle\": 0, \"colors\": [\"#7fcdff\"]}}".getBytes(StandardCharsets.UTF_8));
		Theme.instance().reload();
		// The gradient lists just one colour.
		Drawable drawable = Theme.getDrawable("@acme_bg");
		drawable.setBounds(0, 0, 10, 10);
		// The test passes if drawing into a 10x10 bitmap throws nothing.
		drawable.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
	}
}
