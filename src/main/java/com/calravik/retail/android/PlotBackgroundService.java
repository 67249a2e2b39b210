/*
 * Runs the Plot work of the host app as an Android Service driven by intent actions, plus a bound
 * interface for showing notifications. onCreate must build the shared PlotComponents first,
 * because every later path reaches settings, location fetching, alarms and notification handling
 * through it. onStartCommand matches each action against names built by ActionNames.a and mostly
 * wraps the work in a Task handed to components.b(). List and status requests are answered with
 * broadcasts. A delayed stop, guarded by lock, is cancelled by every new start command and
 * re-armed by scheduleStop, so the service only stops after a quiet period.
 */
package com.calravik.retail.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Base64;

import com.calravik.retail.android.internal.scheduling.LocationFetcher;
import com.calravik.retail.android.internal.scheduling.LocationFetcher.FetchListener;
import com.calravik.retail.android.internal.scheduling.Task;
import com.calravik.retail.android.internal.model.push.PushMessage;
import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.PlotSettings;
import com.calravik.retail.android.internal.platform.json.message.parser.PayloadParser;
import com.calravik.retail.android.internal.platform.push.PushRegistrar;
import com.calravik.retail.android.internal.util.ActionNames;
import com.calravik.retail.android.internal.util.Completion;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background Service performing all actual work, supporting the Plot Interface.
 */
public final class PlotBackgroundService extends Service
{
	/**
	 * Kept as a field so the anonymous Task and listener classes below can reach the service as a
	 * Context.
	 */
	Context context = this;
	PlotComponents components;

