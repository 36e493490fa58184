/*
 * The host's part of running the app under Robolectric, which plays the Android device here: it creates the app's
 * services when the app starts or binds them, hands their binders to the bindings the app makes, runs the main looper
 * while the app's background work finishes, opens the screens the app starts, gives each shown SurfaceView its
 * surface, and registers the device's media store (MediaStoreProvider). None of the app's own logic is here.
 */
package com.cyroren.withbaby.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import com.cyroren.withbaby.stubs.device.Monitor;
import com.cyroren.withbaby.stubs.server.WebServiceStub;
import com.cyroren.withbaby.webservice.exception.WebServiceException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

public final class Host {

	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<Activity, ActivityController<? extends Activity>>();
	private static final Set<ServiceConnection> replayed = new HashSet<ServiceConnection>();
	private static final Map<SurfaceView, SurfaceHolder> surfaces = new HashMap<SurfaceView, SurfaceHolder>();
	private static int startId;

	private Host() {
	}

	/** Makes the app's services real when the app binds or starts them; call first in each test. */
	public static void install() {
		System.setProperty("robolectric.bindRealServices", "true");
		WebServiceStub.get(); // the web-service stand-in's address, before the app's classes read it
		Monitor.reset(); // a fresh monitor stand-in, the last test's session dropped
		WebServiceException.retry = 0; // each test is a fresh app process: the re-login counter starts at 0
		services.clear();
		activities.clear();
		replayed.clear();
		surfaces.clear();
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowLooper mainLooper() {
		return shadowOf(Looper.getMainLooper());
	}

	/** The live instance of an app service, or null when the app has not started or bound it. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> c) {
		Service s = services.get(c.getName());
		if (s == null)
			s = boundService(new ComponentName(app(), c));
		return (T) s;
	}

	@SuppressWarnings("unchecked")
	private static Service boundService(ComponentName component) {
		try {
			Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
			Object bound = field(instrumentation, "realBoundServices");
			Object record = ((Map<ComponentName, Object>) field(bound, "records")).get(component);
			return record == null ? null : (Service) field(record, "service");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Creates (once) and starts each service the app asked for, as the system would before its next message. */
	private static boolean deliverStartedServices() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			if (component == null)
				continue;
			any = true;
			Service s = services.get(component.getClassName());
			if (s == null)
				s = boundService(component);
			if (s == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> c = (Class<? extends Service>) Class.forName(component.getClassName());
					s = Robolectric.buildService(c, intent).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				// onBind runs here at creation, with the start intent, even when no client binds;
				// Android calls it only when a client binds.
				IBinder binder = s.onBind(intent);
				if (binder != null) {
					shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
							new Intent().setComponent(component), component, binder);
					connectWaiting(component, binder);
				}
			}
			services.put(component.getClassName(), s);
			// One counter serves every service and is never reset by install(), so startIds keep
			// rising across tests; Android numbers each service's starts from 1.
			s.onStartCommand(intent, 0, ++startId);
		}
		return any;
	}

	/**
	 * A bind without BIND_AUTO_CREATE made before the started service exists waits for it on Android; Robolectric drops
	 * it (no record, no callback). Such bindings (bound, not unbound, held by neither of Robolectric's bind paths) are
	 * connected to the service the host has just created.
	 */
	@SuppressWarnings("unchecked")
	private static void connectWaiting(final ComponentName component, final IBinder binder) {
		List<ServiceConnection> waiting = new ArrayList<ServiceConnection>(shadowOf(app()).getBoundServiceConnections());
		waiting.removeAll(shadowOf(app()).getUnboundServiceConnections());
		waiting.removeAll(replayed);
		try {
			Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
			waiting.removeAll(((Map<ServiceConnection, ?>) field(field(instrumentation, "realBoundServices"), "recordsByConnection")).keySet());
			waiting.removeAll(((Map<ServiceConnection, ?>) field(instrumentation, "serviceConnectionDataForServiceConnection")).keySet());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (final ServiceConnection c : waiting) {
			replayed.add(c);
			new Handler(Looper.getMainLooper()).post(() -> c.onServiceConnected(component, binder));
		}
	}

	/**
	 * What the device does for the screens' windows: a SurfaceView that is shown gets a valid surface (surfaceCreated
	 * to its callbacks), and one that is hidden again loses it (surfaceDestroyed). True when one changed.
	 */
	private static boolean updateSurfaces() {
		boolean any = false;
		for (Activity a : new ArrayList<Activity>(activities.keySet()))
			any |= updateSurfaces(a.getWindow().getDecorView());
		return any;
	}

	private static boolean updateSurfaces(View v) {
		boolean any = false;
		if (v instanceof SurfaceView && v.isShown() != surfaces.containsKey(v)) {
			SurfaceView view = (SurfaceView) v;
			List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
			if (view.isShown()) {
				final Surface surface = new Surface(new SurfaceTexture(0));
				SurfaceHolder holder = new FakeSurfaceHolder() {
					@Override
					public Surface getSurface() {
						return surface;
					}
				};
				surfaces.put(view, holder);
				// Only surfaceCreated is delivered here; on Android, surfaceChanged with the
				// format and size always follows it.
				for (SurfaceHolder.Callback c : callbacks)
					c.surfaceCreated(holder);
			} else {
				SurfaceHolder holder = surfaces.remove(view);
				for (SurfaceHolder.Callback c : callbacks)
					c.surfaceDestroyed(holder);
				holder.getSurface().release();
			}
			any = true;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				any |= updateSurfaces(((ViewGroup) v).getChildAt(i));
		return any;
	}

	/** True while a started IntentService of the app (GCMIntentService) handles an intent on its worker thread. */
	private static boolean intentServiceBusy() {
		try {
			for (Service s : services.values())
				if (s instanceof IntentService && !shadowOf((Looper) field(s, "mServiceLooper")).isIdle())
					return true;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return false;
	}

	/**
	 * Runs the main looper and the services the app starts until the app has been quiet for a while (its AsyncTasks and
	 * threads run for real and post back to the main looper). Delayed messages wait for {@link #settle(long)}.
	 */
	public static void settle() {
		settle(0);
	}

	/** As {@link #settle()}, letting the given milliseconds of the app's clock pass as well. */
	public static void settle(long millis) {
		long deadline = System.currentTimeMillis() + 15000;
		long left = millis;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < deadline) {
			boolean busy = deliverStartedServices() | updateSurfaces();
			long pause = 0;
			if (!mainLooper().isIdle()) {
				mainLooper().runOneTask();
				busy = true;
			} else if (left > 0) {
				long step = Math.min(left, 100);
				left -= step;
				mainLooper().idleFor(Duration.ofMillis(step));
				busy = true;
				pause = step / 10; // the app's clock runs at most ten times as fast as the wall clock: its threads keep up
			}
			if (busy) {
				quiet = 0;
			} else {
				// the app's web-service calls run as AsyncTasks: not quiet while one runs or waits
				ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || intentServiceBusy() ? 0 : quiet + 1;
				pause = 20;
			}
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Starts the app as Android does: the Application is up already, then the MAIN/LAUNCHER activity. */
	public static Activity start() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return open(launch);
	}

	/** Creates, starts and resumes the activity an intent names, as the system does for startActivity. */
	public static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
			activities.put(controller.get(), controller);
			settle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the next activity that {@code from} (or the application) started, stopping {@code from} behind it, or
	 * destroying it when it finished itself. Returns null when nothing was started.
	 */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null)
			return null;
		ActivityController<? extends Activity> previous = activities.get(from);
		// A finishing activity is paused only after the next one has resumed; Android pauses it
		// first.
		if (previous != null && !from.isFinishing())
			previous.pause();
		Activity opened = open(intent);
		if (previous != null) {
			if (from.isFinishing())
				previous.pause().stop().destroy();
			else
				previous.stop();
			activities.remove(from);
			settle();
		}
		return opened;
	}

	/** The controller of an activity the host opened, for lifecycle steps a test plays (back, home, return). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity) {
		return (ActivityController<T>) activities.get(activity);
	}
}
