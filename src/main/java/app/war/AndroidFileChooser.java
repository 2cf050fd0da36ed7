/*
 * Android side of the platform file chooser. Each request stores its callback in a public field,
 * and an export also stores its source file there. The request then hands a small Runnable to the
 * activity's UI thread, and that task reads those fields back. Picking an image and opening the
 * scenarios folder go through FileChooserTask; export and import go through other task types. One
 * field holds each kind of callback, so a second request of the same kind replaces the first one's
 * callback before that one is answered.
 */
package app.war;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class AndroidFileChooser implements PlatformFileChooser {

	public final AndroidLauncher activity;
	/**
	 * Callback of the pending image pick; FileChooserTask answers through it and clears it to null
	 * in most of its cancel branches.
	 */
	public PlatformFileChooser.FileChooserCallback dialogC;
	public PlatformFileChooser.ImportCallback importCallback;
	public PlatformFileChooser.ExportCallback exportCallback;
	public FileHandle exportSource;

	public AndroidFileChooser(AndroidLauncher activity) {
		this.activity = activity;
	}

	/** Decodes the image at {@code uri}, scales it so neither side exceeds 800 px and returns it as PNG bytes. */
	public final byte[] loadScaledPng(Uri uri) throws IOException {
		InputStream in = activity.getContentResolver().openInputStream(uri);
		// A null stream here, or a bitmap the decoder cannot read below, yields null rather than
		// an exception.
		if (in == null) return null;
		Bitmap src = BitmapFactory.decodeStream(in);
		in.close();
		if (src == null) return null;
		int w = src.getWidth(), h = src.getHeight();
		// Example: 1600x1200 gives scale min(0.5, 0.667) = 0.5, so the bitmap becomes 800x600; an
		// image within 800 on both sides keeps its size.
		if (w > 800 || h > 800) {
			float scale = Math.min(800f / w, 800f / h);
			int nw = Math.round(w * scale), nh = Math.round(h * scale);
			Bitmap scaled = Bitmap.createScaledBitmap(src, nw, nh, true);
			// The unscaled bitmap is freed once the scaled copy exists, so src always names the
			// one bitmap left to recycle after compression.
			src.recycle();
			src = scaled;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		src.compress(Bitmap.CompressFormat.PNG, 100, out);
		src.recycle();
		return out.toByteArray();
	}

	@Override
	public final void exportFile(FileHandle source, String title, String suggestedName, PlatformFileChooser.ExportCallback callback) {
		this.exportCallback = callback;
		this.exportSource = source;
		// Continue on the UI thread
		activity.runOnUiThread(new ActionTask(this, suggestedName, title, 0));
	}

	@Override
	public final void importFile(String extensions, PlatformFileChooser.ImportCallback callback) {
		this.importCallback = callback;
		// Continue on the UI thread
		activity.runOnUiThread(new UiCallbackTask(this, 5, extensions));
	}

	@Override
	public final void openScenariosFolder() {
		activity.runOnUiThread(new FileChooserTask(this, 4));
	}

	@Override
	public final void pickImage(PlatformFileChooser.FileChooserCallback callback) {
		this.dialogC = callback;
		activity.runOnUiThread(new FileChooserTask(this, 5));
	}
}
