package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.adapters.IssuePagerAdapter;
import com.alvavex.svenbenny.mibkit.blockview.BlockViewBuilder;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import java.util.HashSet;

/**
 * Decides per touch whether to take events for the pager or leave them to the overlay's children.
 */
public class OverlayViewPager extends ViewPager {
	private static final String LOG_TAG = OverlayViewPager.class.getSimpleName();
	/**
	 * Static, so the stealing state is shared by all instances.
	 */
	private static boolean stealingTouches = true;
	/**
	 * 0 means the touch is on the overlay, 1 means outside; passed to
	 * deckViewPager.shouldPassThrough.
	 */
	private int touchState = 0;

	public OverlayViewPager(Context context) {
		this(context, null);
	}

	public OverlayViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	  if (isOverlayTouch(ev)) {
		  touchState = 0; //isOverlay
	  } else {
		  touchState = 1; //isOutsideUp
	  }

		//fetch the tower from this
		final TowerScrollView towerView = (TowerScrollView) findViewById(AppResources.Ids.TowerView);

		//the deckviewpager
		final DeckViewPager deckViewPager = (DeckViewPager) findViewById(AppResources.Ids.deckViewPager);

		// Cast holds because setAdapter only accepts IssuePagerAdapter.
		final VerticalFragment currentVerticalFragment = ((IssuePagerAdapter) getAdapter()).getFragmentAt(getCurrentItem());

		// With no visible tower or deck holding children, events go to children untouched.
		if ((towerView.getVisibility() == View.VISIBLE && towerView.getChildCount() != 0) ||
		    (deckViewPager.getVisibility() == View.VISIBLE && deckViewPager.getChildCount() != 0)) {
		} else {
			Logger.v(LOG_TAG, "overlay has neither tower or deck");
			 return false;
		}

