package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Only type, unitId and config survive parceling; the ad views, request and activity are rebuilt
 * by createView.
 */
public class AdBlock extends AbstractBlockItem {
	
	/*
	 * Constructor/Destructor
	 ************************************************************/
	
	public AdBlock() {
		type = null;
		unitId = null;
		config = null;
	}
	
	/**
	 * The read order must match writeToParcel exactly: type, unitId, config.
	 */
	public AdBlock(Parcel in) {
		type = in.readString();
		unitId = in.readString();
		config = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<AdBlock> CREATOR = new Parcelable.Creator<AdBlock>() {
		
		public AdBlock createFromParcel(Parcel in) {
			return new AdBlock(in);
		}

		@Override
		public AdBlock[] newArray(int size) {
			return new AdBlock[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type);
		out.writeString(unitId);
		out.writeString(config);
	}
	

	/*
	 * Members
	 ************************************************************/
	
	/**
	 * The Ad type
	 */
	public String type;
	
	/**
	 * The Units id
	 */
	public String unitId;
	
	/**
	 * Static config String
	 */
	public String config;
	
	
	/*
	 * AdMarvel Members
	 ************************************************************/
	
	// AdMarvel SDK controller
	private AdMarvelView marvelView;
	
	// app version sent with the ad request
	private String appVersion = "1.0";
	
	// AdMarvel SDK params
	private Map<String, Object> params;
	
	// parts of the split config string
	private String[] parts;
	
	// container for current activity
	private Activity activity;


	/*
	 * AdMob Members
	 ************************************************************/

	PublisherAdView adView;
	PublisherAdRequest adRequest;
	int adWidth, adHeight;

	/*
	 * Methods
	 ************************************************************/

	@Override
	public final View createView(Context context) {
		// An unknown type returns null, so callers must handle a missing view.
		View view = null;
		// store activity
		activity = (Activity) context;
		// select ad unit by type
		if ( type.equals("admarvel") ) {
			// split config to get the admarvel key
			parts = config.split("=");
			// create ad marvel view
			view = loadAdMarvel(activity, unitId, parts[1]);
		} else if ( type.equals("googleadmob") ) {
			// create google publisher ad view
			view = loadGoogleAdMob(activity, unitId);
		}
		// return created view
		return view;
	}

	/**
	 * The views exist only after createView, so the null checks make these lifecycle calls no-ops
	 * before then or for an unknown type.
	 */
	public final void resume() {
		if ( type.equals("admarvel") ) {
			if ( marvelView != null ) {
				marvelView.resume(activity);
			}
		} else if ( type.equals("googleadmob") ) {
			if ( adView != null ) {
				adView.resume();
			}
		}
	}

	public final void pause() {
		if ( type.equals("admarvel") ) {
			if ( marvelView != null ) {
				marvelView.pause(activity);
			}
		} else if ( type.equals("googleadmob") ) {
			if ( adView != null ) {
				adView.pause();
			}
		}
	}

	public final void destroy() {
		if ( type.equals("admarvel") ) {
			if ( marvelView != null ) {
				marvelView.destroy();
			}
		} else if ( type.equals("googleadmob") ) {
			if ( adView != null ) {
				adView.destroy();
			}
		}
	}

	/**
	 * Creates a AdMarvelView.
	 * @return AdMarvelView
	 */
	private View loadAdMarvel(Activity activity, String unitId, String adMarvelKey) {
		//set app version
		try {
			// If the package lookup fails, appVersion stays at its previous value, "1.0" at first.
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//Initialize the default params. for the adsServer
		AdMarvelUtils.initialize(activity,  new HashMap<String, String>());
		//define the Adview height_auto / rectangle
		marvelView = new AdMarvelView(activity, AdSize.HEIGHT_AUTO);
		//Relative Layout to contain AdView on UI
		RelativeLayout.LayoutParams adViewparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		marvelView.setLayoutParams(adViewparams);
		//set app version
		try {
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//Initialize the default params. for the adsServer
		params = new HashMap<String, Object>();
		//Add the ad params as per application
		params.put("APP_VERSION", appVersion);
		//Call ad request on the ad view
		marvelView.requestNewAd(params, unitId, adMarvelKey);
		//return created view
		return marvelView;
	}

	/**
	 * The ad is not requested here; the view returned is empty until its first layout pass.
	 */
	private View loadGoogleAdMob(final Activity activity, final String unitId) {
		adView = new PublisherAdView(activity);

		/*
		 * The banner size is only known once the view is laid out,
		 * so the ad is requested on the first global layout.
		 */
		adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Pixels divided by density give dp, truncated; a 720 px wide view at density 2.0
				// gives 360.
				adWidth = (int) (adView.getWidth()
						/ Resources.getSystem().getDisplayMetrics().density);
				adHeight = (int) (adView.getHeight()
						/ Resources.getSystem().getDisplayMetrics().density);
				// set adsize and ad unit id to the ad view
				adView.setAdSizes(new com.google.android.gms.ads.AdSize(adWidth, adHeight));
				adView.setAdUnitId(unitId);
				// create ad request
				adRequest = new PublisherAdRequest.Builder().build();
				// load ad
				adView.loadAd(adRequest);
				// remove listener
				adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		// return ad view
		return adView;
	}
}
