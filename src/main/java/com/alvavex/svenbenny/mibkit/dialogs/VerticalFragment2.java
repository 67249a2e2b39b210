/*
 * Loading page for one vertical of an issue. It is built from Bundle arguments, listens on the
 * EventBus and requests the vertical's download each time a vertical is selected. It passes itself
 * as the download listener, so progress and error callbacks drive a progress bar or an error
 * frame, and completion is passed on as an event with the vertical's position. Download priority
 * depends on how close the selected position is to this vertical. Taps and long presses on the
 * page are forwarded as events.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import de.greenrobot.event.EventBus;

/**
 * Loading page for a vertical. Shows the download progress, or an error with a retry button,
 * and requests the download of the vertical when it gets selected.
 */
public class VerticalFragment2 extends Fragment implements MIBDownloadService.DownloadListener {

  /**
   * Constructs a new instance of this {@link Fragment}.
   * @param verticalName The name shown for the vertical.
   * @param content The link of the vertical.
   * @param useCompactLayout Does the layout for this fragment have to fit a small area
   * @param verticalPosition The position of this vertical
   * @param tabPath The issue path
   * @return The created {@link VerticalFragment2}.
   */
  public static VerticalFragment2 newInstance(String verticalName,
                                              String content,
                                              boolean useCompactLayout,
                                              int verticalPosition, String tabPath,
                                              String issueUrl,
                                              String userAgent, int basePriority, int topPriority) {
    // Everything goes into the arguments, so the framework can recreate the fragment from them.
    // onCreate reads back the same keys.
    VerticalFragment2 fragment = new VerticalFragment2();
    Bundle arguments = new Bundle();
    arguments.putString("vertical_name", verticalName);
    arguments.putString("vertical_link", content);
    arguments.putBoolean("is_compact", useCompactLayout);
    arguments.putString("issue_path", tabPath);
    arguments.putInt("vertical_position", verticalPosition);
    arguments.putString("issue_url", issueUrl);
    arguments.putString("user_agent", userAgent);
    // basePriority is stored under "priority", and onCreate reads it into both activePriority and
    // basePriority.
    arguments.putInt("priority", basePriority);
    arguments.putInt("highest_priority", topPriority);
    fragment.setArguments(arguments);
    return fragment;
  }

  private boolean compact;
  private String verticalName;
  private String issuePath;
  private int verticalPosition;
  private View downloadFrame;
  private View errorFrame;
  private TextView errorReason;
  private String verticalLink;
  private String issueUrl;
  private String userAgent;
  /**
   * Recomputed on each selection, starting from basePriority and highestPriority.
   */
  private int activePriority;
  private int basePriority;
  private int highestPriority;

  /**
   * Initializes the Fragment from the passed {@link Bundle} arguments.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Called to do initial creation of a fragment. This is called after onAttach(Activity)
    // and before onCreateView(LayoutInflater, ViewGroup, Bundle).
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();
    // Arguments are required, so a fragment built without newInstance fails here.
    if (arguments == null) {
      throw new IllegalArgumentException("Arguments cannot be null");
    }

    compact = arguments.getBoolean("is_compact", false);

    verticalName = arguments.getString("vertical_name");

    issuePath = arguments.getString("issue_path");
    verticalPosition = arguments.getInt("vertical_position");

    verticalLink = arguments.getString("vertical_link");

    issueUrl = arguments.getString("issue_url");
    userAgent = arguments.getString("user_agent");

    activePriority = arguments.getInt("priority");
    highestPriority = arguments.getInt("highest_priority");

    // Keeps the starting priority, so each selection event can reset to it before raising it.
    basePriority = activePriority;

    // Registered from creation until onDestroy, so selection events can arrive while no view
    // exists yet. showErrorReason guards against that case.
    EventBus.getDefault().register(this);
  }

  /**
   * Initializes the view of this {@link VerticalFragment2}
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int layoutId = AppResources.Layouts.vertical_loading;
    View layout = inflater.inflate(layoutId, container, false);
    int boxId = AppResources.Ids.vertical_loading_frame;
    View box = layout.findViewById(boxId);
    // Tap and long press on the page are only forwarded as events, and the long press reports
    // itself as handled.
    box.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        EventBus.getDefault().post(new SingleTapEvent());
      }
    });
    box.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        EventBus.getDefault().post(new LongPressEvent());
        return true;
      }
    });

    // In the full-size layout in portrait, adds half the difference between the screen sides to
    // the left and right padding: 1080 by 1920 pixels gives p = 420 on each side.
    if (!compact) {
      int width = getResources().getDisplayMetrics().widthPixels;
      int height = getResources().getDisplayMetrics().heightPixels;
      boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
      if (portrait) {
        int p = Math.abs(height - width) / 2;
        int left = box.getPaddingLeft();
        int top = box.getPaddingTop();
        int right = box.getPaddingRight();
        int bottom = box.getPaddingBottom();
        box.setPadding(left + p, top, right + p, bottom);
      }
    }

    TextView nameText = (TextView) layout.findViewById(AppResources.Ids.vertical_name);
    nameText.setText(verticalName);

    ProgressBar progressBar = (ProgressBar) layout.findViewById(AppResources.Ids.progress_bar);
    // Stays indeterminate until onProgress reports a known total.
    progressBar.setIndeterminate(true);

    downloadFrame = layout.findViewById(AppResources.Ids.download_frame);
    errorFrame = layout.findViewById(AppResources.Ids.error_frame);
    // errorReason is looked up inside errorFrame, so it has to be a child of that frame.
    errorReason = (TextView) errorFrame.findViewById(AppResources.Ids.error_reason);
    Button retryButton = (Button) layout.findViewById(AppResources.Ids.retry_button);

    // The retry button is optional in the layout. A retry requests the download at highestPriority
    // and passes no listener, unlike the request made in onEvent.
    if (retryButton != null) {
      retryButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          EventBus.getDefault().post(new DownloadVerticalEvent(issueUrl,
              userAgent,
              issuePath,
              verticalLink,
              null, highestPriority));
        }
      });
    }

    // Shows the no-connection error right away when offline. The download frame comes back only
    // with a later onProgress.
    if (!isNetworkAvailable()) {
      showErrorReason(1);
    }

    return layout;
  }

  /**
   * Shows the error frame. Reason 1: no connection, 2: download failed, anything else: loading failed.
   */
  void showErrorReason(int reason) {
    // Returns without change while any of the views is still unset, for example when the error is
    // requested before onCreateView.
    if ((errorReason == null) || (downloadFrame == null) || (errorFrame == null)) {
      return;
    }

    downloadFrame.setVisibility(View.GONE);
    errorFrame.setVisibility(View.VISIBLE);
    // Case 3 and the default case show the same text.
    switch (reason) {
      case 1:
        errorReason.setText(AppResources.Strings.vertical_download_no_connection);
        break;
      case 2:
        errorReason.setText(AppResources.Strings.vertical_download_failed);
        break;
      case 3:
        errorReason.setText(AppResources.Strings.vertical_loading_failed);
        break;
      default:
        errorReason.setText(AppResources.Strings.vertical_loading_failed);
        break;
    }
  }

