/*
 * Describes a web content block and builds the WebView that shows it. Fields set on the object, or
 * restored from a Parcel, decide how createView configures settings, background, touch routing,
 * the URL to load, and whether the view is wrapped in a centering layout. createView must run
 * first, because it assigns webView and searchParams; notifyZone and loadWithParams use these and
 * otherwise do nothing. Local PDF files are shown through a bundled pdf.js page whose script
 * reports taps back through PdfJsInterface. Long presses on any page go out through
 * TapGestureListener, and both kinds of input end as events on the default EventBus.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.LinkHandlingWebViewClient;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class HtmlBlock extends AbstractBlockItem
{
	/**
	 * Only the value 1 changes anything in createView: it makes the WebView background
	 * transparent.
	 */
	public int backgroundMode = 0;
	/**
	 * When this is 1, createView loads saved search data or the session-token URL instead of the
	 * plain URI, and loadWithParams is allowed to reload. The value is also handed to
	 * LinkHandlingWebViewClient.
	 */
	public int loadMode = 0;
	/**
	 * When true, the touch listener lets the parent intercept touches and reports them unhandled,
	 * except for touches the gesture detector consumes.
	 */
	public boolean passTouchThrough = false;
	public WebView webView = null;
	private GestureDetector gestureDetector;
	private SharedPreferences preferences;
	private LoginPreferences searchParams;
	/**
	 * Read from the "searched_data" preference on each createView; when it is non-empty it takes
	 * priority over the session-token URL in load mode 1.
	 */
	private String searchedData=null;
	public boolean useWideViewport = false;
	public boolean centered = false;
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
	 * shifts every later value.
	 */
	private HtmlBlock(final Parcel source)
	{
		uri = source.readParcelable(Uri.class.getClassLoader());
		useWideViewport = (source.readByte() > 0) ? true : false;
		centered = (source.readByte() > 0) ? true : false;
		backgroundMode = source.readInt();
		loadMode = source.readInt();
	}

	public HtmlBlock()
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeParcelable(uri, flags);
		dest.writeByte((byte) (useWideViewport ? 1 : 0));
		dest.writeByte((byte) (centered ? 1 : 0));
		dest.writeInt(backgroundMode);
		dest.writeInt(loadMode);
	}

	public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable.Creator<HtmlBlock>()
	{
		@Override
		public HtmlBlock createFromParcel(Parcel source)
		{
			return new HtmlBlock(source);
		}

		@Override
		public HtmlBlock[] newArray(int size)
		{
			return new HtmlBlock[size];
		}
	};

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@Override
	public View createView(Context context)
	{
		webView = new WebView(context);

		String url=uri.toString();
		
		// The preference file is read again on every createView, so a search saved before the view
		// is built is picked up at that point.
		preferences = context.getSharedPreferences("search_file", Context.MODE_PRIVATE);
		searchParams=new LoginPreferences(context);
		if(preferences.contains("searched_data"))
			searchedData=preferences.getString("searched_data", null);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);

		// Takes the text after the last dot of the whole URI, so a path ending in report.pdf gives
		// pdf; with no dot, lastIndexOf gives -1 and the whole string is taken.
		String extension = uri.toString().substring(uri.toString().lastIndexOf(".")+1);
		// A PDF whose scheme is not http, https or www is treated as local: the bundled viewer
		// page needs file-URL access to read it, and its script calls the AndroidPDF interface.
		if (extension.equals("pdf") && !uri.getScheme().equals("http") && !uri.getScheme().equals("https") && !uri.getScheme().equals("www"))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				webSettings.setAllowFileAccessFromFileURLs(true);
				webSettings.setAllowUniversalAccessFromFileURLs(true);
			}
			webView.addJavascriptInterface(new PdfJsInterface(context), "AndroidPDF");
		}

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new LinkHandlingWebViewClient(context, loadMode));


		// Clearing the color, the background drawable and the resource together shows the page
		// over whatever lies behind the view; before API 16, software layering is used instead of
		// setBackground(null).
		if (backgroundMode == 1)
		{
			webView.setBackgroundColor(0x00000000);
			if(Build.VERSION.SDK_INT >= 16)
				webView.setBackground(null);
			else
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			webView.setBackgroundResource(0);

		}
		gestureDetector = new GestureDetector(context,new TapGestureListener());
		// Touches are routed in this order: gestures first, then pass-through mode, then the
		// decision on whether the parent may take over the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				// The detector consumes a double tap through onDoubleTap returning true, so the
				// WebView never receives it.
				if (gestureDetector.onTouchEvent(event))
					return true;

				/* When passing touches through, let the parent intercept and report the event as unhandled */
				if (passTouchThrough)
				{
					webView.requestDisallowInterceptTouchEvent(false);
					v.onTouchEvent(event);
					return false;
				}

				final WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();

				// For page addresses containing these fragments the WebView keeps every touch;
				// elsewhere it keeps only drags that move over an image, and lets the parent
				// intercept the rest.
				if (webView.getOriginalUrl() != null && (webView.getOriginalUrl().contains("get_user_specific_issue.panamericano") || webView.getOriginalUrl().contains("fromMIB")))
				{
					webView.requestDisallowInterceptTouchEvent(true);
				}
				else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE)
				{
					webView.requestDisallowInterceptTouchEvent(true);
				}
				else
				{
					webView.requestDisallowInterceptTouchEvent(false);
				}

				return v.onTouchEvent(event);
			}
		});

		if(useWideViewport)
		{
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}

		// If there is neither saved search data nor a complete session key and token, nothing is
		// loaded here; loadWithParams can load the page later.
		if(loadMode==1)
		{
			/* Load the saved search result, or the page with the session token appended */
			if(searchedData!=null && !TextUtils.isEmpty(searchedData) && searchedData.length()>0){
				webView.loadUrl(searchedData);
				}
			else{
			// Both key and token must be non-null and non-empty; the key becomes the query
			// parameter name and the token its value.
			if(searchParams.getSessionTokenKey()!=null && searchParams.getSessionTokenKey().length()>0 && searchParams.getSessionToken()!=null && searchParams.getSessionToken().length()>0)
			{	
				
				HashMap<String, String> params=new HashMap<String, String>();
				params.put(searchParams.getSessionTokenKey(), searchParams.getSessionToken());
				url=MibUtils.appendQueryParams(url, params);
				webView.loadUrl(url);
				}
			}
		}else
		{
			
			
			// Local PDFs open in the bundled pdf.js viewer, with the file path as its file
			// parameter. Remote PDFs go through the Google Docs viewer, and anything else loads
			// unchanged.
			extension = uri.toString().substring(uri.toString().lastIndexOf(".")+1);
			if (extension.equals("pdf") && !uri.getScheme().equals("http") && !uri.getScheme().equals("https") && !uri.getScheme().equals("www"))
				webView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file=" +uri.getPath());
			else if(extension.equals("pdf") && (uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().equals("www")))
				webView.loadUrl("http://docs.google.com/viewer?url=" +uri);
			else
				webView.loadUrl(url);
		}
		
		// In this case the WebView is sized to the full display in pixels, for example 1080 by
		// 1920. It is centered in a wrap-content RelativeLayout, and that layout is returned
		// instead of the WebView.
		if((useWideViewport) || centered)
		{
			RelativeLayout rl = new RelativeLayout(context);

			rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			webView.setLayoutParams(lp);

			rl.addView(webView);

			return rl;
		}
		else
		{
			return webView;
		}

	}

	/**
	 * Calls one of two script functions on the loaded page, chosen by the flag; it does nothing
	 * until createView has created the WebView.
	 */
	public final void notifyZone(final boolean insideSafeZone)
	{
		if (webView != null)
		{
			if (insideSafeZone)
				webView.loadUrl("javascript:onViewEnteredInside(true)");
			else
				webView.loadUrl("javascript:onViewEnteredSafeZone(true)");
		}
	}
	/**
	 * Reloads the block URI with the session key and token added as a query parameter. This
	 * happens only in load mode 1, after createView, and when both values are non-empty; unlike
	 * createView, it does not consult saved search data.
	 */
	public final void loadWithParams()
	{
		
		if(loadMode==1 && searchParams!=null && searchParams.getSessionTokenKey()!=null && searchParams.getSessionTokenKey().length()>0 && searchParams.getSessionToken()!=null && searchParams.getSessionToken().length()>0 && webView!=null)
		{
			HashMap<String, String> params=new HashMap<String, String>();
			params.put(searchParams.getSessionTokenKey(), searchParams.getSessionToken());
			String url=MibUtils.appendQueryParams(uri.toString(), params);
			webView.loadUrl(url);
		}
	}

	/**
	 * Turns long presses into a LongPressEvent on the default EventBus, and claims double taps so
	 * the touch listener stops there.
	 */
	private final class TapGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public void onLongPress(MotionEvent e) {
			EventBus.getDefault().post(new LongPressEvent());
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Exposed to page script under the name AndroidPDF, and only for local PDFs.
	 */
	public final class PdfJsInterface
	{
		Context context;

		PdfJsInterface(Context c)
		{
			context = c;
		}

		/**
		 * Script calls arrive off the main thread, so the tap event is posted through a
		 * main-looper Handler; any message other than singletap is ignored.
		 */
		@JavascriptInterface
		public void getAction(String message)
		{
			if (message.equals("singletap"))
			{
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override public void run() {
						EventBus.getDefault().post(new SingleTapEvent());
					}
				});

			}
		}
	}
}