	/**
	 * Handed to components.k().a and components.e().a as their completion callback, so finishing
	 * that work arms the delayed stop rather than stopping at once.
	 */
	final Completion stopListener = new Completion()
	{
		@Override
		public void a()
		{
			scheduleStop();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Components are built only when not already assigned, and from the application
			// context rather than the service itself.
			if (components == null)
			{
				Context applicationContext = context.getApplicationContext();
				components = new DefaultPlotComponents(applicationContext);
			}

			// Startup work is wrapped in a Task for components.b(); exceptions thrown while
			// building components are logged and not rethrown.
			components.b().a(new Task()
			{
				@Override
				public void a()
				{
					components.k().a();
				}
			});
		}
		catch (Exception unhandledException)
		{
			Logger.a(context, "Plot/PlotBackgroundService", "Unhandled exception in onCreate", unhandledException);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		try
		{
			// Any new command cancels a stop armed by an earlier command, so a burst of intents
			// keeps the service alive; the lock matches scheduleStop.
			synchronized (lock)
			{
				if (pendingStopTask != null)
				{
					pendingStopTask.cancel();
				}
			}

			// A null intent gives a null action, which matches no named action and falls through
			// to the location-alarm check further down.
			final String action = intent == null ? null : intent.getAction();

			if (ActionNames.a(context, "plot.internal.init_service").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						PlotSettings settings = components.m();

						// The value is set to true only when settings.a().b() is true and the
						// caller passed enable_on_first_run as true.
						if (!settings.a().b() || !intent.getBooleanExtra("enable_on_first_run", false))
						{
						}
						else
						{
							settings.a(true);
						}

						if (intent.hasExtra("small_icon"))
						{
							settings.d(intent.getIntExtra("small_icon", 0));
						}

						if (intent.hasExtra("accent_color"))
						{
							settings.e(intent.getIntExtra("accent_color", 0));
						}

						boolean needsRefresh = false;
						if (intent.hasExtra("cooldown_period"))
						{
							// A refresh is needed only when settings.u().b() is false and the
							// stored period is larger than the incoming one. For example, stored
							// 3600 and incoming 600 gives true, while 600 to 3600 gives false. The
							// new value is written in both cases.
							needsRefresh = !settings.u().b() && settings.u().a() > intent.getIntExtra("cooldown_period", 0);
							settings.c(intent.getIntExtra("cooldown_period", 0));
						}

						if (intent.hasExtra("public_token"))
						{
							Optional<String> currentToken = settings.c();
							String newToken = intent.getStringExtra("public_token");
							if (currentToken.b() || !currentToken.a().equals(newToken))
							{
								needsRefresh = true;
								// When settings.c().b() is false, the refresh moves into the
								// fetcher callback below, which also calls f().a() and
								// refreshLocationService. Clearing needsRefresh here avoids a
								// second refresh from this token change, though a later property
								// change can still set it.
								if (!currentToken.b())
								{
									components.b().a(new Task()
									{
										@Override
										public void a()
										{
											final LocationFetcher locationFetcher = components.h();
											locationFetcher.b(new FetchListener()
											{
												@Override
												public void a(boolean removed)
												{
													locationFetcher.e();
													components.f().a();
													refreshLocationService();
												}
											});
										}
									});
									needsRefresh = false;
								}
								// The token is stored whether or not the cleanup task ran, then
								// handed to the push registrar only when components.l() reports
								// one via b() being false.
								settings.b(newToken);
								Optional<PushRegistrar> pushRegistrarOptional = components.l();

								if (!pushRegistrarOptional.b())
								{
									pushRegistrarOptional.a().a(newToken);
								}
							}
						}

						if (intent.hasExtra("advertiser_id"))
						{
							Optional<String> current = settings.z();
							String newValue = intent.getStringExtra("advertiser_id");
							if (current.b() || !current.a().equals(newValue))
							{
								settings.l(newValue);
							}
						}

						if (intent.hasExtra("advertiser_opt_out"))
						{
							Optional<Boolean> current = settings.A();
							Boolean newValue = intent.getBooleanExtra("advertiser_opt_out", false);
							if (current.b() || !current.a().equals(newValue))
							{
								settings.c(newValue.booleanValue());
							}
						}

						if (intent.hasExtra("property"))
						{
							Map<String, String> current = settings.B();
							// The extra must be a String array holding the key at index 0 and the
							// value at index 1. An array with fewer than two elements throws, and
							// the outer catch logs it.
							String[] newValue = intent.getStringArrayExtra("property");
							String key = newValue[0];
							String value = newValue[1];

							// Only a new key or a changed value triggers the write, the
							// components.h().d() task and settings.g(true); resending an identical
							// pair does nothing.
							if (!current.containsKey(key) || !value.equals(current.get(key)))
							{
								needsRefresh = true;
								settings.a(key, value);
								settings.I();

								components.b().a(new Task()
								{
									@Override
									public void a()
									{
										Logger.a(context, "Plot/PlotBackgroundService", "Removing all loaded notifications because a segmentation property has changed.");
										components.h().d();
									}
								});

								settings.g(true);
							}
						}

						if (needsRefresh)
						{
							refreshLocationService();
						}
					}
				});

				// Init returns here, so it never reaches the location-alarm check or the later
				// action tests.
				return START_STICKY;
			}
			else if (ActionNames.a(context, "plot.internal.start_service").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						// The enable_service event is recorded only when settings.a().a(false)
						// gives false before the value is set to true below.
						if (!components.m().a().a(false))
						{
							Date now = components.a().a();
							components.c().a(components.j().a(), "enable_service", now);
						}

						Logger.a(context, "Plot/PlotBackgroundService", "Enabling Plot plugin.");

						components.m().a(true);
					}
				});
			}
			else if (ActionNames.a(context, "plot.internal.stop_service").equals(action))
			{
				AlarmScheduler alarmScheduler = components.d();

				String locationAction = ActionNames.a(context, "plot.internal.location_request");
				Intent activityIntent = new Intent(locationAction, null, context, PlotBackgroundService.class);
				// Requests the location_request PendingIntent with FLAG_CANCEL_CURRENT before the
				// settings change is queued.
				alarmScheduler.a(0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						if (components.m().a().a(false))
						{
							Date now = components.a().a();
							components.c().a(components.j().a(), "disable_service", now);
						}

						Logger.a(context, "Plot/PlotBackgroundService", "Disabling Plot plugin.");

						components.m().a(false);
						// The shutdown runs as a chain: the fetcher callback cancels the location
						// alarm, then a further Task calls k().b() and arms the delayed stop.
						components.h().b(new FetchListener()
						{
							@Override
							public void a(boolean removed)
							{
								cancelLocationAlarm();

								components.b().a(new Task()
								{
									@Override
									public void a()
									{
										components.k().b();
										scheduleStop();
									}
								});
							}
						});
					}
				});

				return Service.START_STICKY;
			}

			// Every action that did not return above (start_service, the list and clear actions,
			// clicks and push actions) passes through this watchdog-or-alarm check before its own
			// branch runs.
			if (ActionNames.a(context, "plot.internal.watchdog").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						if (components.m().a().a(false))
						{
							components.k().a(stopListener);
						}
					}
				});
			}
			else
			{
				// Refresh when no location alarm is pending or when the alarm itself fired
				AlarmScheduler alarmScheduler = components.d();
				String locationAction = ActionNames.a(context, "plot.internal.location_request");
				Intent activityIntent = new Intent(locationAction, null, context, PlotBackgroundService.class);
				// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a missing
				// alarm or the alarm's own action triggers a refresh. Any other action with an
				// alarm already armed skips it.
				if (alarmScheduler.a(0, activityIntent, PendingIntent.FLAG_NO_CREATE) == null ||
					ActionNames.a(context, "plot.internal.location_request").equals(action))
				{
					refreshLocationService();
				}
			}

			if (ActionNames.a(context, "plot.internal.list_notifications").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						// Reply broadcasts are restricted to this app's package with setPackage
						// and carry their list under the "value" extra.
						final ArrayList<FilterableNotification> geofences = components.h().a();
						Intent replyIntent = new Intent(ActionNames.a(context, "plot.internal.list_notifications_response"));
						replyIntent.setPackage(context.getPackageName());
						replyIntent.putParcelableArrayListExtra("value", geofences);
						context.sendBroadcast(replyIntent);
					}
				});
				return START_STICKY;
			}
			else if (ActionNames.a(context, "plot.internal.list_geotriggers").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						final ArrayList<Geotrigger> geomessages = components.h().b();
						Intent replyIntent = new Intent(ActionNames.a(context, "plot.internal.list_notifications_geotriggers"));
						replyIntent.setPackage(context.getPackageName());
						replyIntent.putParcelableArrayListExtra("value", geomessages);
						context.sendBroadcast(replyIntent);
					}
				});
				return START_STICKY;
			}
			else if (ActionNames.a(context, "plot.internal.list_sent_notifications").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						ArrayList<SentNotification> sentNotifications = components.g().c();
						Intent replyIntent = new Intent(ActionNames.a(context, "plot.internal.list_sent_notifications_response"));
						replyIntent.setPackage(context.getPackageName());
						replyIntent.putParcelableArrayListExtra("value", sentNotifications);
						context.sendBroadcast(replyIntent);
					}
				});
				return START_STICKY;
			}
			else if (ActionNames.a(context, "plot.internal.list_sent_geotriggers").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						ArrayList<SentGeotrigger> sentGeotriggers = components.g().d();
						Intent replyIntent = new Intent(ActionNames.a(context, "plot.internal.list_sent_geotriggers_response"));
						replyIntent.setPackage(context.getPackageName());
						replyIntent.putParcelableArrayListExtra("value", sentGeotriggers);
						context.sendBroadcast(replyIntent);
					}
				});
				return START_STICKY;
			}
			else if (ActionNames.a(context, "plot.internal.clear_sent_notifications").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						components.g().a();
					}
				});
				return START_STICKY;
			}
			else if (ActionNames.a(context, "plot.internal.clear_sent_geotriggers").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						components.g().b();
					}
				});
				return START_STICKY;
			}
			else if (ActionNames.a(context, "plot.internal.get_status").equals(action))
			{
				// The reply class name is read before queuing, and the reply is addressed to that
				// explicit component in this package rather than by package.
				final String replyToClass = intent.getStringExtra("replyToClass");
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						LocationFetcher fetcher = components.h();
						final String statusMsg = fetcher.c();

						Intent replyIntent = new Intent(ActionNames.a(context, "plot.internal.get_status_response"));
						replyIntent.setComponent(new ComponentName(context, replyToClass));
						replyIntent.putExtra("status", statusMsg);
						context.sendBroadcast(replyIntent);
					}
				});
				return START_STICKY;
			}
			else if (ActionNames.a(context, "plot.internal.clicked_notification").equals(action))
			{
				// Extras are copied into finals before queuing so the Task does not read the
				// intent later. The stop is armed right away, and onStartCommand cancels it if
				// more work arrives.
				final FilterableNotification notification = intent.getParcelableExtra("notification");
				final PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
				final boolean landingPage = intent.getBooleanExtra("landingPage", false);
				final boolean applink = intent.getBooleanExtra("applink", false);

				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						components.f().a(notification, pendingIntent, landingPage, applink);
					}
				});
				scheduleStop();
			}
			// Matched against a literal action string, not ActionNames.a, and as a separate if, so
			// it is checked after the click branch.
			if ("com.calravik.retail.android.plot.MarkGeotriggersHandled".equals(action))
			{
				// The class loader is set so the Geotrigger parcelables in the extras can be
				// unmarshalled. Both list extras must be present, or the loops below throw and the
				// outer catch logs it.
				intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
				ArrayList<Parcelable> handledGeotriggerParcelables = intent.getParcelableArrayListExtra("handled_geotriggers");
				final List<Geotrigger> handledGeotriggers = new ArrayList<>();
				for (Parcelable h : handledGeotriggerParcelables)
				{
					handledGeotriggers.add((Geotrigger) h);
				}


				ArrayList<Parcelable> allGeotriggerParcelables = intent.getParcelableArrayListExtra("all_geotriggers");
				final List<Geotrigger> allGeotriggers = new ArrayList<>();
				for (Parcelable h : allGeotriggerParcelables)
				{
					allGeotriggers.add((Geotrigger) h);
				}

				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						components.f().b(handledGeotriggers, allGeotriggers);
					}
				});
				scheduleStop();

			}

			if (ActionNames.a(context, "plot.internal.gcm_refresh").equals(action))
			{
				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						Optional<String> registrationToken = components.m().c();
						Optional<PushRegistrar> pushRegistrarOptional = components.l();

						// The stored token is re-sent only when settings.c().b() and
						// components.l().b() are both false.
						if (!registrationToken.b() && !pushRegistrarOptional.b())
						{
							pushRegistrarOptional.a().a(registrationToken.a());
						}
					}
				});
			}

			if (ActionNames.a(context, "plot.internal.gcm_service").equals(action))
			{
				// Process GCM-messages-event
				Bundle data = intent.getExtras();
				// The "plot" extra is Base64 text of a gzip-compressed JSON message. Decoding runs
				// on the calling thread before any Task is created, and an IOException from it
				// ends in the outer catch.
				String payloadBase64 = data.getString("plot");
				String payloadDecompressed = decompressPayload(payloadBase64);
				Optional<PushMessage> payload = parsePayload(payloadDecompressed);
				// A payload that fails to parse as JSON ends here without queuing any work.
				if (payload.b())
					return START_STICKY;
				final PushMessage message = payload.a();

				components.b().a(new Task()
				{
					@Override
					public void a()
					{
						LocationFetcher locationFetcher = components.h();
						// components.e().a() runs only when the fetcher's a(message) returns true.
						if (locationFetcher.a(message))
						{
							components.e().a();
						}
					}
				});
			}
		}
		catch (Exception unhandledException)
		{
			Logger.a(context, "Plot/PlotBackgroundService", "Unhandled exception in onStartCommand", unhandledException);
		}
		// Every path, including the exception path, returns START_STICKY.
		return START_STICKY;
	}

	/**
	 * Rebuilds the same location_request intent used elsewhere so the PendingIntent lookup matches
	 * the armed alarm.
	 */
	void cancelLocationAlarm()
	{
		String action = ActionNames.a(context, "plot.internal.location_request");
		Intent activityIntent = new Intent(action, null, context, PlotBackgroundService.class);

		AlarmScheduler alarmScheduler = components.d();

		// FLAG_UPDATE_CURRENT returns the existing PendingIntent or creates one. It is handed to
		// alarmScheduler.a and then cancelled itself, so later FLAG_NO_CREATE lookups return null.
		PendingIntent locationIntent = alarmScheduler.a(0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (locationIntent != null)
		{
			alarmScheduler.a(locationIntent);
			locationIntent.cancel();
		}
	}

	private static Optional<PushMessage> parsePayload(String payload)
	{
		try
		{
			JSONObject messageJson = new JSONObject(payload);
			// Only JSONException is mapped to Optionals.c(); other exceptions from PayloadParser.a
			// reach the caller.
			return new Present<>(PayloadParser.a(messageJson));
		}
		catch (JSONException ex)
		{
			return Optionals.c();
		}
	}

	private static String decompressPayload(String base64Data) throws IOException
	{
		byte[] payloadGzip = Base64.decode(base64Data, Base64.DEFAULT);
		// Buffers of four bytes or fewer return at once without being passed to GZIPInputStream.
		if (payloadGzip.length <= 4)
		{
			return "";
		}

		GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(payloadGzip));
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The loop variable starts at 0 so the body runs at least once. The loop copies one byte
		// per read until read returns -1, and the collected bytes are decoded as UTF-8.
		for (int value = 0; value != -1; )
		{
			value = gzipInputStream.read();
			if (value != -1)
			{
				byteArrayOutputStream.write(value);
			}
		}
		gzipInputStream.close();
		byteArrayOutputStream.close();

		return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
	}

	final void refreshLocationService()
	{
		components.b().a(new Task()
		{
			@Override
			public void a()
			{
				// components.i().a() runs on every refresh. Then, if settings.a().a(false) is
				// true, e().a gets stopListener, so the stop is armed when that work completes.
				// Otherwise the stop is armed directly.
				components.i().a();

				if (components.m().a().a(false))
				{
					components.e().a(stopListener, false);
				}
				else
				{
					scheduleStop();
				}
			}
		});
	}

	/**
	 * The current delayed stop and its timer; both are read and replaced only while holding lock.
	 */
	private TimerTask pendingStopTask = null;
	private Timer timer = null;
	private final Object lock = new Object();

	/**
	 * Each call cancels the previous stop and arms a new one 500 ms later. For example, calls at 0
	 * ms and 200 ms leave a single stop at 700 ms.
	 */
	final void scheduleStop()
	{
		synchronized (lock)
		{
			if (pendingStopTask != null)
			{
				pendingStopTask.cancel();
			}

			pendingStopTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// stopSelf is skipped when components.b().a() returns true; the timer cleanup
					// below still runs.
					if (!components.b().a())
					{
						stopSelf();
					}
					synchronized (lock)
					{
						// Only the most recent task tears down the timer. A superseded task that
						// was already running leaves the newer task and its timer in place.
						if (pendingStopTask == this)
						{
							timer.cancel();
							timer = null;
							pendingStopTask = null;
						}
					}
				}
			};

			// The timer is created lazily and discarded by its last task, so no Timer thread
			// remains while no stop is pending.
			if (timer == null)
			{
				timer = new Timer();
			}

			timer.schedule(pendingStopTask, 500L);
		}
	}

	/**
	 * Incoming lists are passed unchanged into a Task that calls components.f().a with both lists.
	 */
	private final IShowNotificationsService.Stub binder = new IShowNotificationsService.Stub()
	{
		@Override
		public void showNotifications(final List<FilterableNotification> notifications, final
		List<FilterableNotification> allNotifications)
		{

			components.b().a(new Task()
			{
				@Override
				public void a()
				{
					components.f().a(notifications, allNotifications);
				}
			});
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Only the ShowNotifications action receives the binder; any other bind request gets null.
		if ("com.calravik.retail.android.plot.ShowNotifications".equals(intent.getAction()))
		{
			return binder;
		}
		else
		{
			return null;
		}
	}

	@Override
	public void onDestroy()
	{
		try
		{
			components.b().a(new Task()
			{
				@Override
				public void a()
				{
					// The alarm survives destruction only while settings.a() equals a Present
					// holding TRUE; an absent value or false cancels it.
					if (!components.m().a().equals(new Present<>(Boolean.TRUE)))
					{
						cancelLocationAlarm();
					}
				}
			});

			super.onDestroy();
		}
		catch (Exception unhandledException)
		{
			Logger.a(context, "Plot/PlotBackgroundService", "Unhandled exception in onDestroy", unhandledException);
		}
	}
}
