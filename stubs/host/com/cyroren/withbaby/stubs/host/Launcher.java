/*
 * The README's start: plays the device under Robolectric. It starts the launcher activity the way Android does,
 * follows each screen the app opens by itself until one waits for the user, and for each prints the visible texts
 * and writes a screenshot to target/screens/.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.cyroren.withbaby.stubs.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

	/** Follows the app from its start until a screen waits for the user; returns the screens in the order shown. */
	public static List<Activity> run() {
		Host.install();
		List<Activity> screens = new ArrayList<Activity>();
		Activity screen = Host.start();
		while (screen != null) {
			screens.add(screen);
			show(screen);
			Host.settle(2000);
			screen = Host.next(screen);
		}
		return screens;
	}

	@Test
	public void start() {
		run();
	}

	public static List<String> visibleTexts(View v) {
		List<String> texts = new ArrayList<String>();
		collect(v, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence hint = ((TextView) v).getHint();
			if (t != null && t.length() > 0)
				texts.add(t.toString());
			else if (hint != null && hint.length() > 0)
				texts.add("[" + hint + "]");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), texts);
		}
	}

	/** Prints the screen's visible texts and writes its screenshot. */
	public static void show(Activity screen) {
		View root = screen.getWindow().getDecorView();
		String name = screen.getClass().getSimpleName();
		System.out.println("== " + name + ": " + visibleTexts(root));
		if (root.getWidth() == 0 || root.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
