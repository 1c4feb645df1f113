/*
 * Shows a sequence of full-screen logo images and then sends the code 47872 back out to mark the
 * end. init parses the LOGO, DURATION and optional BACKGROUND settings into one timer task per
 * logo and registers for messages. When 47872 arrives, consume schedules each logo at the running
 * sum of the earlier durations, then schedules this object to fire after the last one. Either run,
 * or a click on a logo lasting ten seconds or more, sends the closing 47872.
 */
package org.briviro.plugin.feature;

import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.engine.core.feature.Feature;
import com.engine.core.util.ConfigReader;
import com.engine.core.util.PathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import org.briviro.core.AppManager;
import org.briviro.core.BitmapLoader;
import org.briviro.core.MessageDispatcher;
import org.briviro.core.ViewManager;

/**
 * Shows the configured logo images one after another, each for its own
 * duration.
 */
public class SplashScreen extends TimerTask implements Feature, MessageDispatcher.Listener {
	
	/**
	 * One entry per LOGO name, in configured order; built by init and consumed by consume, onClick
	 * and onDestroy.
	 */
	private LogoSplash[] logos;

	@Override
	public boolean consume(Message m) {
		boolean consumed = false;

		if (m.what == 47872) {
			consumed = true;
			// Start offset in milliseconds for the next logo; e.g. durations 3 and 5 give logo
			// offsets 0 and 3000 and an end task at 8000.
			int sum = 0;

			for (LogoSplash ls : logos) {
				scheduleLogo(ls, sum);
				sum += ls.delay;
			}
			// The end task fires once the last logo's time has passed.
			AppManager.getTimer().schedule(this, sum);
			// Unregistering keeps later 47872 messages, such as the one run sends, from being
			// handled here and scheduling the same tasks again.
			MessageDispatcher.unregister(this);
		}
		return consumed;
	}

	private static void scheduleLogo(LogoSplash ls, int sum) {
		AppManager.getTimer().schedule(ls, sum);
	}

	@Override
	public void init(String xml) {
		ConfigReader xmlReader = new ConfigReader(xml);
		String logoSetting = xmlReader.getValue("LOGO");
		String separator = ";";
		// LOGO, DURATION and BACKGROUND are parallel lists split on ';'. DURATION, and BACKGROUND
		// when present, need at least as many entries as LOGO, or indexing by j throws
		// ArrayIndexOutOfBoundsException.
		String[] logoNames = logoSetting.split(separator);
		String[] durations = xmlReader.getValue("DURATION").split(separator);
		String backgrounds = xmlReader.getValue("BACKGROUND");
		int[] colors = null;

		if (backgrounds != null) {
			String[] hexColors = backgrounds.split(separator);
			colors = new int[hexColors.length];
			for (int i = 0; i < hexColors.length; i++) {
				// Each entry is hex RGB without a prefix, e.g. "FF0000" gives 0xFF0000; a value
				// above 7FFFFFFF overflows int and throws NumberFormatException.
				colors[i] = Integer.parseInt(hexColors[i], 16);
			}
		}
		logos = new LogoSplash[logoNames.length];
		for (int j = 0; j < logos.length; j++) {
			// DURATION entries are whole seconds, so "12" gives 12000 ms and therefore a clickable
			// logo.
			int delay = Integer.parseInt(durations[j]) * 1000;

			// Logos shown for ten seconds or longer can be skipped by a click.
			if (delay >= 10000) {
				logos[j] = new ClickableLogoSplash(logoNames[j]);
			} else {
				logos[j] = new LogoSplash(logoNames[j]);
			}
			int color = 0xFFFFFFFF;

			if (colors != null) {
				// Setting the top byte to FF makes the color opaque, e.g. 0xFF0000 becomes
				// 0xFFFF0000; without BACKGROUND every logo gets opaque white.
				color = 0xFF000000 | colors[j];
			}
			Log.d(getName(), "Splash[" + j + "]background color is " + Integer.toHexString(color));
			logos[j].logoView.setBackgroundColor(color);
			logos[j].delay = delay;

		}
		// Registering last means consume only ever sees a fully built logos array.
		MessageDispatcher.register(this);
	}

	@Override
	public String getName() {
		return "SplashScreen";
	}

	@Override
	public void onDestroy() {
		// consume and onClick iterate logos, so neither may run after this.
		for (int i = 0; i < logos.length; i++) {
			logos[i] = null;
		}
		logos = null;
	}

	@Override
	public void run() {
		// Reached after every logo's time has passed, unless a click cancelled this task first.
		MessageDispatcher.send(47872);
	}

	private class LogoSplash extends TimerTask implements ViewManager.ManagedView {

		int delay;

		ImageView logoView;

		public LogoSplash(String logoName) {
			// The view is created before loading, so on an IOException it still exists without an
			// image and init can still set its background.
			logoView = new ImageView(AppManager.getActivity());
			try (InputStream is = AppManager.openStream(PathResolver.resolve(logoName))) {
				logoView.setImageBitmap(BitmapLoader.decode(is));
				logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				logoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			} catch (IOException e) {
				Log.w(SplashScreen.this.getName(), "Error loading the logo bitmap." + e);
				e.printStackTrace();
			}
		}

		@Override
		public View getView() {
			return logoView;
		}

		@Override
		public boolean onBack() {
			return false;
		}

		@Override
		public void run() {
			// Hands this view to ViewManager when the timer reaches this logo's offset.
			ViewManager.show(this);
		}

		@Override
		public void onHide() {
		}

		@Override
		public void onShown() {
		}
	}

	private class ClickableLogoSplash extends LogoSplash implements
			View.OnClickListener {

		public ClickableLogoSplash(String logoName) {
			super(logoName);
			// Only logos lasting 10000 ms or more get this listener, as init decides.
			logoView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Sends the message run() sends, without waiting for the remaining time; the logos still
			// to come and the end task are cancelled first.
			for (LogoSplash ls : logos) {
				// Cancelling a task that has already run just returns false, so every entry can be
				// cancelled without checking which have been shown.
				ls.cancel();
			}
			SplashScreen.this.cancel();
			MessageDispatcher.send(47872);
		}
	}
}
