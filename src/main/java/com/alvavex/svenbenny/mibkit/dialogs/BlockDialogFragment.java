/*
 * Builds a popup dialog that shows one Block and the items inside it. newInstance puts the block,
 * its size and margins and a few popup flags into the arguments bundle, and hands the two media
 * objects straight to the new instance. onCreateView rebuilds everything from those arguments: a
 * ScrollView wraps a FrameLayout that holds one child view per item, then adds an optional close
 * button, tap-to-dismiss handling and media playback. An image in a block that overflows or scales
 * up goes to one of two zoomable hosts, a TouchImageView or a ZoomLayout, and which one is used
 * depends on whether clickable areas must move with the image. onStop reads block, rootView and
 * the ids set in onCreateView to pause every media item, so it expects onCreateView to have run
 * first.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.blockview.BlockViewBuilder;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.ActiveViewHolder;
import com.alvavex.svenbenny.mibkit.utils.MediaPlayerController;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import com.otaliastudios.zoom.ZoomLayout;

public final class BlockDialogFragment extends DialogFragment {
    /**
     * Set from the arguments in onCreateView and read again in onStop; null until onCreateView has
     * run.
     */
    Block block;
    String verticalId;
    String issueGuid;
    /**
     * The ScrollView that onCreateView returns; it is also passed to every play and pause media
     * action.
     */
    View rootView;
    /**
     * This field and mediaHelper are set only in newInstance and never go into the arguments
     * bundle. They therefore exist only on the instance that newInstance created.
     */
    private VerticalActionHandler.PlayerProvider mediaCallback;
    private MediaPlayerController mediaHelper;

    /**
     * block and block.popupInfo must be non-null, since both are read here. The size and margin
     * keys are read back at the end of onCreateView for the screen-area check.
     */
    public static BlockDialogFragment newInstance(final Block block, final boolean isDualLayout, final VerticalActionHandler.PlayerProvider mediaCallback, final MediaPlayerController mediaHelper, final String verticalId, final String issueGuid) {
        BlockDialogFragment fragment = new BlockDialogFragment();

        Bundle args = new Bundle();
        args.putString("id", block.popupKey);

        args.putInt("margin-left", block.marginLeft);
        args.putInt("margin-top", block.marginTop);
        args.putInt("margin-right", block.marginRight);
        args.putInt("margin-bottom", block.marginBottom);

        args.putInt("height", block.height);
        args.putInt("width", block.width);

        args.putString("path", block.popupInfo.subtitle);
        args.putBoolean("centered", block.popupInfo.modal);
        args.putBoolean("closebox-enabled", block.popupInfo.closeOnTouch);
        args.putBoolean("initially-visible", block.popupInfo.autoClose);

        args.putParcelable("block", block);
        args.putBoolean("dual-layout", isDualLayout);
        args.putString("vertical-id", verticalId);
        args.putString("issue-guid", issueGuid);

        // Plain field assignment, because these objects cannot travel in the Bundle next to the
        // parcelable block.
        fragment.mediaCallback = mediaCallback;
        fragment.mediaHelper = mediaHelper;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance outlives configuration changes, and with it the media fields that
        // are not in the bundle.
        setRetainInstance(true);
        // A dual-layout popup that is being restored from saved state is dismissed at once, so it
        // does not reappear after recreation.
        if (savedInstanceState != null && getArguments() != null && getArguments().getBoolean("dual-layout", false)) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Builds a fresh view tree on every call. All of its inputs come from the arguments, except
     * the media objects and the shared image view state.
     */
    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Bundle args = getArguments();
        block = args.getParcelable("block");
        verticalId = args.getString("vertical-id");
        issueGuid = args.getString("issue-guid");
        // This local shadows the field but points to the same object, which onCreateView just read
        // from the arguments.
        Block block = this.block;
        // Order of parent views scrollview->framelayout->clickableareas / imageview
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Looping blocks hide both scroll bars; scrolling itself stays enabled.
        if (block.looping) {
            scrollView.setVerticalScrollBarEnabled(false);
            scrollView.setHorizontalScrollBarEnabled(false);
        }
        FrameLayout fl = new FrameLayout(getActivity());
        ArrayList<View> clickableAreas = new ArrayList<View>();

        // One TouchImageView is shared by every image item of the block. Its touchDisabled flag,
        // which the first loop may set, decides which image path the second loop takes.
        TouchImageView imageView = new TouchImageView(getContext());

        // preImageView and preFrame are used only on the ZoomLayout path. There preFrame carries
        // the image together with the clickable areas, so that they pan and zoom as one.
        ImageView preImageView = new ImageView(getActivity());
        FrameLayout preFrame = new FrameLayout(getActivity());

        ZoomLayout zoomLayout = (ZoomLayout) ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.Layouts.frame_zoom_layout, null);

        // First pass, which runs only for blocks that overflow or scale above 1. Clickable areas
        // go into preFrame instead of fl, and each one turns off touch on imageView, which sends
        // later images to the ZoomLayout path. Without clickable areas this pass leaves the flag
        // as it was.
        for (AbstractBlockItem item_tmp : block.items) {

            if (block.isOutOfBounds() || block.scale > 1) {
                if (ClickableAreaBlock.class.isInstance(item_tmp)) {
                    ClickableAreaBlock item = (ClickableAreaBlock) item_tmp;
                    imageView.setDisableTouch(true);
                    View v = item.createView(getActivity());
                    LayoutParams params = new FrameLayout.LayoutParams(item.width, item.height);
                    params.leftMargin = item.x;
                    params.topMargin = item.y;
                    // A view that already has a parent makes addView throw IllegalStateException,
                    // so the view is detached first. The same guard comes before every addView
                    // below.
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                    preFrame.addView(v, params);
                    clickableAreas.add(v);
                }
            }
        }
        // Second pass: one view per item, chosen by type. Items are appended to fl in list order,
        // so later items draw on top of earlier ones.
        for (AbstractBlockItem item_tmp : block.items) {
            if (ImageBlock.class.isInstance(item_tmp)) {
                // Plain image path for blocks that neither overflow nor scale up. The image gets
                // its own ImageView, stretched to the box, and a tap on it closes the dialog.
                if (!block.isOutOfBounds() && !(block.scale > 1)) {
                    ImageBlock item = (ImageBlock) item_tmp;

                    ImageView imageView_test = item.createImageView(getActivity());
                    // Example: width 1000, marginLeft 100, marginRight 50 gives 850. pinTo 3
                    // takes marginRight off again (800); pinTo 1 takes marginLeft off again
                    // (750). The same formula is copied into every branch below, and the copies
                    // must stay identical.
                    int margin_hor = block.width - block.marginLeft - block.marginRight;
                    int margin_ver = block.height - block.marginTop - block.marginBottom;
                    if (block.pinTo == 3) {
                        margin_hor = margin_hor - block.marginRight;
                    } else if (block.pinTo == 1) {
                        margin_hor = margin_hor - block.marginLeft;
                    }
                    if (block.verticalPinTo == 7) {

                        margin_ver = margin_ver - block.marginBottom;
                    } else if (block.pinTo == 5) {

                        margin_ver = margin_ver - block.marginTop;
                    }
                    LayoutParams params = new FrameLayout.LayoutParams(margin_hor, margin_ver);

                    if (imageView_test.getParent() != null) {
                        ((ViewGroup) imageView_test.getParent()).removeView(imageView_test);
                    }
                    imageView_test.setScaleType(ImageView.ScaleType.FIT_XY);

                    // A large file whose block positionY is above the scaledInt("5000") threshold
                    // is decoded to a scaled-down bitmap. When that decode returns null,
                    // ImageLoader loads the file with ImageScaleType.NONE instead. Every other
                    // case uses ImageLoader with its default options.
                    if (BlockViewBuilder.isLargeFile(item.getUri().getPath())) {

                        if (block.positionY > VerticalParser.scaledInt("5000")) {

                            Bitmap large_image_tmp = BlockViewBuilder.decodeScaledBitmap(item.getUri().getPath());

                            if (large_image_tmp == null) {

                                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                                builder.imageScaleType(ImageScaleType.NONE);
                                DisplayImageOptions options = builder.build();

                                ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView_test, options);

                            } else {
                                imageView_test.setImageBitmap(large_image_tmp);
                            }
                        } else {
                            ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView_test);
                        }
                    } else {
                        ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView_test);
                    }

                    fl.addView(imageView_test, params);
                    imageView_test.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            if (getDialog() != null && getDialog().isShowing()) {
                                getDialog().dismiss();
                            }
                        }
                    });
                    // Skips the general type dispatch further down, which would otherwise handle
                    // this item a second time.
                    continue;
                }

                // Reaching this point means the image sits in a block that overflows or scales
                // above 1, so it is shown in a zoomable view.
                int margin_hor = block.width - block.marginLeft - block.marginRight;
                int margin_ver = block.height - block.marginTop - block.marginBottom;
                if (block.pinTo == 3) {
                    margin_hor = margin_hor - block.marginRight;
                } else if (block.pinTo == 1) {
                    margin_hor = margin_hor - block.marginLeft;
                }
                if (block.verticalPinTo == 7) {

                    margin_ver = margin_ver - block.marginBottom;
                } else if (block.pinTo == 5) {

                    margin_ver = margin_ver - block.marginTop;
                }
                LayoutParams params_tmp = new FrameLayout.LayoutParams(margin_hor, margin_ver);

                boolean zoom_block = block.scale > 1f;
                // The smaller of positionX/skewX and positionY/skewY. For example, 2000/1000 = 2
                // and 3000/1000 = 3 give 2. The result is infinite only when both ratios are
                // infinite, and then it falls back to 1.
                float maxZoom_tmp = (float)block.positionX / (float)block.skewX < (float)block.positionY / (float)block.skewY? (float)block.positionX / (float)block.skewX: (float)block.positionY / (float)block.skewY;
                if (Float.isInfinite(maxZoom_tmp)) {
                    maxZoom_tmp = 1f;
                }
                // This value becomes the minimum zoom. For blocks that do not scale up, the
                // minimum and maximum are both maxZoom_tmp, which fixes the zoom level. Scaling
                // blocks get a minimum of 1.
                float maxZoom = zoom_block? 1f: maxZoom_tmp;

                if (zoom_block) {

                    // For scaling blocks the maximum zoom is the smaller of
                    // positionX*scale/boxWidth and positionY*scale/boxHeight. For example,
                    // 1200*2/800 = 3 and 900*2/600 = 3 give 3.
                    float maxZoom_zoom_tmp = (block.positionX * block.scale / params_tmp.width) < (block.positionY * block.scale / params_tmp.height)? (block.positionX * block.scale / params_tmp.width): (block.positionY * block.scale / params_tmp.height);
                    // Each zoom setting goes to the TouchImageView while touch is enabled, and to
                    // the ZoomLayout otherwise.
                    if (!imageView.touchDisabled) {
                        imageView.setMaxZoom(maxZoom_zoom_tmp);

                    } else {
                        zoomLayout.setMaxZoom(maxZoom_zoom_tmp, 0);
                    }
                } else {

                    if (!imageView.touchDisabled) {
                        imageView.setMaxZoom(maxZoom_tmp);
                    } else {
                        zoomLayout.setMaxZoom(maxZoom_tmp, 0);
                    }
                }
                if (!imageView.touchDisabled) {
                    imageView.setMinZoom(maxZoom);
                } else {
                    zoomLayout.setMinZoom(maxZoom, 0);
                }

                float zoomX = 0;
                float zoomY = 0;

                // These are fractions of the position values: scaleX 500 with positionX 2000 gives
                // 0.25. They are passed as the x and y arguments of setZoom.
                zoomX = block.scaleX / (float)block.positionX;
                zoomY = block.scaleY / (float)block.positionY;

                ScaleType scaleType = ScaleType.CENTER_CROP;


                if (zoom_block) {

                    if (!imageView.touchDisabled) {

                        // Both hosts start at maxZoom_tmp. ZoomLayout's engine jumps there without
                        // animation, because its second argument is false.
                        imageView.setZoom(maxZoom_tmp, zoomX, zoomY);
                    } else {
                        preImageView.setScaleType(ScaleType.FIT_XY);

                        zoomLayout.getEngine().zoomTo(maxZoom_tmp, false);
                    }

                } else {
                    if (!imageView.touchDisabled) {
                        // Blocks that do not scale call setZoom with 0, the computed point and
                        // CENTER_CROP.
                        imageView.setZoom(0, zoomX, zoomY, scaleType);
                    } else {
                        preImageView.setScaleType(ScaleType.FIT_XY);
                    }
                }
                // block.backgroundColor is an ARGB color. Alpha 0 leaves the background untouched.
                if (Color.alpha(block.backgroundColor) != 0) {
                    if (!imageView.touchDisabled) {
                        imageView.setBackgroundColor(block.backgroundColor);
                    } else {
                        zoomLayout.setBackgroundColor(block.backgroundColor);
                    }
                }
                // Only the host that is about to be added gets detached. Because imageView is
                // shared, a second image item removes it from fl before adding it again, so only
                // the last image stays attached.
                if (!imageView.touchDisabled) {
                    if (imageView.getParent() != null) {
                        ((ViewGroup) imageView.getParent()).removeView(imageView);
                    }
                } else {
                    if (zoomLayout.getParent() != null) {
                        ((ViewGroup) zoomLayout.getParent()).removeView(zoomLayout);
                    }
                }
                imageView.setScaleType(ScaleType.CENTER_CROP);

                // The bitmap is loaded synchronously before the view is returned. The rules match
                // the plain path except in one case: above the threshold, a file that is not large
                // is loaded with ImageScaleType.NONE, and a large file whose decode fails falls
                // back to default options.
                Bitmap bitmap;

                if (block.positionY > VerticalParser.scaledInt("5000")) {

                    if (BlockViewBuilder.isLargeFile(item_tmp.getUri().getPath())) {
                        Bitmap large_image_tmp_tmp = BlockViewBuilder.decodeScaledBitmap(item_tmp.getUri().getPath());
                        if (large_image_tmp_tmp == null) {
                            bitmap = ImageLoader.getInstance().loadImageSync(item_tmp.getUri().toString(), (ImageSize)null, (DisplayImageOptions)null);
                        } else {
                            bitmap = large_image_tmp_tmp;
                        }

                    } else {
                        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                        builder.imageScaleType(ImageScaleType.NONE);
                        DisplayImageOptions options = builder.build();
                        bitmap = ImageLoader.getInstance().loadImageSync(item_tmp.getUri().toString(), (ImageSize)null, options);
                    }
                } else {
                    bitmap = ImageLoader.getInstance().loadImageSync(item_tmp.getUri().toString(), (ImageSize)null, (DisplayImageOptions)null);
                }

                // The bitmap goes to whichever host is active; preImageView stands in for
                // imageView on the ZoomLayout path.
                if (!imageView.touchDisabled) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    preImageView.setImageBitmap(bitmap);
                }
                if (!imageView.touchDisabled) {
                    fl.addView(imageView, params_tmp);
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            if (getDialog() != null && getDialog().isShowing()) {
                                getDialog().dismiss();
                            }
                        }
                    });
                } else {

                    // preFrame already holds the clickable areas from the first pass. The image is
                    // added after them, then preFrame is placed inside zoomLayout, and zoomLayout
                    // is sized to the box inside fl.
                    if (preImageView.getParent() != null) {
                        ((ViewGroup) preImageView.getParent()).removeView(preImageView);
                    }
                    if (preFrame.getParent() != null) {
                        ((ViewGroup) preFrame.getParent()).removeView(preFrame);
                    }
                    preFrame.addView(preImageView, params_tmp);
                    zoomLayout.addView(preFrame);

                    fl.addView(zoomLayout, params_tmp);
                    zoomLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            if (getDialog() != null && getDialog().isShowing()) {
                                getDialog().dismiss();
                            }
                        }
                    });
                }
                // Like the plain path, this skips the general type dispatch below.
                continue;
            }

            // On the ZoomLayout path the clickable areas are already inside preFrame, so this
            // branch adds them to fl only while touch is still enabled. Each area is placed by its
            // own x, y, width and height, not by the block box.
            if (ClickableAreaBlock.class.isInstance(item_tmp)) {
                if (!imageView.touchDisabled) {
                    ClickableAreaBlock item = (ClickableAreaBlock) item_tmp;
                    View v = item.createView(getActivity());
                    LayoutParams params = new FrameLayout.LayoutParams(item.width, item.height);
                    params.leftMargin = item.x;
                    params.topMargin = item.y;
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                    fl.addView(v, params);
                    clickableAreas.add(v);
                }
            } else if (ImageSequenceBlock.class.isInstance(item_tmp)) {
                ImageSequenceBlock item = (ImageSequenceBlock) item_tmp;
                ImageSequenceView image_tmp = (ImageSequenceView) item.createView(getContext());
                int margin_hor_tmp = block.width - block.marginLeft - block.marginRight;
                int margin_ver_tmp = block.height - block.marginTop - block.marginBottom;
                if (block.pinTo == 3) {
                    margin_hor_tmp = margin_hor_tmp - block.marginRight;
                } else if (block.pinTo == 1) {
                    margin_hor_tmp = margin_hor_tmp - block.marginLeft;
                }
                if (block.verticalPinTo == 7) {

                    margin_ver_tmp = margin_ver_tmp - block.marginBottom;
                } else if (block.pinTo == 5) {

                    margin_ver_tmp = margin_ver_tmp - block.marginTop;
                }
                LayoutParams paramsTmp = new FrameLayout.LayoutParams(margin_hor_tmp, margin_ver_tmp);
                if (image_tmp.getParent() != null) {
                    ((ViewGroup) image_tmp.getParent()).removeView(image_tmp);
                }
                fl.addView(image_tmp, paramsTmp);

                image_tmp.setScaleType(ScaleType.FIT_XY);
                EventBus.getDefault().post(new ImageSequenceDelayStartEvent(item));
            } else if (SlideShowBlock.class.isInstance(item_tmp)) {
                SlideShowBlock slidShowBlock = (SlideShowBlock) item_tmp;
                View slidShow = slidShowBlock.createView(getContext());
                int margin_hor_tmpp = block.width - block.marginLeft - block.marginRight;
                int margin_ver_tmpp = block.height - block.marginTop - block.marginBottom;
                if (block.pinTo == 3) {
                    margin_hor_tmpp = margin_hor_tmpp - block.marginRight;
                } else if (block.pinTo == 1) {
                    margin_hor_tmpp = margin_hor_tmpp - block.marginLeft;
                }
                if (block.verticalPinTo == 7) {

                    margin_ver_tmpp = margin_ver_tmpp - block.marginBottom;
                } else if (block.pinTo == 5) {

                    margin_ver_tmpp = margin_ver_tmpp - block.marginTop;
                }
                LayoutParams params_slid_tmp = new FrameLayout.LayoutParams(margin_hor_tmpp, margin_ver_tmpp);
                if (slidShow.getParent() != null) {
                    ((ViewGroup) slidShow.getParent()).removeView(slidShow);
                }
                fl.addView(slidShow, params_slid_tmp);

                if (slidShowBlock.autoPlay) {
                        slidShowBlock.startAutoPlay();
                }
            } else {
                View v = item_tmp.createView(getActivity());
                int margin_hor = block.width - block.marginLeft - block.marginRight;
                int margin_ver = block.height - block.marginTop - block.marginBottom;
                if (block.pinTo == 3) {
                    margin_hor = margin_hor - block.marginRight;
                } else if (block.pinTo == 1) {
                    margin_hor = margin_hor - block.marginLeft;
                }
                if (block.verticalPinTo == 7) {

                    margin_ver = margin_ver - block.marginBottom;
                } else if (block.pinTo == 5) {

                    margin_ver = margin_ver - block.marginTop;
                }
                LayoutParams params = new FrameLayout.LayoutParams(margin_hor, margin_ver);

                if (v != null) {
                    v.setLayoutParams(params);
                    if (v.getParent() != null) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                    fl.addView(v);
                }
            }
        }
        // bringToFront moves each area to the top of its own parent, either fl or preFrame. This
        // keeps the areas above images that were added after them.
        for (View clickableArea : clickableAreas) {
            clickableArea.bringToFront();
        }

        // The close button is 64 by 64 raw pixels and sits at the right edge.
        // dismissAllowingStateLoss avoids an exception when the state has already been saved.
        if (getArguments().getBoolean("closebox-enabled")) {
            Button closeButton = new Button(getActivity());
            closeButton.setBackgroundDrawable(getResources().getDrawable(AppResources.Drawables.ic_action_cancel));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
            LayoutParams params = new FrameLayout.LayoutParams(64, 64);
            params.gravity = Gravity.RIGHT;
            fl.addView(closeButton, params);
        }

        scrollView.addView(fl);

        rootView = scrollView;
        // The same ARGB rule as above: a fully transparent color is not applied to the root.
        if (Color.alpha(block.backgroundColor) != 0) {
            rootView.setBackgroundColor(block.backgroundColor);
        }
        // getDialog is null when the fragment is not shown as a dialog. Otherwise a tap outside
        // the popup cancels it.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }

        // Dialogs covering more than half of the screen are dismissed by a tap on the background
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a 1080x1920 screen has half an area of 1036800. A block 1000 wide with 50 and
        // 50 margins gives 900, and 1400 high with 100 and 100 margins gives 1200, for an area of
        // 1080000. That exceeds the half, so the listener is set. Unlike the box size, this check
        // ignores pinTo.
        int screenArea = dm.widthPixels * dm.heightPixels;
        int dialogArea = getArguments().getInt("width", 0) - getArguments().getInt("margin-left", 0) - getArguments().getInt("margin-right", 0);
        dialogArea *= getArguments().getInt("height", 0) - getArguments().getInt("margin-top", 0) - getArguments().getInt("margin-bottom", 0);
        if ((screenArea / 2) < dialogArea) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });
        }
        // Media starts only after rootView is complete, because rootView is passed along. Items
        // with playCount 0 are not started. displayMode 4 plays on mediaCallback's player and is
        // not started when mediaCallback is null; every other mode uses mediaHelper.
        for (AbstractBlockItem i : block.items) {
            if (MediaBlock.class.isInstance(i)) {
                MediaBlock item = (MediaBlock) i;
                if (item.playCount != 0) {
                    if (item.displayMode == 4) {
                        if (mediaCallback != null) {
                            VerticalActionHandler.handleMediaAction(getActivity(), rootView, mediaCallback.getPlayer(), item, "play", verticalId, issueGuid);
                        }
                    } else {
                        VerticalActionHandler.handleMediaAction(getActivity(), rootView, this.mediaHelper, item, "play", verticalId, issueGuid);
                    }
                }
            }
        }
        // The finished root view is stored on the ActiveViewHolder singleton, replacing whatever
        // view was stored there before.
        ActiveViewHolder.getInstance().view = rootView;
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sends pause to every media item through mediaHelper, whatever its displayMode or playCount,
     * including displayMode 4 items started on mediaCallback's player. It uses block and rootView
     * from the last onCreateView.
     */
    @Override
    public void onStop() {
        super.onStop();
        for (AbstractBlockItem i : block.items) {
            if (MediaBlock.class.isInstance(i)) {
                MediaBlock item = (MediaBlock) i;
                VerticalActionHandler.handleMediaAction(getActivity(), rootView, this.mediaHelper, item, "pause", verticalId, issueGuid);
            }
        }
    }
}