        // After a DOWN cleared the flag, MOVEs are left to the children and UP re-arms stealing;
        // any other action re-arms and goes on to the checks below.
        if (stealingTouches == false) {
        	if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            	Logger.v(LOG_TAG, "Steal " +ev.getAction()+" finished "+stealingTouches);
        		return false;
        	} else if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
        		//stop stealing, stop trying
        		stealingTouches = true;
            	Logger.v(LOG_TAG, "Steal " +ev.getAction()+" finished "+stealingTouches);
        		return false;
        	} else {
        		stealingTouches = true;
            	Logger.v(LOG_TAG, "Reset, finished "+stealingTouches);
        	}
        }

        //check where we tapped, on the tower or outside?
			boolean isB = false;

			//are we in B?
			if(currentVerticalFragment.towerView == null)
			{
				// Both branches make isB the negation of a tower hit test: on the fragment's own
				// tower when it has one, otherwise on the tower found here.
				if(towerView.resolveTapTarget(ev))
				{ //not band B!
					isB = false;
				}else
				{ //band B!
					isB = towerView.resolveTapTarget(ev);
					isB = (isB != true);
				}

			}else
			{ //not fragment view!
				isB = currentVerticalFragment.towerView.resolveTapTarget(ev);
				isB = (isB != true);
			}

	        if (stealingTouches == true)
	        {
		        // Passes through only when all four tests agree; otherwise a DOWN hands the rest
		        // of the gesture to the children until UP.
		        if (towerView.resolveTapTarget(ev) && deckViewPager.shouldPassThrough(ev, touchState) && !isB && isOverlayTouch(ev)) {
		        	//disregard this and dont steal touches
		        } else {
		        	//stealing touch
		        	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
		        		stealingTouches = false;
			        	Logger.v(LOG_TAG, "First down, Steal " +ev.getAction()+" finished "+stealingTouches);
		        		//from here down no steal until over
		        		return false;
			        }
		        }
	        }

	    	//we're just passing along at this point so the child views can get the touches
	    	Logger.v(LOG_TAG, "Send along " +ev.getAction()+" finished "+stealingTouches);
	    	((IssueViewPager) ((View) getParent().getParent()).findViewById(AppResources.Ids.pager)).onTouchEvent(ev);
	        // Every other event is forwarded to the IssueViewPager and intercepted here.
	        return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // Here we just record whether the touch is on the overlay and return false afterwards
	    if (isOverlayTouch(ev)) {
	    	touchState = 0; //isOverlay
	    } else {
	    	touchState = 1; //isOutsideUp
	    }

	    // Never consumes; only records where the touch fell.
	    return false;
	}

	private boolean isOverlayTouch(MotionEvent event) {
		//assume we have to deal with it
	    //check if we have clickable children under our fingers
	    ViewGroup overlay = (OverlayViewPager) findViewById(AppResources.Ids.overlay);
	    // Stays true unless a clickable area, opaque image pixel or web view lies under the
	    // finger.
	    boolean isOverlay = true;

	    //next check if we have views under it
	 	ClickableAreaBlock.ClickableAreaView _clickableView = (ClickableAreaBlock.ClickableAreaView) MibUtils.findViewAt(overlay, event, ClickableAreaBlock.ClickableAreaView.class, 0);
	    //checks the hit, if we are in the overlay at all somehow
	 	if (_clickableView != null) {

		 	HashSet<String> popupTriggerIds = BlockViewBuilder.popupTriggerIds;
			HashSet<String> popupIds = BlockViewBuilder.shownPopupIds;

			//run a loop through the triggers to see if we match with any of them
			for(String popupTriggerId : popupTriggerIds) {

			    View clickTarget = BlockViewBuilder.popupTriggerViews.get(popupTriggerId);

			    //see if popup trigger is on top of our previous object
			    if (clickTarget != null && clickTarget.getId() == _clickableView.getId()) {
			    	//we are trying to click on the trigger, that is: not in overlay
			        return false;
			    }

			 }

			//now this object may belong to a popup that is shown.
			//first find the popup that is open, then check if the
			//object is backwards or frontwards
			for (String popId : popupIds) {
				//popupid
				View popupView = BlockViewBuilder.popupViews.get(popId);

				for (int q = 0; q < overlay.getChildCount(); q++) {
					// Popup children are found by the positive hash of the popup id used as view
					// id.
					View match = overlay.getChildAt(q).findViewById(RenderUtils.positiveHash(popId));
					//view to compare with

					if (match != null && popupView != null) {

						//then compare to actual object
						Rect viewRect = new Rect();
						match.getGlobalVisibleRect(viewRect);
						Rect clickRect = new Rect();
						_clickableView.getGlobalVisibleRect(clickRect);
						// intersect overwrites viewRect with the overlap; only the boolean result
						// is used.
						boolean intersects = viewRect.intersect(clickRect);

						// A clickable area lying under a hidden popup counts as an overlay touch.
						if (intersects && match.getVisibility() == View.INVISIBLE) {
							return true;
					    }
					}
				}
			}

		 	isOverlay = false;
	    }

	    //then see if an image is being clicked upon
	    ImageView _imageView = (ImageView)MibUtils.findViewAt(overlay, event, ImageView.class, 0);
	    if (_imageView != null && MibUtils.isTouchOnVisiblePixel(_imageView, event)) {
	        isOverlay = false;
	    }

	    //then see if any web-views is being clicked upon
	    WebView _webView = (WebView)MibUtils.findViewAt(overlay, event, WebView.class, 0);
	    if (_webView != null) {
	        isOverlay = false;
	    }

	    return isOverlay;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
        if (!IssuePagerAdapter.class.isInstance(adapter)) {
            // onInterceptTouchEvent casts the adapter to IssuePagerAdapter, so any other type is
            // rejected here.
            throw new IllegalArgumentException("Adapter must be of type OverlayAdapter");
        }
        super.setAdapter(adapter);
    }


}
