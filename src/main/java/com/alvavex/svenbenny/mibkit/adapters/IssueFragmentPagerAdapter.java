/*
 * Supplies one pager page per vertical in the issue's verticals list. When a user id is present
 * and the vertical is not yet downloaded, the page is a VerticalFragment2, and a
 * DownloadVerticalEvent is posted for it on the default EventBus. Otherwise the page is a
 * VerticalFragment that reads from the issue's verticals path. Pages that are VerticalFragment
 * instances are cached by position when instantiated, dropped when destroyed and rebuilt from the
 * saved bundle on restore, so getFragmentAt only returns pages the pager currently holds.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment2;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

public class IssueFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private static String logTag = "IssueViewerAdapter";
	private Context context;
	private ArchiveHost listener;
	private MIBIssue issue;
	/**
	 * Position to page cache, filled only by instantiateItem and restoreState, and only with
	 * results that are VerticalFragment instances.
	 */
	private SparseArray<VerticalFragment> fragments;
	private FragmentManager fragmentManager;
	private String userId;
	private String token;

	public IssueFragmentPagerAdapter (FragmentManager fragmentManager, MIBIssue issue, ArchiveHost listener,
			Context context, String userId, String token){
		super(fragmentManager);
		this.fragmentManager = fragmentManager;

		this.issue = issue;
		this.listener = listener;
		this.fragments = new SparseArray<VerticalFragment>();
		this.context = context;
		this.userId = userId;
		this.token = token;
		
	}

	@Override
	public final Fragment getItem(int index) {
        Logger.debug(logTag, "getItem: " + index);

        VerticalListElement vListElement = issue.verticals.get(index);
		// With a null userId the full VerticalFragment is always built, whatever the download
		// state.
		if(userId != null && !MIBDownloadService.isVerticalDownloaded(issue.issueUrl, vListElement.link)) {
			// The last two arguments derive from the count: with 5 verticals and index 1 they are
			// 4 and 8.
			VerticalFragment2 vFragment = VerticalFragment2.newInstance(vListElement.name, vListElement.link, issue.scrollLocked, index, issue.issueUrl, userId, token, getCount() - index, getCount()+3);
            // The event carries the new fragment itself and the same count-minus-index value given
            // to newInstance.
            EventBus.getDefault().post(new DownloadVerticalEvent(userId, token, issue.issueUrl, vListElement.link, vFragment, getCount() - index));
            return vFragment;
        } else {
            // For example, issueUrl "X" and link "v1" give the path "X/verticals/v1".
            String path = issue.issueUrl + "/verticals/" + vListElement.link;
            IssueSize suppliedSize = new IssueSize(issue.issueHeight, issue.issueWidth);

            return VerticalFragment.newInstance(index, path, listener, issue.issueGuid, issue.issueUrl, issue.zoom, vListElement.name, suppliedSize,
                    issue.deckViewSlideIndicatorsDisabled, issue.scrollLocked, issue.navigationEnabled, issue.version, issue.orientation, issue);
        }
	}

	@Override
	public final int getCount() {
		if (this.issue != null){
			return this.issue.verticals.size();
		} else {
			return 0;
		}
	}

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        Logger.debug(logTag, "destroyItem p: " + position + " o: " + object.toString()); 
        super.destroyItem(container, position, object);
        // The cache entry is removed whatever the page type, so getFragmentAt(position) returns
        // null afterwards.
        this.fragments.remove(position);

        // The vertical link is read by position, so position must still be a valid index into
        // issue.verticals here.
        if(VerticalFragment2.class.isInstance(object)) {
            EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, (VerticalFragment2) object, this.userId, issue.verticals.get(position).link));
        }
    }

    public final VerticalFragment getFragmentAt(int index) {
        return this.fragments.get(index);
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and recreate VerticalFragment2 pages on
        // notifyDataSetChanged, while other pages are kept.
        if(VerticalFragment2.class.isInstance(object)) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }

	@Override
	public final Object instantiateItem(ViewGroup container, int p) {
        Logger.debug(logTag, "instantiateItem " + p);

        // The superclass either reuses an existing fragment or builds one through getItem.
        Object result = super.instantiateItem(container, p);

        if(VerticalFragment.class.isInstance(result)) {
			VerticalFragment f = (VerticalFragment)result;
			// The bookmark listener is set through a static setter on every instantiation, not on
			// the instance.
			VerticalFragment.setBookmarkListener(this.listener);
			fragments.put(p, f);
		}
		return result; 
	}

	@Override
	public final void restoreState (Parcelable state, ClassLoader cl) {
		// The superclass restores its fragments first, so the manager can resolve the keys read
		// below.
		super.restoreState(state, cl);

		if (state != null) {
			Bundle bundle = (Bundle)state;
			// Cleared before refilling so positions from before the restore do not linger.
			this.fragments.clear();

			for (String key : bundle.keySet()) {
				if (key.startsWith("f")) {
					// A key such as "f3" gives position 3.
					int index = Integer.parseInt(key.substring(1));

					Fragment f = this.fragmentManager.getFragment(bundle, key);

					if (f != null && VerticalFragment.class.isInstance(f)) {
						this.fragments.put(index, (VerticalFragment)f);
					}
				}
			}
		}
	}
	
}
