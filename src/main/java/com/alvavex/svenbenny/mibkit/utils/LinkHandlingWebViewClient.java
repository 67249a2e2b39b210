/*
 * Routes every link the WebView tries to open by URI scheme. Custom schemes (popup, media,
 * internal, jump, trigger) become EventBus events, and openwindow and mailto start external
 * activities. A login callback URL stores a session token in LoginPreferences, and any other URL
 * is loaded back into the view. In search mode that last branch also records each URL and watches
 * for a deleted flag. Every branch returns true, so navigation happens only through the explicit
 * view.loadUrl calls here. After each page finishes, the client calls a JavaScript function in the
 * page.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.model.Flag;

import de.greenrobot.event.EventBus;

public class LinkHandlingWebViewClient extends WebViewClient {

	 private final Context          context;
	 private SharedPreferences	   prefs;
	 private SharedPreferences.Editor prefsEditor;
	 private int searchMode = 0;

	 private LoginPreferences session;

	 /**
	  * A searchMode of 1 enables the search branch for unmatched URLs; any other value uses the
	  * default branch.
	  */
	 public LinkHandlingWebViewClient(Context mContext, int searchMode) {
		  this.context = mContext;

		  // This private preference file receives the last URL seen in search mode, under
		  // searched_data.
		  prefs = this.context.getSharedPreferences("search_file", Context.MODE_PRIVATE);
		  prefsEditor = prefs.edit();

		  session = new LoginPreferences(context);

		  this.searchMode = searchMode;
	 }

	 /**
	  * Intercepts several URI types and sends the appropriate Events:
	  * 
	  * popup: PopupEvent media: MediaEvent
	  * 
	  * All other undefined URI types are treated as default and loaded
	  * by the WebView itself
	  * 
	  * Also handles full browser redirect
	  */
	 @Override
	 public boolean shouldOverrideUrlLoading(WebView view, String url)
	 {
		  final Uri uri = Uri.parse(url);
		  // This uses a case-sensitive startsWith, so any scheme beginning with openwindow
		  // matches, while the other schemes are compared whole and ignoring case.
		  if (uri.getScheme() != null
			   && uri.getScheme().startsWith("openwindow"))
		  {
			   int httpIndex = url.indexOf("http");
			   if (httpIndex >= 0) {
				   String webUrl = url.substring(httpIndex);
				   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
				   // NEW_TASK is needed because the stored context is not guaranteed to be an
				   // Activity.
				   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   context.startActivity(intent);
			   }
		  }
		  else if (uri.getScheme() != null
			   && uri.getScheme().equalsIgnoreCase("popup"))
		  {
			   final String[] params = uri.getSchemeSpecificPart().substring(2)
				    .split("/");

			   PopupEvent evt = new PopupEvent();
			   evt.mPopup = params[0];
			   if (params.length > 1 && params[1] != null) {
				   evt.mAction = params[1];
			   }
			   EventBus.getDefault().post(evt);
		  }
		  else if (uri.getScheme() != null
			   && uri.getScheme().equalsIgnoreCase("media"))
		  {
			   final String[] params = uri.getSchemeSpecificPart().substring(2)
				    .split("/");
			   
			   MediaEvent evt  = new MediaEvent();
			   evt.mMediaId = params[0];
			   if (params.length > 1 && params[1] != null) {
				   evt.mAction  = params[1];
			   }
			   EventBus.getDefault().post(evt);

		  }
		  else if (uri.getScheme() != null
			   && uri.getScheme().equalsIgnoreCase("internal"))
		  {
			   final InternalLinkEvent evt = new InternalLinkEvent();
			   evt.mDestination = uri.getSchemeSpecificPart().substring(2);
			   EventBus.getDefault().post(evt);
		  }
		  else if (uri.getScheme() != null
			   && uri.getScheme().equalsIgnoreCase("jump"))
		  {
			   final String uriString = uri.toString();
			   final int start = uriString.indexOf("/") + 1;
			   final int end = uriString.length();

			   final String result = uri.toString().substring(start,end);

			   final JumpEvent evt = new JumpEvent();
			   evt.mPath = result;
			   EventBus.getDefault().post(evt);
		  }
		  else if (uri.getScheme() != null
			   && uri.getScheme().equalsIgnoreCase("trigger"))
		  {
			   final TriggerEvent evt = new TriggerEvent();
			   evt.mTriggerId = uri.getSchemeSpecificPart().substring(2);
			   EventBus.getDefault().post(evt);
		  }
		  else if (uri.getScheme() != null
					   && uri.getScheme().equalsIgnoreCase("mailto")) {

			  // normalize mailto: links with 2 slashes before sending
			  // example: mailto://user@mail.example
			  if (uri.getSchemeSpecificPart().startsWith("//")) {
				   final Uri fixedUri = Uri.parse(uri.getScheme() + ":"
						   + uri.getSchemeSpecificPart().substring(2));
				   final Intent intent = new Intent(Intent.ACTION_SENDTO);
				   intent.setData(fixedUri);
				   final Intent chooserIntent = Intent.createChooser(intent, "Send mail...");
				   chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				   context.startActivity(chooserIntent);
			 }
			 // example: mailto:user@mail.example
			 else {
				  final Intent mailTo = new Intent(Intent.ACTION_SENDTO);
				  mailTo.setData(uri);
				  final Intent chooserIntent = Intent.createChooser(mailTo, "Send mail...");
				  chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  context.startActivity(chooserIntent);
			  }
		  }
		  else if (url.startsWith("alvavex://initialpage/login/")) {

			  // Everything after the first "?" is taken; with no "?", indexOf gives -1 and the
			  // whole URL is used. This branch sits before the search-mode check, so login
			  // callbacks are handled in both modes.
			  String jsonObject = url.substring(url.indexOf("?") + 1);

			  if (jsonObject.contains("session_token")) {

				  if ((jsonObject != null) && (jsonObject.length() > 0)) {

					  // The key is the text before the first "=", so the token is stored only when
					  // session_token is the first parameter. For example, ?session_token=abc&x=1
					  // stores abc.
					  String key   = jsonObject.substring(0, jsonObject.indexOf('='));
					  String value = jsonObject.substring(jsonObject.indexOf('=') + 1).split("&", -1)[0];

					  if ((key != null) && (key.length() > 0) && key.equals("session_token")) {
						  if ((value != null) && (value.length() > 0)) {
							  // The parameter name and the token value are stored under separate
							  // preference keys, and each is committed.
							  session.editor.putString("sessionTokenKey", key);
							  session.editor.commit();
							  session.editor.putString("sessionToken", value);
							  session.editor.commit();
							  // set exit Login to true
							  session.setExitLogin(true);
						  }
					  }
				  }

			  }
			  else {

				  // A login callback without a token still ends the login screen, but it stores
				  // nothing.
				  session.setExitLogin(true);
			  }
		  }
		  else if (searchMode == 1) {
			  // The URL is saved before the deleted check, so even a deletion URL is recorded.
			  prefsEditor.putString("searched_data", url);
			  prefsEditor.commit();

			  // Only the exact value "true" counts. In that case the stored token and key are
			  // cleared and a Flag event replaces loading the page.
			  String deleteValue = Uri.parse(url).getQueryParameter("deleted");
			  if ((deleteValue != null)
					  && (deleteValue.length() > 0)
					  && deleteValue.equals("true")) {

				  session.clearSessionToken();
				  session.clearSessionTokenKey();

				  Flag flag = new Flag();
				  flag.enabled = true;
				  EventBus.getDefault().post(flag);
			  }
			  else {
				  view.loadUrl(url);
			  }
		  }
		  else {

			  // The URL still loads after the revoke flag is set and the plain "revokeIssues"
			  // string event is posted.
			  if (url.contains("contact_brand_admin")) {
				  session.setRevokeIssues(true);
				  EventBus.getDefault().post("revokeIssues");
			  }
			  view.loadUrl(url);
		  }

		  // Returning true for every URL keeps the WebView from navigating by itself, including
		  // for the URLs reloaded above.
		  return true;
	 }

	 @Override
	 public void onPageFinished(WebView view, String url) {

		 // A javascript: URL runs the script in the page that just finished loading.
		 view.loadUrl("javascript:onViewEnteredSafeZone(true)");

		 super.onPageFinished(view, url);
	 }
}