  /**
   * Cleanup views and other resources.
   */
  @Override
  public void onDestroy() {
    // Stops event delivery, then posts an event that carries this fragment together with its issue
    // URL and link.
    EventBus.getDefault().unregister(this);
    EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, this, issueUrl, verticalLink));
    super.onDestroy();
  }

  @Override public final void onComplete(String url) {
    // Passes on the completion with this vertical's issue URL, link and position. The url argument
    // is not used.
    EventBus.getDefault().post(new VerticalDownloadedEvent(issueUrl, verticalLink, verticalPosition));
  }

  @Override public final void onError(String url, final int resultCode) {
    final Activity activity = getActivity();
    // Callbacks arriving after the fragment has left its activity are dropped, since there is no
    // activity to post to.
    if (isDetached() || isRemoving() || (activity == null)) {
      return;
    }

    // Views may only change on the UI thread, so the update is posted there. The connection is
    // checked again to choose between no connection (1) and download failed (2).
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        boolean isConnected = isNetworkAvailable();
        showErrorReason(isConnected ? 2 : 1);
      }
    });
  }

  @Override public final void onProgress(String url, final long downloaded, final long total) {
    final Activity activity = getActivity();
    if (isDetached() || isRemoving() || (activity == null)) {
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        View root = getView();
        // getView is null once the view is destroyed, and late updates are then ignored.
        if (root != null) {
          // A progress report replaces any error shown earlier, e.g. after a retry, by bringing
          // the download frame back.
          if (downloadFrame.getVisibility() != View.VISIBLE) {
            downloadFrame.setVisibility(View.VISIBLE);
            errorFrame.setVisibility(View.GONE);
          }
          ProgressBar progressBar = (ProgressBar) root.findViewById(AppResources.Ids.progress_bar);
          // A total of -1 keeps the bar indeterminate and leaves the percentage text unchanged.
          if (total == -1) {
            progressBar.setIndeterminate(true);
          } else {
            progressBar.setIndeterminate(false);
            progressBar.setMax((int) total);
            progressBar.setProgress((int) downloaded);
            // Example: 512 of 2048 gives 25.0, shown as "25.00%".
            float progress = (float) downloaded / total * 100.0F;

            TextView progressText = (TextView) root.findViewById(AppResources.Ids.progress_text);
            progressText.setText(String.format("%.2f%%", progress));
          }
        }
      }
    });
  }

  /**
   * Reports false when detached, when there is no connectivity service or when there is no active
   * network. A network that is still connecting counts as available.
   */
  private boolean isNetworkAvailable() {
    final Activity activity = getActivity();
    if (activity != null) {
      ConnectivityManager cm =
              (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
      }
    }
    return false;
  }

  /**
   * EventBus calls this on each VerticalSelectedEvent. When offline, it shows the no-connection
   * error and requests nothing.
   */
  public void onEvent(final VerticalSelectedEvent selectedEvent) {
    if (!isNetworkAvailable()) {
      Activity activity = getActivity();
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            showErrorReason(1);
          }
        });
      }
      return;
    }

    // The selected vertical gets highestPriority, its direct neighbours get highestPriority - 1,
    // and every other vertical gets basePriority. With highest 10, selection 5 and this vertical
    // 4, the test 3 < 4 < 7 holds, delta is 1 and the priority is 9. For vertical 3 the test 3 < 3
    // fails and the base priority is used.
    activePriority = basePriority;
    if (selectedEvent.mPosition == verticalPosition) {
      activePriority = highestPriority;
    } else if (selectedEvent.mPosition - 2 < verticalPosition && selectedEvent.mPosition + 2 > verticalPosition) {
      int delta = Math.abs(selectedEvent.mPosition - verticalPosition);
      activePriority = highestPriority - delta;
    }
    // Passes this fragment as the download listener of the request, along with the priority just
    // computed.
    EventBus.getDefault().post(new DownloadVerticalEvent(issueUrl, userAgent, issuePath, verticalLink, this, activePriority));
  }
}
