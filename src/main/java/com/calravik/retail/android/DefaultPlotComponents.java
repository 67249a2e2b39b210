/*
 * Builds one graph of Plot components and hands out its members. Each constructor call reuses the
 * static shared Parts if it was built for the same Context object; otherwise it builds a fresh
 * graph and makes that the shared one. The accessors a() to m() return members of the Parts
 * captured at construction, except l(), which returns Optionals.c() without using Parts.
 */
package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.platform.push.PushRegistrar;
import com.calravik.retail.android.internal.scheduling.BasicLocationService;
import com.calravik.retail.android.internal.scheduling.BasicTaskQueue;
import com.calravik.retail.android.internal.scheduling.LocationDelayCalculator;
import com.calravik.retail.android.internal.scheduling.LocationFetcher;
import com.calravik.retail.android.internal.scheduling.LocationProcessor;
import com.calravik.retail.android.internal.scheduling.LocationScheduler;
import com.calravik.retail.android.internal.scheduling.TaskQueue;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventLogger;
import com.calravik.retail.android.internal.service.LocationProvider;
import com.calravik.retail.android.internal.service.MotionTracker;
import com.calravik.retail.android.internal.service.NotificationHandler;
import com.calravik.retail.android.internal.service.PlotSettings;
import com.calravik.retail.android.internal.service.RegionEntries;
import com.calravik.retail.android.internal.service.RegionRepository;
import com.calravik.retail.android.internal.service.SentStore;
import com.calravik.retail.android.internal.service.SessionInfo;
import com.calravik.retail.android.internal.service.Watchdog;
import com.calravik.retail.android.internal.service.database.DatabaseProvider;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

/**
 * The components of the app's process. The service is created anew for each start, but all its
 * instances share one set of components, so there is one task queue thread and one location
 * request at a time. The fence server's address is the app's string resource plot_server_url.
 */
public final class DefaultPlotComponents implements PlotComponents
{
	/**
	 * Guarded by the class lock in the constructor, so concurrent constructions cannot build two
	 * graphs at once.
	 */
	private static Parts shared;

	private final Parts parts;

	public DefaultPlotComponents(Context applicationContext)
	{
		synchronized (DefaultPlotComponents.class)
		{
			// Compares the Context by identity: passing a different Context object, for example an
			// Activity instead of the application context, rebuilds every component, including a
			// second task queue.
			if (shared == null || shared.context != applicationContext)
			{
				shared = new Parts(applicationContext);
			}
			// Captured once; a later rebuild for another Context does not change what this
			// instance returns.
			parts = shared;
		}
	}

	private static final class Parts
	{
		final Context context;
		final Clock clock = new Clock();
		final SessionInfo sessionInfo = new SessionInfo();
		final PlotSettings settings;
		final TaskQueue taskQueue;
		final EventLogger eventLogger;
		final AlarmScheduler alarmScheduler;
		final SentStore sentStore;
		final NotificationHandler notificationHandler;
		final MotionTracker motionTracker;
		final LocationFetcher locationFetcher;
		final LocationScheduler locationScheduler;
		final Watchdog watchdog;

		/**
		 * The order follows the dependencies: database and task queue first, then the stores, then
		 * the fetcher and scheduler, which need most of them, and the watchdog last, since it
		 * takes the finished scheduler.
		 */
		Parts(Context context)
		{
			this.context = context;
			settings = new PlotSettings(context);
			// One DatabaseProvider is shared by the task queue, sent store, motion tracker, region
			// repository and region entries; it is not exposed by any accessor.
			DatabaseProvider database = new DatabaseProvider(context);
			taskQueue = new BasicTaskQueue(database, context);
			eventLogger = new EventLogger(context);
			alarmScheduler = new AlarmScheduler(context);
			sentStore = new SentStore(database);
			notificationHandler = new NotificationHandler(context, settings, sentStore, eventLogger, sessionInfo, clock,
					string(context, "plot_channel_name"));
			motionTracker = new MotionTracker(database, clock);
			RegionRepository regions = new RegionRepository(database, taskQueue);
			RegionEntries entries = new RegionEntries(database);
			locationFetcher = new LocationFetcher(context, string(context, "plot_server_url"), regions, settings, taskQueue);
			// alarmScheduler, motionTracker and locationFetcher each fill two constructor
			// parameters of BasicLocationService.
			locationScheduler = new BasicLocationService(new LocationProvider(context, taskQueue), regions, eventLogger,
					sessionInfo, clock, alarmScheduler, alarmScheduler, motionTracker, settings,
					new LocationDelayCalculator(motionTracker, regions, motionTracker, settings, entries, clock),
					locationFetcher, new LocationProcessor(regions, entries, sentStore, notificationHandler, settings, clock),
					taskQueue, locationFetcher, context);
			watchdog = new Watchdog(context, alarmScheduler, locationScheduler);
		}

		private static String string(Context context, String name)
		{
			// Resolves the string by name at run time; if the resource is missing, getIdentifier
			// returns 0, and getString(0) throws Resources.NotFoundException, so construction
			// fails.
			return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
		}
	}

	@Override
	public Clock a()
	{
		return parts.clock;
	}

	@Override
	public TaskQueue b()
	{
		return parts.taskQueue;
	}

	@Override
	public EventLogger c()
	{
		return parts.eventLogger;
	}

	@Override
	public AlarmScheduler d()
	{
		return parts.alarmScheduler;
	}

	@Override
	public LocationScheduler e()
	{
		return parts.locationScheduler;
	}

	@Override
	public NotificationHandler f()
	{
		return parts.notificationHandler;
	}

	@Override
	public SentStore g()
	{
		return parts.sentStore;
	}

	@Override
	public LocationFetcher h()
	{
		return parts.locationFetcher;
	}

	@Override
	public MotionTracker i()
	{
		return parts.motionTracker;
	}

	@Override
	public SessionInfo j()
	{
		return parts.sessionInfo;
	}

	@Override
	public Watchdog k()
	{
		return parts.watchdog;
	}

	@Override
	public Optional<PushRegistrar> l()
	{
		return Optionals.c();
	}

	@Override
	public PlotSettings m()
	{
		return parts.settings;
	}
}
