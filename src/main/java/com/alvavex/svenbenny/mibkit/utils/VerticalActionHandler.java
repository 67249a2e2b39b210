/*
 * Carries out media and popup actions for a rendered vertical and reports video use.
 * handleMediaAction chooses by the block's displayMode: 0 controls an inline video view, and 1 and
 * 2 open a full-screen player. Mode 3 drives the shared audio player and the playlist over
 * EventBus, and mode 4 only opens the block URI. The video routes call trackVideoEvent, which
 * posts an AnalyticsEvent on the default EventBus. The popup and block-item helpers change views
 * and model items in place and keep no state.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import de.greenrobot.event.EventBus;

public final class VerticalActionHandler
{
  /**
   * "play", "pause" and "stop" match ignoring case, and any other string acts as a toggle. Modes
   * 1, 2 and 4 ignore mediaAction, and displayMode values outside 0 to 4 do nothing.
   */
  public static void handleMediaAction(Context context, View vertical, final MediaPlayerController mediaPlayer, final MediaBlock mediaBlock, String mediaAction, final String vertical_name, final String issueid)
  {
    switch (mediaBlock.displayMode)
    {
    case 0:
    {
      // The view id is the positive hash of resourceName. The lookup tries this vertical first,
      // then the view held by ActiveViewHolder; if neither has it, the action is dropped without
      // tracking.
      AlvaVexVideoView videoView = (AlvaVexVideoView)vertical.findViewById(RenderUtils.positiveHash(mediaBlock.resourceName));
      if (videoView == null)
      {
        if (ActiveViewHolder.getInstance().view == null)
        {
          return;
        }
        videoView = (AlvaVexVideoView)ActiveViewHolder.getInstance().view.findViewById(RenderUtils.positiveHash(mediaBlock.resourceName));
        if (videoView == null)
        {
          return;
        }
      }
      if ("play".equalsIgnoreCase(mediaAction))
      {
        // An explicit play leaves the view unclickable and disabled, whereas the toggle branch
        // below re-enables it.
        videoView.setClickable(false);
        videoView.setEnabled(false);
        if (!videoView.isPlaying())
        {
          videoView.setVisibility(0);
          videoView.start();
          // Each start posts "Video Played" and then "Video Start", and every later call site
          // keeps that order.
          trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 0);

          trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 1);
        }

      }
      else if ("pause".equalsIgnoreCase(mediaAction))
      {
        if (videoView.isPlaying())
          videoView.pause();
      }
      else if ("stop".equalsIgnoreCase(mediaAction))
      {
        if (videoView.isPlaying())
        {
          // Stop acts only on a playing video: it hides the view (GONE) and calls replay(). A
          // paused video is left as it is.
          videoView.setVisibility(8);
          videoView.replay();
        }
      }
      else if (!(videoView.isPlaying()))
      {
        // Toggle: a video that is not playing is made clickable and started. A playing one
        // restarts through replay() when the block is muted and pauses otherwise.
        videoView.setClickable(true);
        videoView.setEnabled(true);
        videoView.setVisibility(0);
        videoView.start();
        trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 0);

        trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 1);
      } else {
        if (mediaBlock.muted)
          videoView.replay();
        else
          videoView.pause();
      }
      // The listener is registered after every action, whichever branch ran, and posts "Video
      // Complete" with the same ids.
      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
      {
        public void onCompletion(MediaPlayer mp)
        {
          trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 2);
        }
      });
      break;
    }
    case 1:
    {
      Intent i = new Intent(context, com.alvavex.svenbenny.mibkit.activities.MediaActivity.class);
      i.putExtras(MediaActivity.buildArguments(mediaBlock, issueid, vertical_name));
      i.addFlags(536870912);
      context.startActivity(i);

      trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 0);

      trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 1);

      break;
    }
    case 2:
    {
      String scheme = mediaBlock.getUri().getScheme();
      Intent intent;
      // A URI with no scheme or any scheme other than http/https is handed out as a content URI
      // from the app's FileProvider; web URIs are passed unchanged.
      if ((scheme == null) || ((!scheme.equalsIgnoreCase("http")) && (!scheme.equalsIgnoreCase("https"))))
      {
        intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(10485760 | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The content URI uses the authority <package>.provider and the URI's path as a File, and
        // the flags grant the receiving app read permission.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(mediaBlock.getUri().getPath())), "video/*");
      }
      else
      {
        intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(mediaBlock.getUri(), "video/*");
      }
      // With use_external_fullscreen_video on, an external player is tried first, and
      // MediaActivity takes over when no app handles the intent. With it off, the intent built
      // above goes unused.
      if (context.getResources().getBoolean(R.bool.use_external_fullscreen_video))
      {
        try
        {
          context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
          Intent i = new Intent(context, com.alvavex.svenbenny.mibkit.activities.MediaActivity.class);
          i.putExtras(MediaActivity.buildArguments(mediaBlock, issueid, vertical_name));
          context.startActivity(i);
        }
      }
      else
      {
        Intent i = new Intent(context, com.alvavex.svenbenny.mibkit.activities.MediaActivity.class);
        i.putExtras(MediaActivity.buildArguments(mediaBlock, issueid, vertical_name));
        context.startActivity(i);
      }

      trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 0);

      trackVideoEvent(issueid, vertical_name, mediaBlock.resourceName, 1);

      break;
    }
    case 3:
      // Autoplay blocks hand their URI, action and looping flag to the audio playlist over
      // EventBus before the local player is touched.
      if (mediaBlock.autoPlay)
      {
        AudioPlaylistEvent event = new AudioPlaylistEvent();
        event.mUri = mediaBlock.getUri();
        event.mAction = mediaAction;
        event.mLoop = mediaBlock.looping;
        EventBus.getDefault().post(event);
      }
      // The player is reopened only when it is unprepared or holds another URI, so repeating an
      // action on the same block keeps its position. A failed open is only logged, and the action
      // below still runs.
      if ((!mediaPlayer.prepared) || (!mediaBlock.getUri().equals(mediaPlayer.getUri())))
      {
        if (!(mediaPlayer.open(mediaBlock.getUri(), mediaBlock.looping, false, mediaBlock.muted)))
        {
          Logger.log("VerticalActionHandler", "Unable to initialize audio player");
        }

      }

      if ("play".equalsIgnoreCase(mediaAction))
      {
        // The playlist is told to pause before this player starts.
        Logger.log("VerticalActionHandler", "Sending pause playlist event");
        AudioPlaylistEvent event = new AudioPlaylistEvent();
        event.mAction = "pause";
        EventBus.getDefault().post(event);

        mediaPlayer.start();
      }
      else if ("pause".equalsIgnoreCase(mediaAction))
      {
        mediaPlayer.pause();
      }
      else if ("stop".equalsIgnoreCase(mediaAction))
      {
        mediaPlayer.stop();
      }
      else if (mediaPlayer.isPlaying())
      {
        // Toggle on a playing track: muted blocks restart from 0 and others pause. A track that is
        // not playing starts only when the block has no autoPlay.
        if (mediaBlock.muted)
        {
          mediaPlayer.seekTo(0);
          mediaPlayer.start();
        }
        else
        {
          mediaPlayer.pause();
        }
      } else {
        if (!(mediaBlock.autoPlay)) mediaPlayer.start();
      }
      break;
    case 4:
      // No action string applies here; the URI is opened with the fixed arguments shown.
      mediaPlayer.open(mediaBlock.getUri(), false, true, false, 0);
      break;
    }
  }
  
  /**
   * Hides every view whose block has a popup title equal to popupid, ignoring case. Views are
   * found by the positive hash of the block's popup key, and ones that are not found are skipped.
   * MODAL popups get GONE (8), which frees their layout space, while other types get INVISIBLE
   * (4), which keeps it. popupid must not be null.
   */
  public static void updatePopupVisibility(View vertical, Vertical mVertical, String popupid, PopupInfo.PopupType popupType)
  {
    ArrayList v = new ArrayList();
    ArrayList blocks = new ArrayList(mVertical.blocks.values());
    Iterator itBlocks = blocks.iterator();

    while (itBlocks.hasNext())
    {
      Block b = (Block)itBlocks.next();
      if ((b.popupInfo != null) && (popupid.equalsIgnoreCase(b.popupInfo.title)))
      {
        View view = vertical.findViewById(RenderUtils.positiveHash(b.getPopupKey()));
        v.add(view);
      }

    }

    Iterator itv = v.iterator();
    while (itv.hasNext())
    {
      View view = (View)itv.next();
      if (view != null)
      {
        if (popupType == PopupInfo.PopupType.MODAL)
          view.setVisibility(8);
        else
          view.setVisibility(4);
      }
    }
  }

  /**
   * A null or empty actionstring leaves the block untouched; otherwise every item gets the same
   * source.
   */
  public static void updateBlockItems(Block block, String actionstring)
  {
    if (TextUtils.isEmpty(actionstring))
    {
      return;
    }

    Iterator itItems = block.items.iterator();
    while (itItems.hasNext())
    {
      AbstractBlockItem item = (AbstractBlockItem)itItems.next();
      item.setSource(actionstring);
    }
  }

  /**
   * Types 0, 1 and 2 map to "Video Played", "Video Start" and "Video Complete". Any other value
   * still posts the event, with the description left as AnalyticsEvent sets it. The issue, article
   * and video id go in as parameters.
   */
  public static void trackVideoEvent(String mIssueId, String mVerticalName, String videoID, int videoeventtype)
  {
    AnalyticsEvent event = new AnalyticsEvent();

    if (videoeventtype == 0)
      event.mEventDescription = "Video Played";
    else if (videoeventtype == 1)
      event.mEventDescription = "Video Start";
    else if (videoeventtype == 2)
      event.mEventDescription = "Video Complete";

    event.mParameters.put("issue", mIssueId);
    event.mParameters.put("article", mVerticalName);
    event.mParameters.put("video id", videoID);

    EventBus.getDefault().post(event);
  }

  /**
   * Supplies a MediaPlayerController, the player type handleMediaAction takes.
   */
  public static abstract interface PlayerProvider {
    public abstract MediaPlayerController getPlayer();
  }
}
