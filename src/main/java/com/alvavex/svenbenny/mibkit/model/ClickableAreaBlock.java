/*
 * Turns a rectangular hotspot on a page into an action. It stores the hotspot's geometry, target
 * and sharing settings, copies them through a Parcel, and builds a View that reacts to taps. A tap
 * flashes the highlight color, then a ClickRunnable is posted after a short delay; openArea holds
 * the dispatch logic. openArea first checks the stored trigger-action preferences, then picks a
 * path by the shape of uri: mailto links go to UriDispatcher, existing local PDFs open in a
 * chooser, an empty uri shares shareUrl or a file under basePath, and any other uri goes to
 * UriDispatcher with web and PDF fallbacks. The shareUrl path and the general path also post an
 * AnalyticsEvent on the default EventBus.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaPreferences;
import com.alvavex.svenbenny.mibkit.utils.IndexHolder;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.UriDispatcher;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Page item that maps a hit rectangle to a link, file or share action; uri is inherited from
 * AbstractBlockItem and drives openArea.
 */
public class ClickableAreaBlock extends AbstractBlockItem {
    /**
     * Prefix joined by plain string concatenation with fileName or a relative pdfUrl, so it needs
     * its trailing separator; it is not written to the Parcel.
     */
    public String basePath;
    public boolean allowExternalBrowser;
    /**
     * When true, share-style targets open an in-app preview or download instead of the system
     * share sheet.
     */
    public boolean preview;
    public int x;
    public int y;
    public int height;
    public int width;
    /**
     * ARGB color flashed on tap; 0 disables the flash.
     */
    public int highlightColor;
    /**
     * Name under basePath that is shared or previewed when uri is empty and shareUrl is blank; it
     * is not parcelled, so a copy read back from a Parcel has it null.
     */
    public String fileName;
    public ClickableAreaType type;
    public ClickableAreaTrigger trigger;
    public String label;
    /**
     * Sent as the "issue" parameter of analytics events.
     */
    public String issue;
    /**
     * Used only for scheme code 12: either an absolute URL that is downloaded into share_pdf, or a
     * path relative to basePath.
     */
    public String pdfUrl;
    /**
     * Link that is shared or previewed when uri is empty; it is checked before fileName.
     */
    public String shareUrl;

    /**
     * Default instance; basePath, fileName, trigger and issue stay null, so createView attaches
     * click handlers only after trigger is set to Tap.
     */
    public ClickableAreaBlock() {
        this.type = null;
        this.allowExternalBrowser = false;
        this.preview = false;
        this.x = 0;
        this.y = 0;
        this.height = 0;
        this.width = 0;
        this.highlightColor = 0;
        this.label = null;
        this.pdfUrl = null;
        this.shareUrl = null;
    }

