package com.selvatix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvatix.mobile.market.activities.KyxSplashActivity;
import com.selvatix.mobile.market.activities.MainActivity;
import com.selvatix.stubserver.MarketStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's start, with Robolectric as the host: starts the stand-in server, points the JVM
 * proxy setting at it, launches the launcher activity (KyxSplashActivity) with the real
 * Application and follows the activities the app starts up to the main screen. For each screen it
 * prints the texts on screen and saves a screenshot to target/screens/. Host only: it starts what
 * the app asks for and lets each screen settle; everything else is the app's own code.
 * Run: mvn -q -B test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

	private static final long SETTLE_MS = 1500;
	private static final long MAX_WAIT_MS = 20000;
	private static final Map<String, ServiceController<? extends Service>> SERVICES =
			new HashMap<String, ServiceController<? extends Service>>();

	@Test
	public void start() throws Exception {
		MarketStubServer server = MarketStubServer.start(0);
		server.useAsProxy();
		try {
			Activity screen = Robolectric.buildActivity(KyxSplashActivity.class).setup().get();
			int n = 1;
			while (true) {
				show(screen, n++);
				if (screen instanceof MainActivity) {
					System.out.println("Stats events received by the stand-in server: " + server.received().size());
					break;
				}
				Intent next = nextStarted(screen);
				if (next == null) {
					System.out.println("No further activity was started.");
					break;
				}
				screen = Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
		} finally {
			server.stop();
		}
	}

	/** Lets the main looper run (clock included) until the activity starts another one. */
	private static Intent nextStarted(Activity activity) throws Exception {
		long deadline = System.currentTimeMillis() + MAX_WAIT_MS;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runServices();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** The host's part for services: runs each service the app started (Robolectric only records them). */
	private static void runServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: info.serviceInfo.name;
			ServiceController<? extends Service> service = SERVICES.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				SERVICES.put(name, service);
			}
			service.withIntent(intent).startCommand(0, SERVICES.size());
		}
	}

	/** Waits until the texts on show stop changing, then prints them and saves a screenshot. */
	private static void show(Activity activity, int n) throws Exception {
		View decor = activity.getWindow().getDecorView();
		List<String> texts = texts(decor);
		long deadline = System.currentTimeMillis() + MAX_WAIT_MS;
		long stableSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline
				&& System.currentTimeMillis() - stableSince < SETTLE_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			runServices();
			Thread.sleep(20);
			List<String> now = texts(decor);
			if (!now.equals(texts)) {
				texts = now;
				stableSince = System.currentTimeMillis();
			}
		}
		String name = activity.getClass().getSimpleName();
		System.out.println("== Screen " + n + ": " + name);
		for (String t : texts) {
			System.out.println("   " + t);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", n, name));
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + png.getPath());
	}

	/** The non-empty texts of the TextViews on screen, in layout order. */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				out.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
