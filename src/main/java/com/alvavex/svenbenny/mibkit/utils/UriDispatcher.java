package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 This class provides a single entry point for handling different URI scheme's

 */
public final class UriDispatcher {

    private static final int URI_UNKNOWN		= 0;
    private static final int URI_JUMP_TO_PATH	= 1;
    private static final int URI_POPUP			= 2;
    private static final int URI_MEDIA			= 3;
    private static final int URI_INTERNAL		= 4;
    private static final int URI_MAILTO			= 5;
    private static final int URI_HTTP			= 6;
    private static final int URI_HTTPS			= 7;
    private static final int URI_TRIGGER		= 8;
    private static final int URI_YOUTUBE		= 9;
    private static final int URI_TEL			= 10;
    private static final int URI_SMS			= 11;
    private static final int URI_SHARE			= 12;

    /**
     Inspects the URI and dispatches the contents to the appropriate handler.

     MAILTO
     Opens a chooser to send a mail
     [mailto:someone@mail.example]

     TEL, SMS, YOUTUBE
     Are handed to the matching activities

     This class also handles some custom scheme's for Kit:

     popup
     Opens the specified PopUp with the specified Action.
     [popup://Welcome]
     [popup://Welcome/Show]

     media (aka media)
     Opens the specified media action with an optional action
     [media://demomovie]
     [media://demomovie/Play]
     [media://mpp]

     jump to
     Triggers JumpTo
     [jump://index.html]
     [/index.html]

     internal
     Triggers Internal Link
     [internal://myPage]

     trigger
     Triggers the specified trigger
     [trigger://myTrigger]


     @param uri the URI to handle
     @param context the context used to start activities
     @return true if the event was handled, false if it was not recognized
     */
    public static boolean handleUri(Uri uri, Context context) {

        // URI_HTTP, URI_HTTPS, URI_SHARE and URI_UNKNOWN have no case here, so for them handleUri
        // returns false and the caller has to open the link itself.
        switch (classifyScheme(uri)) {

            case URI_JUMP_TO_PATH: {
                // A bare "/index.html" has no scheme, so the whole string is already the path.
                String path = uri.toString();
                if (uri.getScheme() != null) {
                    path = uri.toString().substring(
                            uri.toString().indexOf("/") + 1, uri.toString().length());
                }
                JumpEvent event = new JumpEvent();
                event.mPath = path;
                EventBus.getDefault().post(event);
                return true;
            }

            case URI_POPUP: {
                String[] arr = uri.getSchemeSpecificPart().substring(2).split("/");
                PopupEvent event = new PopupEvent();
                event.mPopup = arr[ 0 ];
                // The action is optional and only the second segment is used; any later segments
                // are ignored.
                if (arr.length > 1 && arr[ 1 ] != null)
                    event.mAction = arr[ 1 ];
                EventBus.getDefault().post(event);
                return true;
            }

            case URI_MEDIA: {
                String[] arr = uri.getSchemeSpecificPart().substring(2).split("/");
                MediaEvent event = new MediaEvent();
                event.mMediaId = arr[ 0 ];
                if (arr.length > 1 && arr[ 1 ] != null)
                    event.mAction = arr[ 1 ];
                EventBus.getDefault().post(event);
                return true;
            }

            case URI_INTERNAL: {
                InternalLinkEvent event = new InternalLinkEvent();
                event.mDestination = uri.getSchemeSpecificPart().substring(2);
                EventBus.getDefault().post(event);
                return true;
            }

            case URI_MAILTO: {
                // rewrite mailto's with two slashes after the scheme to the plain mailto: form
                String scheme = uri.getSchemeSpecificPart();
                if (scheme.startsWith("//")) {
                    scheme = uri.getScheme() + ":" + uri.toString().substring(9);
                    uri = Uri.parse(scheme);
                }
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(uri);
                Intent chooserIntent = Intent.createChooser(i, "Send mail...");
                // The context may not be an Activity, and starting an activity from a non-Activity
                // context needs FLAG_ACTIVITY_NEW_TASK.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooserIntent);
                return true;
            }

            case URI_TRIGGER: {
                TriggerEvent event = new TriggerEvent();
                event.mTriggerId = uri.getSchemeSpecificPart().substring(2);
                EventBus.getDefault().post(event);
                return true;
            }

            case URI_YOUTUBE: {
                // Drops the 8-character "youtube:" prefix; whatever follows it is parsed and
                // opened as its own URI.
                String youtubeUrl = uri.toString().substring(8);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeUrl));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                return true;
            }

            case URI_TEL: {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            case URI_SMS: {
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String query = uri.getQuery();
                if (query != null) {
                    Pattern pattern = Pattern.compile("body=(.+?)(?:&|$)");
                    Matcher matcher = pattern.matcher(query);
                    if (matcher.find()) {
                        // The captured body goes into the "sms_body" extra, which messaging apps
                        // read as the prefilled text.
                        intent.putExtra("sms_body", matcher.group(1));
                    }
                }

                context.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    /**
     Maps the scheme of the URI to one of the URI_* types.
     */
    public static int classifyScheme(Uri uri) {

        // The scheme is null for relative URIs. equalsIgnoreCase(null) is false, so such a URI is
        // UNKNOWN unless it starts with "/".
        String scheme = uri.getScheme();

        // a plain /path is treated as a jump link
        if ("jump".equalsIgnoreCase(scheme) ||  uri.toString().startsWith("/")) {
            return URI_JUMP_TO_PATH;
        }

        if ("popup".equalsIgnoreCase(scheme)) {
            return URI_POPUP;
        }

        if ("media".equalsIgnoreCase(scheme)) {
            return URI_MEDIA;
        }

        if ("internal".equalsIgnoreCase(scheme)) {
            return URI_INTERNAL;
        }

        if ("mailto".equalsIgnoreCase(scheme)) {
            return URI_MAILTO;
        }

        if ("http".equalsIgnoreCase(scheme)) {
            return URI_HTTP;
        }

        if ("https".equalsIgnoreCase(scheme)) {
            return URI_HTTPS;
        }

        if ("trigger".equalsIgnoreCase(scheme)) {
            return URI_TRIGGER;
        }

        if ("youtube".equalsIgnoreCase(scheme)) {
            return URI_YOUTUBE;
        }

        if ("tel".equalsIgnoreCase(scheme)) {
            return URI_TEL;
        }

        if ("sms".equalsIgnoreCase(scheme)) {
            return URI_SMS;
        }

        if ("share".equalsIgnoreCase(scheme)) {
            return URI_SHARE;
        }

        return URI_UNKNOWN;
    }

}