    /**
     * The unused byte only gives CREATOR a package-visible entry into the private Parcel
     * constructor.
     */
    ClickableAreaBlock(Parcel parcel, byte unused) {
        this(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds blocks written by writeToParcel.
     */
    public static final Parcelable.Creator<ClickableAreaBlock> CREATOR = new Parcelable.Creator() {
        @Override
        public final ClickableAreaBlock createFromParcel(Parcel parcel) {
            return new ClickableAreaBlock(parcel, (byte) 0);
        }

        @Override
        public final ClickableAreaBlock[] newArray(int size) {
            return new ClickableAreaBlock[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format and must match the private Parcel constructor
        // step for step; basePath and fileName are not written.
        dest.writeParcelable(this.uri, flags);
        MibUtils.writeEnum(this.type, dest);
        MibUtils.writeEnum(this.trigger, dest);
        dest.writeByte((byte) (this.allowExternalBrowser ? 1 : 0));
        dest.writeByte((byte) (this.preview ? 1 : 0));
        dest.writeInt(this.x);
        dest.writeInt(this.y);
        dest.writeInt(this.height);
        dest.writeInt(this.width);
        dest.writeString(this.label);
        dest.writeInt(this.highlightColor);
        dest.writeString(this.issue);
        dest.writeString(this.pdfUrl);
        dest.writeString(this.shareUrl);
    }

    private ClickableAreaBlock(Parcel parcel) {
        // A null uri written by writeParcelable reads back as null, and openArea then does
        // nothing.
        this.uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        ClickableAreaType parsedType;
        // Each enum is expected as a flag byte, followed by the constant's name only when the flag
        // is positive; a zero flag gives null. MibUtils.writeEnum has to produce this same layout.
        if (parcel.readByte() > 0) {
            parsedType = ClickableAreaType.valueOf(parcel.readString());
        } else {
            parsedType = null;
        }

        this.type = parsedType;
        ClickableAreaTrigger parsedTrigger;
        if (parcel.readByte() > 0) {
            parsedTrigger = ClickableAreaTrigger.valueOf(parcel.readString());
        } else {
            parsedTrigger = null;
        }

        this.trigger = parsedTrigger;
        // Booleans travel as one byte, 1 for true, matching writeToParcel.
        this.allowExternalBrowser = parcel.readByte() > 0;
        this.preview = parcel.readByte() > 0;
        this.x = parcel.readInt();
        this.y = parcel.readInt();
        this.height = parcel.readInt();
        this.width = parcel.readInt();
        this.label = parcel.readString();
        this.highlightColor = parcel.readInt();
        this.issue = parcel.readString();
        this.pdfUrl = parcel.readString();
        this.shareUrl = parcel.readString();
    }

    /**
     * Maps a numeric string: "0" gives INTERNAL, any other integer such as "1" or "-2" gives
     * EXTERNAL, and null gives null. Non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static ClickableAreaType parseType(String value) {
        return value != null ? (Integer.valueOf(value).intValue() != 0 ? ClickableAreaType.EXTERNAL : ClickableAreaType.INTERNAL) : null;
    }

    /**
     * The match ignores case, so "TAP" and "tap" both give Tap; null or any other word gives null.
     */
    public static ClickableAreaTrigger parseTrigger(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("none")) {
                return ClickableAreaTrigger.None;
            }

            if (value.equalsIgnoreCase("tap")) {
                return ClickableAreaTrigger.Tap;
            }

            if (value.equalsIgnoreCase("visible")) {
                return ClickableAreaTrigger.Visible;
            }

            if (value.equalsIgnoreCase("hidden")) {
                return ClickableAreaTrigger.Hidden;
            }
        }

        return null;
    }

    /**
     * Runs the hotspot's action, using context to start activities. Each startActivity call made
     * directly here adds FLAG_ACTIVITY_NEW_TASK, which a start from a non-Activity context
     * requires.
     */
    public final void openArea(Context context) {
        Logger.debug("ClickableArea", "I was triggered! " + this.toString());
        // The preferences are initialised with this context before the checks below read them.
        ClickableAreaPreferences.init(context);

            // The action runs only when no distinct trigger action is pending: the name or value
            // is blank, the name equals the value, the read flag is 1, or the IndexHolder index is
            // 1. Otherwise the call does nothing.
            if (ClickableAreaPreferences.getTriggerActionName() == null || TextUtils.isEmpty(ClickableAreaPreferences.getTriggerActionName()) || ClickableAreaPreferences.getTriggerActionName().length() <= 0 ||
                    ClickableAreaPreferences.getTriggerActionValue() == null || TextUtils.isEmpty(ClickableAreaPreferences.getTriggerActionValue()) || ClickableAreaPreferences.getTriggerActionValue().length() <= 0 ||
                    ClickableAreaPreferences.getTriggerActionName().equals(ClickableAreaPreferences.getTriggerActionValue()) ||
                    ClickableAreaPreferences.getTriggerActionRead() == 1 || IndexHolder.getInstance().index == 1) {


        // A null uri gives no action and no analytics event.
        if (this.uri != null) {

            // This prefix test comes first and returns, so a mailto link is never handled as a
            // file path.
            if (this.uri.toString().startsWith("mailto")) {
                UriDispatcher.handleUri(this.uri, context);
                return;
            }

            File file = null;
            // getPath is null for opaque URIs, so file stays null and the local PDF branch is
            // skipped.
            if(this.uri.getPath() != null) {
                file = new File(this.uri.getPath());
            }

            // Local PDF case: the string ends in ".pdf", does not start with "http", and a file
            // exists at the uri's path.
            if (this.uri.toString().endsWith(".pdf") && !this.uri.toString().startsWith("http") && file != null && file.exists()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = getShareUri(context, Uri.fromFile(file), file);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK is set on the chooser because the chooser is the intent actually
                    // started.
                    Intent intent1 = Intent.createChooser(intent, "Open File");
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                } catch (ActivityNotFoundException ex) {
                    // Only ActivityNotFoundException is caught here; other failures propagate to
                    // the caller.
                    Toast.makeText(context, "Please install PDF reader.", Toast.LENGTH_LONG).show();
                }
            }

            else if (TextUtils.isEmpty(uri.toString())) {
                // An empty uri string marks a share hotspot. A non-blank shareUrl wins, else a
                // non-blank fileName is used, and if both are blank nothing happens.
                if (shareUrl != null && !TextUtils.isEmpty(shareUrl) && shareUrl.length() > 0) {
                    // An invalid URL skips the launch but still posts the analytics event below.
                    if (URLUtil.isValidUrl(shareUrl)) {
                        // The extension is the text after the last dot: for a URL ending in
                        // "/docs/report.pdf" it is "pdf". With no dot, lastIndexOf gives -1, so
                        // the whole string is compared. The comparison is case-sensitive, so "PDF"
                        // is handled as a plain link.
                        String fileExt = shareUrl.substring(shareUrl.lastIndexOf(".") + 1);
                        if (fileExt.equals("pdf")) {
                            // Preview mode downloads the PDF into the app's external Downloads
                            // folder under share_pdf; otherwise the link itself is shared as text.
                            if (preview || uri.toString().startsWith("http")) {
                                // The text after the last slash becomes the local name, e.g.
                                // "report.pdf".
                                String fileName = shareUrl.substring(shareUrl.lastIndexOf('/') + 1, shareUrl.length());
                                File pdfFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/" + fileName);
                                // If this name was already downloaded, the whole share_pdf folder
                                // is emptied, not just this file. An IOException is only logged,
                                // and the download still starts.
                                if (pdfFile.exists()) {
                                    String parentFolder = FilenameUtils.getFullPath(pdfFile.getPath());
                                    File parentFile = new File(parentFolder);
                                    if (parentFile.exists()) {
                                        try {
                                            FileUtils.cleanDirectory(parentFile);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            Logger.error("ClickableArea", e.getMessage());
                                        }
                                    }
                                }
                                // AlvaVexDownloadFile is launched as an activity with the target
                                // path and the source URL.
                                Intent intent = new Intent(context, AlvaVexDownloadFile.class);
                                Bundle args = AlvaVexDownloadFile.buildArguments(pdfFile.getPath(), shareUrl);
                                intent.putExtras(args);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
                                intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                Intent intentDispatch = Intent.createChooser(intent, "Share URL using...");
                                intentDispatch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intentDispatch);
                            }
                        } else {
                            // Non-PDF links open in WebViewActivity in preview mode; otherwise
                            // they go to the share sheet as plain text.
                            if (preview) {
                                Intent intent = new Intent(context, WebViewActivity.class);
                                Bundle args = WebViewActivity.buildArguments(shareUrl, allowExternalBrowser, true);
                                intent.putExtras(args);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Link");
                                intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                                Intent intentDispatch = Intent.createChooser(intent, "Share URL using...");
                                intentDispatch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intentDispatch);
                            }
                        }
                    }
                    // Posted whenever shareUrl was non-blank, even if the URL was invalid and
                    // nothing launched.
                    AnalyticsEvent areaEvent = new AnalyticsEvent();
                    areaEvent.mEventDescription = "Link Area";
                    areaEvent.mParameters.put("issue", issue);
                    areaEvent.mParameters.put("link", shareUrl);
                    EventBus bus = EventBus.getDefault();
                    bus.post(areaEvent);

                } else if (fileName != null && !TextUtils.isEmpty(fileName) && fileName.length() > 0) {
                    // Plain concatenation: basePath "/data/issue/" plus "clip.mp4" gives
                    // "/data/issue/clip.mp4". A basePath without a trailing slash would run the
                    // two names together.
                    String filePath = basePath + fileName;

                    // Preview hands the path to AlvaVexSharePreviewActivity with null as the
                    // second argument; otherwise the file itself is sent through the share sheet.
                    if (preview) {
                        Intent intent = new Intent(context, AlvaVexSharePreviewActivity.class);
                        Bundle args = AlvaVexSharePreviewActivity.createArguments(filePath, null);
                        intent.putExtras(args);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        File f = new File(filePath);
                        Uri uri = Uri.fromFile(f);
                        String typeStr = URLConnection.guessContentTypeFromName(filePath);
                        boolean isImage = (typeStr != null && typeStr.startsWith("image"));
                        boolean isVideo = (typeStr != null && typeStr.startsWith("video"));
                        boolean isAudio = (typeStr != null && typeStr.startsWith("audio"));
                        // A suffix test, so "application/pdf" matches. The order pdf, video,
                        // audio, image decides which branch wins.
                        boolean isPdf = (typeStr != null && typeStr.endsWith("pdf"));
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (isPdf) {
                            intent.setType("application/pdf");
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Content");
                            // Each branch shares a FileProvider uri on N and later, with the read
                            // grant set above.
                            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, uri, f));


                            Intent intentDispatch = createChooser(intent, "Share Pdf using...");
                            context.startActivity(intentDispatch);
                        } else if (isVideo) {
                            intent.setType("video/*");
                            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, uri, f));
                            Intent intentDispatch = createChooser(intent, "Share Video using...");
                            context.startActivity(intentDispatch);
                        } else if (isAudio) {
                            intent.setType("audio/*");
                            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, uri, f));
                            Intent intentDispatch = createChooser(intent, "Share Audio using...");
                            context.startActivity(intentDispatch);
                        } else if (isImage) {
                            // Every image is labelled image/jpeg, whatever its real subtype.
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, uri, f));
                            Intent intentDispatch = createChooser(intent, "Share Image using...");
                            context.startActivity(intentDispatch);
                        } else {
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_STREAM, getShareUri(context, uri, f));
                            Intent intentDispatch = createChooser(intent, "Share File using...");
                            context.startActivity(intentDispatch);
                        }
                    }
                }
            } else {
                // UriDispatcher gets the first chance; the fallbacks below run only when it
                // returns false.
                if (!UriDispatcher.handleUri(uri, context)) {
                    // classifyScheme returns an integer code. Codes 6 and 7 take the web path and
                    // 12 takes the pdfUrl path; other codes launch nothing here.
                    int scheme = UriDispatcher.classifyScheme(uri);
                    if(scheme == 6 || scheme == 7){
                        // Remote PDF: INTERNAL opens it in WebViewActivity with PDF arguments,
                        // while any other type, including null, uses ACTION_VIEW.
                        if (uri.toString().endsWith(".pdf") && uri.toString().startsWith("http")) {
                            Intent intentWeb;
                            if (type == ClickableAreaType.INTERNAL) {
                                intentWeb = new Intent(context, WebViewActivity.class);
                                intentWeb.putExtras(WebViewActivity.buildPdfArguments(uri.toString(), allowExternalBrowser, false, true, true));
                            } else {
                                intentWeb = new Intent(Intent.ACTION_VIEW, uri);
                                // When the package named here is installed, the intent is pinned
                                // to its PDF viewer activity; otherwise the system picks a handler
                                // for the uri.
                                if (isPackageInstalled(context, "com.google.android.apps.docs")) {
                                    intentWeb.setComponent(ComponentName.unflattenFromString("com.google.android.apps.docs/com.google.android.apps.viewer.PdfViewerActivity"));
                                }
                                intentWeb.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            }
                            intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentWeb);

                        }else {
                            // Other web links: INTERNAL uses the in-app WebViewActivity with
                            // allowExternalBrowser passed along, otherwise ACTION_VIEW with the
                            // uri.
                            Intent intentWeb;
                            if (type == ClickableAreaType.INTERNAL) {
                                intentWeb = new Intent(context, WebViewActivity.class);
                                intentWeb.putExtras(WebViewActivity.buildArguments(uri.toString(), allowExternalBrowser, false));
                            } else {
                                intentWeb = new Intent(Intent.ACTION_VIEW, uri);
                                intentWeb.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            }
                            intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentWeb);
                        }
                    }

                    // Needs a non-empty pdfUrl. A valid URL is downloaded; anything else is
                    // treated as a path under basePath.
                    if (scheme == 12 && !TextUtils.isEmpty(pdfUrl) && pdfUrl.length() > 0) {
                        if (pdfUrl != null) {
                            if (URLUtil.isValidUrl(pdfUrl)) {
                                // For a URL ending in "/files/guide.pdf", fileNameOnly is
                                // "guide.pdf" and the extension is "pdf". Any other extension
                                // leads to no action.
                                String fileNameOnly = pdfUrl.substring(pdfUrl.lastIndexOf('/') + 1, pdfUrl.length());
                                String fileExt = fileNameOnly.substring(fileNameOnly.lastIndexOf(".") + 1);
                                if (fileExt.equals("pdf")) {
                                    File pdfFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/" + fileNameOnly);
                                    // Same reset as the shareUrl path: an earlier copy causes
                                    // share_pdf to be emptied before the download activity starts.
                                    if (pdfFile.exists()) {
                                        String parentFolder = FilenameUtils.getFullPath(pdfFile.getPath());
                                        File parentFile = new File(parentFolder);
                                        if (parentFile.exists()) {
                                            try {
                                                FileUtils.cleanDirectory(parentFile);
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                                Logger.error("ClickableArea", ex.getMessage());
                                            }
                                        }
                                    }
                                    Intent intent = new Intent(context, AlvaVexDownloadFile.class);
                                    Bundle args = AlvaVexDownloadFile.buildArguments(pdfFile.getPath(), pdfUrl);
                                    intent.putExtras(args);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            } else {
                                // A relative pdfUrl such as "docs/a.pdf" becomes basePath +
                                // "docs/a.pdf" and opens in the share preview. The extension check
                                // is case-sensitive.
                                String fileExt = pdfUrl.substring(pdfUrl.lastIndexOf(".") + 1);
                                if (fileExt.equals("pdf")) {
                                    String pdfFilePath = basePath + pdfUrl;
                                    Intent intent = new Intent(context, AlvaVexSharePreviewActivity.class);
                                    Bundle args = AlvaVexSharePreviewActivity.createArguments(pdfFilePath, null);
                                    intent.putExtras(args);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            }
                        }
                    }

                } else {
                    // Reached when UriDispatcher has already handled the uri. For .html or .htm
                    // endings, a WebViewActivity built with buildHtmlArguments is opened as well.
                    if (uri.toString().endsWith(".html") || uri.toString().endsWith(".htm")) {
                        Intent intentWeb = new Intent(context, WebViewActivity.class);
                        intentWeb.putExtras(WebViewActivity.buildHtmlArguments(uri.toString(), false, false, true));
                        intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentWeb);
                    }
                }
                // Posted for every uri that reaches this branch, handled or not, with the full uri
                // string as "link".
                AnalyticsEvent areaEvent = new AnalyticsEvent();
                areaEvent.mEventDescription = "Link Area";
                areaEvent.mParameters.put("issue", issue);
                areaEvent.mParameters.put("link", uri.toString());
                EventBus bus = EventBus.getDefault();
                bus.post(areaEvent);

            }
        }
        }

    }

    @Override
    public final View createView(Context context) {
        final ClickableAreaView clickableView = new ClickableAreaView(context);
        // In debug mode the area is tinted translucent red so its bounds are visible.
        if (Logger.DEBUG_MODE) {
            clickableView.setBackgroundColor(0x22FF0000);
        }

        if (this.trigger == ClickableAreaTrigger.Tap) {
            // On tap, the background flashes if highlightColor is set. Then a ClickRunnable
            // holding this block, the view and context is posted on a new Handler 200 ms later, so
            // the flash has started before the runnable executes.
            clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (ClickableAreaBlock.this.highlightColor != 0) {
                        ClickableAreaBlock.flashBackground(view, ClickableAreaBlock.this.highlightColor, 0, 2000);
                    }

                    (new Handler()).postDelayed(new ClickRunnable(ClickableAreaBlock.this, clickableView, context), 200L);
                }
            });
            // The shared long-click listener is attached only to Tap areas.
            clickableView.setOnLongClickListener(BlockLongClickListener.INSTANCE);
        }

        return clickableView;
    }

    /**
     * Posts a LongPressEvent on the default EventBus and returns true, which for a long-click
     * handler marks the event as consumed.
     */
    static final boolean onLongPress() {
        LongPressEvent longPressEvent = new LongPressEvent();
        EventBus bus = EventBus.getDefault();
        bus.post(longPressEvent);
        return true;
    }

    @Override
    public String toString() {
        // A null type prints as external, since only INTERNAL is tested. basePath, fileName,
        // label, issue and pdfUrl are left out.
        return (new StringBuilder()).append(new StringBuilder().append("[type: ").append((this.type == ClickableAreaType.INTERNAL) ? "internal], " : "external], ").toString()).append("allowExternalBrowser: ").append(this.allowExternalBrowser).append(", ").append("preview: ").append(this.preview).append(", ").append("shareUrl: ").append(shareUrl).append(", ").append("x: ").append(this.x).append(", y: ").append(this.y).append(", height: ").append(this.height).append(", width: ").append(this.width).append(", ").append("uri: ").append(this.uri).append(", trigger: ").append(this.trigger).append(", highlightColor: ").append(this.highlightColor).toString();
    }

    // Fades the view's background from the given color to transparent over two seconds
    public static void flashBackground(final View view, final int color, int toColor, int duration) {
        // ArgbEvaluator blends each channel, including alpha, so the end value 0 is fully
        // transparent.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), color, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // One ColorDrawable is created per animation and recoloured on each frame.
            ColorDrawable drawable = new ColorDrawable(color);

            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                Object animatedValue = valueAnimator.getAnimatedValue();
                this.drawable.setColor((Integer) animatedValue);
                // Replaces whatever background the view had; the last frame leaves it transparent.
                view.setBackgroundDrawable(this.drawable);
            }
        });
        animator.setDuration(2000L);
        animator.start();
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that is turned into false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses setFlags, not addFlags, so the chooser carries only FLAG_ACTIVITY_NEW_TASK, which
     * allows a start from a non-Activity context.
     */
    private static Intent createChooser(Intent dispatchIntent, String title) {
        Intent intentDispatch = Intent.createChooser(dispatchIntent, title);
        intentDispatch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intentDispatch;
    }

    private static Uri getShareUri(Context context, Uri fileUri, File f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
        } else {
            return fileUri;
        }
    }

    /**
     * An inner, non-static class, so each view holds a reference to the block that created it.
     */
    public class ClickableAreaView extends View {
        /**
         * Stays null until setContext is called; the constructors do not fill it.
         */
        Context context;

        public ClickableAreaView(Context context) {
            this(context, null,
                    0);
        }

        /**
         * attrs and style are ignored; super always receives null and 0.
         */
        private ClickableAreaView(Context context, AttributeSet attrs,
                                  int style) {
            super(context, null,
                    0);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public Context getViewContext() {
            return context;
        }

        /**
         * Only delegates to View.callOnClick, which runs the click listener set in createView, if
         * there is one.
         */
        @Override
        public boolean callOnClick() {
            return super.callOnClick();
        }
    }

    /**
     * Values produced by parseTrigger; only Tap changes what createView does.
     */
    public enum ClickableAreaTrigger {
        None, Tap, Visible, Hidden
    }

    /**
     * INTERNAL keeps web and PDF links inside WebViewActivity; EXTERNAL hands them to other apps.
     */
    public enum ClickableAreaType {
        INTERNAL, EXTERNAL
    }
}
