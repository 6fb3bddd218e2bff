package com.garmeza.mobilauto;

import android.graphics.Bitmap;

import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users run it, with Robolectric as the Android host (see the README): the
 * host's part only. It keeps the main looper running and hands the Service its intents until the
 * app finishes or the file "quit" appears in the launcher folder; the file "shot" there asks for
 * a PNG of the current form, written as screen.png. As a device keeps the app's private files
 * between starts, the folder "files" there keeps them from one run to the next. Not a test:
 * surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void run() throws Exception {
		File folder = new File(System.getProperty("launcher.dir", "target/launcher"));
		folder.mkdirs();
		File kept = new File(folder, "files");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		copyFiles(kept, files);
		AppHarness app = new AppHarness().startApp();
		System.out.println("app started; folder " + folder.getAbsolutePath());
		while (!new File(folder, "quit").delete() && !app.activity.get().isFinishing()) {
			app.pump();
			if (new File(folder, "shot").delete()) {
				File file = new File(folder, "screen.png");
				app.edt(() -> {
					writePng(file);
					return null;
				});
				System.out.println("wrote " + file);
			}
			AppHarness.sleep(50);
		}
		app.stop();
		copyFiles(files, kept);
	}

	/** Makes the folder "to" hold the files of "from" alone */
	private static void copyFiles(File from, File to) throws IOException {
		to.mkdirs();
		for (File file : to.listFiles())
			file.delete();
		File[] list = from.listFiles();
		if (list != null)
			for (File file : list)
				Files.copy(file.toPath(), new File(to, file.getName()).toPath());
	}

	private static void writePng(File file) throws Exception {
		Form form = Display.getInstance().getCurrent();
		Image image = Image.createImage(Display.getInstance().getDisplayWidth(), Display.getInstance().getDisplayHeight(), 0xffffffff);
		form.paintComponent(image.getGraphics(), true);
		try (OutputStream out = new FileOutputStream(file)) {
			((Bitmap) image.getImage()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
