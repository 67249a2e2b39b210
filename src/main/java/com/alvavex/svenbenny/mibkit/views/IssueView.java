/*
 * Hosts issue content and routes download requests from the event bus to MIBDownloadService. It
 * registers with the default EventBus and binds to the service while attached to a window. Events
 * that arrive before the service binder is available are queued. Once onServiceConnected supplies
 * the binder, they are replayed in arrival order, download requests first, and later events go
 * straight to the service.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class IssueView extends RelativeLayout implements ServiceConnection
{
    /**
     * Non-null only between onServiceConnected and a disconnect or detach; the onEvent methods
     * queue their events while it is null.
     */
    private DownloadBinder mBinder;

    /**
     * Holds events received while unbound; these lists are not cleared on detach, so queued events
     * carry over to the next connection.
     */
    private List<DownloadVerticalEvent> mPendingDownloadEvents = new ArrayList<DownloadVerticalEvent>();
    private List<VerticalDownloadListenerEvent> mPendingListenerEvents = new ArrayList<VerticalDownloadListenerEvent>();

    public IssueView(Context context)
    {
        this(context, null);
    }

    public IssueView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public IssueView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Registration happens at construction and again on each attach after a detach, so events
        // can arrive while unbound and then get queued.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The view is already registered from construction, so only a re-attach after a detach
        // needs to register again; EventBus throws on a second registration of the same
        // subscriber.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }

        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // onServiceConnected.
        getContext().bindService(new Intent(getContext(), MIBDownloadService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        EventBus.getDefault().unregister(this);

        // unbindService does not call onServiceDisconnected, so the binder is cleared here to make
        // later events queue.
        getContext().unbindService(this);
        mBinder = null;

        super.onDetachedFromWindow();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The binder must be set before replaying; otherwise onEvent would add each event back
        // into the list being iterated. Each list is cleared only after its loop finishes.
        mBinder = (DownloadBinder) service;

        for (DownloadVerticalEvent downloadEvent : mPendingDownloadEvents)
        {
            onEvent(downloadEvent);
        }

        mPendingDownloadEvents.clear();

        for(VerticalDownloadListenerEvent listenerEvent : mPendingListenerEvents)
        {
            onEvent(listenerEvent);
        }

        mPendingListenerEvents.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        mBinder = null;
    }

    public void onEvent(DownloadVerticalEvent event)
    {
        if(mBinder == null)
        {
            mPendingDownloadEvents.add(event);
        }
        else
        {
            // Every field of the event is passed to the service unchanged.
            mBinder.service.startVerticalDownload(event.getIssueUrl(), event.getUserAgent(), event.getDownloadDirectory(), event.getVerticalLink(), event.getListener(), event.getPriority());
        }
    }

    public void onEvent(VerticalDownloadListenerEvent event)
    {
        if(mBinder == null)
        {
            mPendingListenerEvents.add(event);
        }
        else
        {
            // Action 0 adds the listener and 1 removes it; any other action is dropped without
            // effect.
            if(event.getAction() == 0)
            {
                mBinder.service.addVerticalListener(event.getIssueUrl(), event.getVerticalLink(), event.getListener());
            }
            else if(event.getAction() == 1)
            {
                String issueUrl = event.getIssueUrl();
                String verticalLink = event.getVerticalLink();
                MIBDownloadService.DownloadListener listener = event.getListener();
                // Listeners are kept per issue URL and vertical link
                CopyOnWriteArraySet<MIBDownloadService.DownloadListener> listeners = mBinder.service.listenersByVertical.get(issueUrl + verticalLink);
                // When no listener set exists for this key, there is nothing to remove.
                if(listeners != null)
                {
                    listeners.remove(listener);
                }
            }
        }
    }
}
