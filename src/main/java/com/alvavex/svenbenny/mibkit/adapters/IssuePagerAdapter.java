/*
 * Supplies a view pager with one VerticalFragment page per entry in the issue's overlay list, and
 * keeps a map from position to fragment for the pages that currently exist. instantiateItem fills
 * the map, destroyItem removes each position, and restoreState rebuilds it from saved pager state,
 * so getFragmentAt can hand out live fragments. getItemPosition makes every page rebuild on
 * notifyDataSetChanged.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;

/**
 * Adapter, der für jedes Vertikal der Ausgabe ein Fragment im View-Pager liefert.
 */
public class IssuePagerAdapter extends FragmentStatePagerAdapter {

	private static String logTag = "c";

	/**
	 * Live fragments keyed by pager position. It holds only positions between instantiateItem and
	 * destroyItem, plus those recovered in restoreState.
	 */
	private SparseArray<VerticalFragment> fragments;
	private MIBIssue issue;

	/**
	 * Kept so restoreState can resolve the fragment references stored in the saved bundle.
	 */
	private FragmentManager fragmentManager;

	public IssuePagerAdapter(FragmentManager fragmentManager, MIBIssue issue) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		this.issue = issue;
		fragments = new SparseArray<VerticalFragment>();
	}

	@Override
	public final Fragment getItem(int position) {
		Logger.debug(logTag, "getItem: " + position);

		// The overlay's link is used twice: raw, as the vertical id for findVerticalValue, and
		// appended to the issue URL, so issueUrl "x" and link "v1" give "x/verticals/v1".
		String verticalUrl = issue.overlays.get(position).link;
		String verticalId = verticalUrl;
		verticalUrl = issue.issueUrl + "/verticals/" + verticalUrl;

		IssueSize issueSize = new IssueSize(issue.issueHeight, issue.issueWidth);

		// Erzeugt Fragment.
		float vertScrolledPos = 0;

		return VerticalFragment.newInstance(position, verticalUrl, null,
				issue.issueGuid, issue.issueUrl, vertScrolledPos,
				issue.findVerticalValue(verticalId), issueSize,
				issue.deckViewSlideIndicatorsDisabled, issue.scrollLocked,
				false, issue.version, issue.orientation, true, issue);
	}

	@Override
	public final int getCount() {
		// There are zero pages when the issue or its overlay list is null or empty, so getItem is
		// never asked for a position then.
		if (issue != null && issue.overlays != null && issue.overlays.size() > 0) {
			return issue.overlays.size();
		} else {
			return 0;
		}
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		fragments.remove(position);
		Logger.debug(logTag, "destroyItem " + position);
	}

	/**
	 * Liefert das Fragment an der Position, sonst das Fragment an der letzten
	 * Position.
	 * 
	 * @return VerticalFragment oder null falls auch dort noch kein Fragment
	 *         erzeugt wurde
	 */
	public final VerticalFragment getFragmentAt(int position) {
		// A position with no live fragment falls back to the entry for the last page, getCount() -
		// 1. With a count of zero that looks up -1, which yields null.
		if (fragments.get(position) == null) {
			return fragments.get(getCount() - 1);

		} else {
			return fragments.get(position);
		}
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		VerticalFragment fragment = (VerticalFragment) super.instantiateItem(
				container, position);

		if (fragment != null) {
			fragment.getView();
		}

		Logger.debug(logTag, "instantiateItem " + position);
		// add the fragment to the sparse array using the current position
		fragments.put(position, fragment);

		return fragment;
	}

	@Override
	public final void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
		if (state != null) {
			Bundle bundle = (Bundle) state;
			// The map is cleared first so that no positions from before the restore survive.
			fragments.clear();
			// Each key starting with "f" is read as "f" followed by a position. For example, "f3"
			// maps position 3 to the fragment the manager restores from that entry, and all other
			// keys are ignored.
			for (String s : bundle.keySet()) {
				if (s.startsWith("f")) {
					int index = Integer.parseInt(s.substring(1));
					VerticalFragment f = (VerticalFragment) fragmentManager
							.getFragment(bundle, s);
					if (f != null) {
						fragments.put(index, f);
					}
				}
			}
		}
	}

	@Override
	public final int getItemPosition(Object object) {
		// Alle Seiten bei notifyDataSetChanged neu aufbauen.
		return POSITION_NONE;
	}
}
