/*
 * Accessors for the shared components, one per single-letter method, told apart by their return
 * types. DefaultPlotComponents implements each one by returning members of its shared Parts. The
 * exception is l(), which it answers with Optionals.c().
 */
package com.calravik.retail.android;

import com.calravik.retail.android.internal.platform.push.PushRegistrar;
import com.calravik.retail.android.internal.scheduling.LocationFetcher;
import com.calravik.retail.android.internal.scheduling.LocationScheduler;
import com.calravik.retail.android.internal.scheduling.TaskQueue;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventLogger;
import com.calravik.retail.android.internal.service.MotionTracker;
import com.calravik.retail.android.internal.service.NotificationHandler;
import com.calravik.retail.android.internal.service.PlotSettings;
import com.calravik.retail.android.internal.service.SentStore;
import com.calravik.retail.android.internal.service.SessionInfo;
import com.calravik.retail.android.internal.service.Watchdog;
import com.calravik.retail.android.internal.util.Optional;

/**
 * The parts the PlotBackgroundService works with.
 */
public interface PlotComponents
{
	Clock a();

	TaskQueue b();

	EventLogger c();

	AlarmScheduler d();

	/**
	 * DefaultPlotComponents returns a BasicLocationService here.
	 */
	LocationScheduler e();

	NotificationHandler f();

	SentStore g();

	LocationFetcher h();

	/** The recent locations; a() forgets old ones before each refresh. */
	MotionTracker i();

	SessionInfo j();

	Watchdog k();

	/** Empty when the app has no push service for Plot. */
	Optional<PushRegistrar> l();

	PlotSettings m();
}
