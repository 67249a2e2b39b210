/*
 * Builds the Android views for one layout block, adds them to a parent ViewGroup and returns the
 * views it added. An empty block becomes a colored view or a spacer. A block that is out of bounds
 * or has a scale above 1 becomes one zoomable view: a TouchImageView, or, when the block has
 * clickable areas, a ZoomLayout wrapping the image and those areas. Any other block gets one view
 * per item, placed with offsets on top of the block's layout params. Non-modal popup blocks are
 * rendered into an InlinePopupView and recorded in static sets and maps that persist across calls;
 * large image files are decoded downscaled through decodeScaledBitmap.
 */
package com.alvavex.svenbenny.mibkit.blockview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.PdfPageLoader;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import com.otaliastudios.zoom.ZoomLayout;

/**
 * Holds only static state and methods; nothing in this class removes entries from the popup sets
 * and maps, so they accumulate over every call.
 */
public class BlockViewBuilder {

	private static String LOG_TAG = "a";

	/**
	 * Popup keys of every inline popup container registered through registerPopup.
	 */
	public static HashSet<String> shownPopupIds = new HashSet<String>();
	public static HashSet<String> popupTriggerIds = new HashSet<String>();

	/**
	 * Keyed like popupTriggerIds, so a later trigger view for the same popup key replaces the
	 * earlier one.
	 */
	public static HashMap<String, View> popupTriggerViews = new HashMap<String, View>();
	/**
	 * Maps a popup key to the InlinePopupView that holds that popup's rendered items.
	 */
	public static HashMap<String, View> popupViews = new HashMap<String, View>();

	/**
	 * Build a view for the block that is specified
	 * 
	 * @param mWebContext
	 *            The context this is executed in
	 * @param parent
	 *            Parent the view should be added to
	 * @param block
	 *            The block the view should be built for
	 * @param aspectLayout
	 *            The calculated layout params
	 * @return the views that were added
	 */
	public static List<View> createBlockViews(Context mWebContext, ViewGroup parent, Block block, FrameLayout.LayoutParams aspectLayout,
			float horizontalFitZoomLevel, DisplayImageOptions options, ViewportOffsets viewport) {

		// Index -1 makes every addView below append at the end of the parent.
		return createBlockViews(mWebContext, parent, block, aspectLayout, horizontalFitZoomLevel, options, viewport, -1);
	}

	@SuppressLint({"NewApi", "StaticFieldLeak"})
	public static List<View> createBlockViews(Context mWebContext, ViewGroup parent, Block block, FrameLayout.LayoutParams aspectLayout,
			float horizontalFitZoomLevel, DisplayImageOptions options, final ViewportOffsets viewport, int index) {

		// The item list decides the path: empty, zoomable or one view per item.
		final List<AbstractBlockItem> items = block.items;
		// The application context builds nearly all views here; PdfBlock image views,
		// PanoramaBlock and AdBlock views get the original context instead.
		final Context context = mWebContext.getApplicationContext();
		// Clickable-area views collected here are raised above the other items after the loop.
		ArrayList<View> clickableViews = new ArrayList<View>();
		// Media views are raised last, so they end up above the clickable areas too.
		ArrayList<View> mediaViews = new ArrayList<View>();
		// Everything added to a parent is recorded here and usually returned, except in the popup
		// case of the general path.
		ArrayList<View> renderedViews = new ArrayList<View>();

		/*
		 * An empty block renders either a view filled with the block's color
		 * or a spacer of the block's height
		 */
		if (items.isEmpty()) {
			// block.backgroundColor is an ARGB color, and an alpha of 0 means no background.
			if(Color.alpha(block.backgroundColor) != 0) {
				View view = new View(context);
				view.setBackgroundColor(block.backgroundColor);
				// The caller's aspectLayout object itself becomes this view's layout params, while
				// later branches build copies of it.
				parent.addView(view, index, aspectLayout);
				renderedViews.add(view);
			} else {
				Space space = new Space(context);
				// Only the block's height and the top margin are used, so the spacer reserves
				// vertical room and no width.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, block.height);
				params.setMargins(0, aspectLayout.topMargin, 0, 0);
				parent.addView(space, index, params);
				renderedViews.add(space);
			}
			return renderedViews;
		}

		boolean shouldRenderInPopup = false;

		// Show inline popup object if this container should be one
		if (block.popupInfo != null && block.popupInfo.type == PopupInfo.PopupType.MODAL) {
			// Modal popups add no view here and return an empty list.
			return renderedViews;
		} else if (block.popupInfo != null) {
			InlinePopupView inlinePopupView = new InlinePopupView(context);
			shouldRenderInPopup = true;

			if (block.popupInfo != null && !block.popupInfo.autoClose) {
				// A popup that does not close automatically starts invisible.
				inlinePopupView.setVisibility(View.INVISIBLE);
			}
			if (!TextUtils.isEmpty(block.popupKey)) {
				// The id is a positive hash of the popup key, so the container can be looked up by
				// id.
				inlinePopupView.setId(RenderUtils.positiveHash(block.getPopupKey()));
			}
			parent.addView(inlinePopupView, index, aspectLayout);
			renderedViews.add(inlinePopupView);

			// the block's items are rendered into the popup from here on
			parent = inlinePopupView;
			// The popup container is new and empty, so its items are appended in order.
			index = -1;
		}

		/*
		 * Process image object
		 */
		if (block.isOutOfBounds() || block.scale > 1) {
			TouchImageView touchImageView = new TouchImageView(context);
			ImageView anchorImageView = new ImageView(context);
			ViewGroup pdfLayout = new FrameLayout(context);
			// The ZoomLayout is inflated without a parent, which is why its layout params are set
			// explicitly below.
			ZoomLayout zoomLayout = (ZoomLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					AppResources.Layouts.frame_zoom_layout, null);

			if (!TextUtils.isEmpty(block.popupKey)) {
				touchImageView.setId(RenderUtils.positiveHash(block.popupKey));
			}

			// Inside a popup the margins are zeroed, since the popup container itself already sits
			// at aspectLayout's position.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) aspectLayout);

			if (shouldRenderInPopup) {
				params.topMargin = 0;
				params.leftMargin = 0;
			}

			touchImageView.setLayoutParams(params);
			// Both views share the same params object, so either one gets the block's size and
			// position.
			zoomLayout.setLayoutParams(params);

			// First pass: any clickable area switches the block into ZoomLayout mode by disabling
			// touch, and touchDisabled then selects the branch for every later step.
			Iterator<AbstractBlockItem> iter = items.iterator();

			while (iter.hasNext()) {
				AbstractBlockItem item = iter.next();

				if (ClickableAreaBlock.class.isInstance(item)) {
					touchImageView.setDisableTouch(true);

					FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					// The content frame takes the block's pixel size so the clickable areas' x and
					// y map onto the image.
					paramsFrame.height = params.height;
					paramsFrame.width = params.width;

					anchorImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					pdfLayout.setLayoutParams(paramsFrame);
					pdfLayout.addView(anchorImageView);

					break;
				}
			}

			// Second pass: the last ImageBlock or PdfBlock wins as the image source. With items
			// [image A, pdf B] the source is B; with [pdf B, image A] it is A while mPdfBlock
			// still points at B.
			iter = items.iterator();
			Uri imageUri = null;
			PdfBlock mPdfBlock = null;

			while (iter.hasNext()) {
				AbstractBlockItem item = iter.next();

				if (ImageBlock.class.isInstance(item)) {
					imageUri = item.getUri();
				} else if (PdfBlock.class.isInstance(item)) {
					imageUri = item.getUri();
					mPdfBlock = (PdfBlock) item;
				} else if (ClickableAreaBlock.class.isInstance(item)) {
					ClickableAreaBlock clickableBlock = ((ClickableAreaBlock) item);
					View view = clickableBlock.createView(context);
					String onClick = block.popupKey;

					if (!TextUtils.isEmpty(onClick)) {
					}

					// only if touch is disabled
					if (touchImageView.touchDisabled) {
						FrameLayout.LayoutParams clickableAreaParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						clickableAreaParams.height = clickableBlock.height;
						clickableAreaParams.width = clickableBlock.width;
						clickableAreaParams.leftMargin = clickableBlock.x;
						clickableAreaParams.topMargin = clickableBlock.y;
						// The index belongs to the outer parent; pdfLayout holds only the anchor
						// image and earlier areas, so a larger index throws and the area is
						// appended instead.
						try {
							// adding the view on a specific parent position, if it fails, just add it with 'addView'
							pdfLayout.addView(view, index, clickableAreaParams);
						} catch (IndexOutOfBoundsException ex) {
							ex.printStackTrace();
							pdfLayout.addView(view, clickableAreaParams);
						}
						renderedViews.add(view);
						clickableViews.add(view);

					} else {

						FrameLayout.LayoutParams clickableAreaParams = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) aspectLayout);
						clickableAreaParams.height = clickableBlock.height;
						clickableAreaParams.width = clickableBlock.width;
						clickableAreaParams.leftMargin += clickableBlock.x;
						clickableAreaParams.topMargin += clickableBlock.y;

						parent.addView(view, index, clickableAreaParams);

						renderedViews.add(view);
						clickableViews.add(view);

						view.setVisibility(View.INVISIBLE);

						if (touchImageView.clickableBlocks == null || touchImageView.clickableViews == null) {
							touchImageView.clickableBlocks = new ArrayList<ClickableAreaBlock>();
							touchImageView.clickableViews = new ArrayList<View>();
						}

						touchImageView.clickableBlocks.add(clickableBlock);
						touchImageView.clickableViews.add(view);
					}
				}
			}

			// Without an image nothing more is added and the popup, if any, is not registered.
			if (imageUri == null) {
				Logger.e(LOG_TAG, "uri is null, Panning/Zoom blocks must contain a image");
				return renderedViews;
			} else if (imageUri.getPath().contains(".pdf")) {
				// Below Lollipop, or when the file does not exist, no image is loaded, but the
				// zoom view is still set up and added below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					File pdf = new File(imageUri.getPath());

					if (pdf.exists()) {
						ImageView loader = new ImageView(context);
						loader.setLayoutParams(params);

						parent.addView(loader, index);
						// The loader drawable is shown through Glide while the page is rendered;
						// the loader view is handed to PdfPageLoader along with the target.
						com.bumptech.glide.Glide.with(context).load(Integer.valueOf(AppResources.Drawables.loader)).into(loader);

						PdfPageLoader pdfPageLoader = new PdfPageLoader(params.width, params.height, context, mPdfBlock);
						
						if (!touchImageView.touchDisabled) {
							// The page goes into whichever view is shown: the TouchImageView
							// normally, the anchor image in ZoomLayout mode.
							pdfPageLoader.load(pdf, touchImageView, loader, mPdfBlock.verticalId, mPdfBlock.sharedAsset);	
						} else {
							pdfPageLoader.load(pdf, anchorImageView, loader, mPdfBlock.verticalId, mPdfBlock.sharedAsset);
						}
					}
				}
			} else {
				/*
				 * Tall blocks get their image decoded with care for memory use
				 */

				Bitmap bitmap = null;
				// Only blocks whose positionY exceeds the scaled 5000 threshold get
				// memory-conscious decoding; the rest load normally.
				if (block.positionY > VerticalParser.scaledInt("5000")) {
					if (isLargeFile(imageUri.getPath())) {
						/*
						 * The file is bigger than 1000 KB, so the bitmap is decoded
						 * downscaled instead
						 */
						bitmap = decodeScaledBitmap(imageUri.getPath());

						if (bitmap == null) {
							/*
							 * If not successful, fall back to the image loader
							 */
							bitmap = ImageLoader.getInstance().loadImageSync(imageUri.toString(), (com.nostra13.universalimageloader.core.assist.ImageSize) null, (DisplayImageOptions) null);
						}
					} else {
						// Smaller files load at full resolution, because ImageScaleType.NONE turns
						// off the loader's downscaling.
						DisplayImageOptions.Builder boptions = new DisplayImageOptions.Builder();
						boptions.imageScaleType(ImageScaleType.NONE);
						DisplayImageOptions fallbackOptions = boptions.build();
						bitmap = ImageLoader.getInstance().loadImageSync(imageUri.toString(), (com.nostra13.universalimageloader.core.assist.ImageSize) null, fallbackOptions);
					}
				} else {
					bitmap = ImageLoader.getInstance().loadImageSync(imageUri.toString(), (com.nostra13.universalimageloader.core.assist.ImageSize) null, (DisplayImageOptions) null);
				}

				// The bitmap may be null when every load fails; the view is then simply left
				// without an image.
				if (!touchImageView.touchDisabled) {
					touchImageView.setImageBitmap(bitmap);
				} else {
					anchorImageView.setImageBitmap(bitmap);
				}
			}

			if (!touchImageView.touchDisabled) {
				// Long presses and taps are turned into events on the default EventBus; in
				// ZoomLayout mode the listeners sit on the ZoomLayout because the anchor image
				// handles no touch.
				touchImageView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						EventBus.getDefault().post(new LongPressEvent());
						return true;
					}
				});
			} else {
				zoomLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						EventBus.getDefault().post(new LongPressEvent());
						return true;
					}
				});
			}

			if (!touchImageView.touchDisabled) {
				touchImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventBus.getDefault().post(new SingleTapEvent());
					}
				});
			} else {
				zoomLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventBus.getDefault().post(new SingleTapEvent());
					}
				});
			}

			// A block scale above 1 allows zooming past fit and sets the minimum zoom to 1.
			boolean shouldAlternateMaxZoom = (block.scale > 1);

			// fitZoom is the smaller of positionX/skewX and positionY/skewY; e.g. 2000/1000 = 2
			// and 3000/1000 = 3 give 2.
			float fitZoom = block.positionX / (float) block.skewX;
			if (!(fitZoom < (block.positionY / (float) block.skewY))) {
				fitZoom = (block.positionY / (float) block.skewY);
			}

			// A skew of zero with a positive position gives an infinite ratio, which falls back to
			// a zoom of 1.
			if (Float.isInfinite(fitZoom)) {
				fitZoom = 1;
			}

			float targetMinZoomLevel = fitZoom;

			if (shouldAlternateMaxZoom) {
				targetMinZoomLevel = 1;
			}

			if (shouldAlternateMaxZoom) {
				// The max zoom is the smaller of the scaled width and height ratios; e.g.
				// 1000*2/500 = 4 and 1500*2/1000 = 3 give 3.
				float maxZoom = (block.positionX * block.scale) / (float) aspectLayout.width;
				if (!(maxZoom < (block.positionY * block.scale) / (float) aspectLayout.height)) {
					maxZoom = (block.positionY * block.scale) / (float) aspectLayout.height;
				}

				if (!touchImageView.touchDisabled) {
					touchImageView.setMaxZoom(maxZoom);
				} else {
					zoomLayout.setMaxZoom(maxZoom, 0);
				}

			} else {
				// Without extra scale, min and max zoom both equal fitZoom, so the content only
				// pans and cannot be zoomed.
				if (!touchImageView.touchDisabled) {
					touchImageView.setMaxZoom(fitZoom);
				} else {
					zoomLayout.setMaxZoom(fitZoom, 0);
				}
			}

			if (!touchImageView.touchDisabled) {
				touchImageView.setMinZoom(targetMinZoomLevel);
			} else {
				zoomLayout.setMinZoom(targetMinZoomLevel, 0);
			}

			// The focus point is given as fractions of the block; e.g. scaleX 500 with positionX
			// 2000 gives 0.25.
			float scaleX = block.scaleX / (float) block.positionX;
			float scaleY = block.scaleY / (float) block.positionY;

			if (!touchImageView.touchDisabled) {
				// CENTER_CROP applies only to the TouchImageView; the anchor image keeps its
				// default scale type.
				touchImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			// The starting zoom is fitZoom for scaled blocks, otherwise the horizontalFitZoomLevel
			// computed by the caller; zoomTo with false does not animate.
			if (shouldAlternateMaxZoom) {
				if (!touchImageView.touchDisabled) {
					touchImageView.setZoom(fitZoom, scaleX, scaleY);
				} else {
					zoomLayout.zoomTo(fitZoom, false);
				}
			} else {
				if (!touchImageView.touchDisabled) {
					touchImageView.setZoom(horizontalFitZoomLevel, scaleX, scaleY);
				} else {
					zoomLayout.zoomTo(horizontalFitZoomLevel, false);
				}
			}

			// An alpha of 0 means the block has no background, so none is set.
			if (Color.alpha(block.backgroundColor) != 0) {
				if (!touchImageView.touchDisabled) {
					touchImageView.setBackgroundColor(block.backgroundColor);
				} else {
					zoomLayout.setBackgroundColor(block.backgroundColor);
				}
			}

			// Exactly one view joins the parent here: the ZoomLayout holding the content frame, or
			// the TouchImageView.
			if (touchImageView.touchDisabled) {
				zoomLayout.addView(pdfLayout);
				parent.addView(zoomLayout, index);
				renderedViews.add(zoomLayout);
			} else {
				parent.addView(touchImageView, index);
				renderedViews.add(touchImageView);
			}

			// This path returns every added view (popup container, clickable areas, zoom view),
			// whereas the general path returns only the popup container.
			if (shouldRenderInPopup) {
				registerPopup(block.getPopupKey(), parent);
			}

			return renderedViews;
		}

		// This background view is added first and the index advanced, so the items are layered
		// above it.
		if(Color.alpha(block.backgroundColor) != 0) {
			View view = new View(context);
			view.setBackgroundColor(block.backgroundColor);
			parent.addView(view, index, aspectLayout);
			renderedViews.add(view);

			if (index >= 0) {
				index++;
			}
		}

		Iterator<AbstractBlockItem> iter = items.iterator();

		while (iter.hasNext()) {
			AbstractBlockItem item = iter.next();

			// Clamping keeps addView from getting a position past the end; -1 stays -1 and keeps
			// appending.
			index = Math.min(index, parent.getChildCount());

			if (ImageBlock.class.isInstance(item)) {
				View view;

				ImageBlock imageBlock = ((ImageBlock) item);

				// createImageView's result is cast to ImageView below to set its scale type and
				// load its image.
				view = imageBlock.createImageView(context);

				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) aspectLayout);

				// In a popup the item offsets are relative to the popup; otherwise they are added
				// to the block's margins, e.g. topMargin 300 plus y 40 gives 340.
				if (shouldRenderInPopup) {
					params.topMargin = imageBlock.y;
					params.leftMargin = imageBlock.x;
				} else {
					if (!TextUtils.isEmpty(block.popupKey)) {
						view.setId(RenderUtils.positiveHash(block.popupKey));
					}

					params.topMargin += imageBlock.y;
					params.leftMargin += imageBlock.x;
				}

				// A size of 0 means the item keeps the block's full height or width.
				if (imageBlock.height != 0) {
					params.height = imageBlock.height;
				}

				if (imageBlock.width != 0) {
					params.width = imageBlock.width;
				}

				parent.addView(view, index, params);
				renderedViews.add(view);

				ImageView imageView = (ImageView) view;
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				// Default options when the caller passes none: memory cache only, no downscaling.
				// They are assigned to the parameter, so later items in this call reuse them.
				if (options == null) {
					DisplayImageOptions.Builder boptions = new DisplayImageOptions.Builder();
					boptions.cacheInMemory(true);
					boptions.cacheOnDisk(false);
					boptions.imageScaleType(ImageScaleType.NONE);
					options = boptions.build();
				}

				/*
				 * Check if image block will be too large to decode
				 */
				if (isLargeFile(item.getUri().getPath()) && block.positionY > VerticalParser.scaledInt("5000")) {
					/*
					 * The file is bigger than 1000 KB, so the bitmap is decoded
					 * downscaled instead
					 */
					Bitmap bmp = decodeScaledBitmap(item.getUri().getPath());
					// decodeScaledBitmap returns null when the file cannot be decoded, and the
					// image loader is tried instead.
					if (bmp == null) {
						/*
						 * If not successful, keep execution flow as usual
						 */
						ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView, options);
					} else {
						imageView.setImageBitmap(bmp);
					}
				} else {
					ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView, options);
				}
			} else if (PdfBlock.class.isInstance(item)) {
				PdfBlock pdfBlock = (PdfBlock) item;
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) aspectLayout);

				Uri uri = pdfBlock.getUri();
				// The PDF image view is built with the original context, not the application
				// context.
				ImageView pdfView = pdfBlock.createImageView(mWebContext);
				if (uri.getPath().contains(".pdf")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						File pdf = new File(uri.getPath());

						if (pdf.exists()) {
							ImageView loader = new ImageView(context);
							loader.setLayoutParams(params);

							// With a non-negative index, pdfView is later inserted at this same
							// position ahead of the loader; with -1 both append and pdfView lands
							// after the loader.
							parent.addView(loader, index);
							com.bumptech.glide.Glide.with(context).load(Integer.valueOf(AppResources.Drawables.loader)).into(loader);

							PdfPageLoader pdfPageLoader = new PdfPageLoader(params.width, params.height, context, pdfBlock);
							pdfPageLoader.load(pdf, pdfView, loader, pdfBlock.verticalId, pdfBlock.sharedAsset);
						}
					}

				}

				// pdfView is added even when the path is not a PDF, the file is missing or the
				// platform is below Lollipop.
				parent.addView(pdfView, index, params);
				renderedViews.add(pdfView);

			} else if (MediaBlock.class.isInstance(item)) {
				MediaBlock mediaBlock = (MediaBlock) item;

				// Only display mode 0 renders inline; other media modes add no view here.
				if (mediaBlock.displayMode == 0) {
					final View view = mediaBlock.createView(context);
					final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							(ViewGroup.MarginLayoutParams) aspectLayout);
					params.height = mediaBlock.layoutHeight;
					params.width = mediaBlock.layoutWidth;

					if (shouldRenderInPopup) {
						params.leftMargin = mediaBlock.layoutX;
						params.topMargin = mediaBlock.layoutY;
					} else {
						params.leftMargin += mediaBlock.layoutX;
						params.topMargin += mediaBlock.layoutY;
					}

					// addView throws for a view that already has a parent, so the media view is
					// detached from any earlier one first.
					if(view.getParent() != null) {
						((ViewGroup)(view.getParent())).removeView(view);
					}

					parent.addView(view, index, params);
					renderedViews.add(view);

					mediaViews.add(view);
				}
			} else if (ClickableAreaBlock.class.isInstance(item)) {
				ClickableAreaBlock clickableBlock = (ClickableAreaBlock) item;

				final View view = clickableBlock.createView(context);

				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) aspectLayout);
				params.height = clickableBlock.height;
				params.width = clickableBlock.width;

				if (shouldRenderInPopup) {
					params.leftMargin = clickableBlock.x;
					params.topMargin = clickableBlock.y;
				} else {
					params.leftMargin += clickableBlock.x;
					params.topMargin += clickableBlock.y;

					// Outside a popup the clickable area also carries the popup key's hash as its
					// id.
					String onClick = block.popupKey;

					if (!TextUtils.isEmpty(onClick)) {
						view.setId(RenderUtils.positiveHash(onClick));
					}
				}

				parent.addView(view, index, params);
				renderedViews.add(view);

				clickableViews.add(view);

				String onClick = block.popupKey;
				if(clickableBlock.getUri() != null && clickableBlock.getUri().toString().startsWith("popup://")) {
					popupTriggerIds.add(onClick);
					popupTriggerViews.put(onClick, view);
				}

			} else if (SlideShowBlock.class.isInstance(item)) {
				SlideShowBlock slideShowBlock = (SlideShowBlock) item;
				View slideShowView = slideShowBlock.createView(context);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) aspectLayout);

				if (shouldRenderInPopup) {
					params.topMargin = 0;
					params.leftMargin = 0;
				} else if (!TextUtils.isEmpty(block.popupKey)) {
						// Inside a popup the slideshow sits at the popup's origin and gets no id.
						slideShowView.setId(RenderUtils.positiveHash(block.popupKey));
				}

				parent.addView(slideShowView, index, params);
				renderedViews.add(slideShowView);
			} else if (HtmlBlock.class.isInstance(item)) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) aspectLayout);

				// With the flag on, an HTML item outside a popup that covers at least 95% of the
				// viewport passes touches through; e.g. a 1000x2000 container gives a threshold of
				// 1,900,000 pixels.
				if (context.getResources().getBoolean(AppResources.Bools.use_em_fullscreen_html_handling)) {
					boolean fullScreenMode = !shouldRenderInPopup && viewport != null
							&& (params.height * params.width) >= viewport.containerWidth * 0.95 * viewport.containerHeight;
					if(fullScreenMode) {
						((HtmlBlock)item).passTouchThrough = true;	
					}					
				}

				View view = item.createView(context);
				if (shouldRenderInPopup) {
					params.topMargin = 0;
					params.leftMargin = 0;
				} else if (!TextUtils.isEmpty(block.popupKey)) {
					view.setId(RenderUtils.positiveHash(block.popupKey));
				}

				parent.addView(view, index, params);
				renderedViews.add(view);
			} else if (HtmlTextBlock.class.isInstance(item)) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) aspectLayout);

				View view = item.createView(context);
				if (shouldRenderInPopup) {
					params.topMargin = 0;
					params.leftMargin = 0;
				} else if (!TextUtils.isEmpty(block.popupKey)) {
					view.setId(RenderUtils.positiveHash(block.popupKey));
				}

				parent.addView(view, index, params);
				renderedViews.add(view);
			} else if (PanoramaBlock.class.isInstance(item)) {
				// Panoramas keep aspectLayout's margins even inside a popup and use the original
				// context.
				View panoramaView = ((PanoramaBlock) item).createView(mWebContext);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) aspectLayout);

				if (!shouldRenderInPopup && !TextUtils.isEmpty(block.popupKey)) {
					panoramaView.setId(RenderUtils.positiveHash(block.popupKey));
				}

				parent.addView(panoramaView, index, params);
				renderedViews.add(panoramaView);

			} else if (ImageSequenceBlock.class.isInstance(item)) {
				ImageSequenceBlock sequenceBlock = (ImageSequenceBlock) item;

				ImageSequenceView sequenceView = (ImageSequenceView) sequenceBlock.createView(context);

				View view = sequenceView;

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) aspectLayout);

				if (shouldRenderInPopup) {
					params.topMargin = 0;
					params.leftMargin = 0;
				} else if (!TextUtils.isEmpty(block.popupKey)) {
					view.setId(RenderUtils.positiveHash(block.popupKey));
				}
				parent.addView(sequenceView, index, params);
				renderedViews.add(sequenceView);

				// FIT_XY stretches every frame of the sequence to the block's bounds.
				sequenceView.setScaleType(ImageView.ScaleType.FIT_XY);

			} else if (AdBlock.class.isInstance(item)) {
				AdBlock adBlock = (AdBlock) item;
				// Ads get no popup id and keep the block's position as it stands.
				View adView = adBlock.createView(mWebContext);

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) aspectLayout);

				parent.addView(adView, index, params);
				renderedViews.add(adView);
			} else {
				View view = item.createView(context);
				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) aspectLayout);
				// Items of any other type wrap their content at the block's position.
				params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
				params.width = FrameLayout.LayoutParams.WRAP_CONTENT;

				if (!shouldRenderInPopup && !TextUtils.isEmpty(block.popupKey)) {
					view.setId(RenderUtils.positiveHash(block.popupKey));
				}

				parent.addView(view, index, params);
				renderedViews.add(view);
			}

			// Advancing only non-negative indexes keeps later items after this one, while -1 keeps
			// appending.
			if (index >= 0) {
				index++;
			}
		}

		/*
		 * ClickableAreas are drawn above the other items, so that an item
		 * below them cannot steal the click.
		 */ 
		for (final View view : clickableViews) {
			// bringToFront moves a view to the end of its parent's children, which also shifts the
			// positions of views inserted earlier.
			view.bringToFront();
		}

		/*
		 * Media objects are brought to the front last, so they end up on top of everything.
		 */
		for (final View view : mediaViews) {
			view.bringToFront();
		}

		/*
		 * If the layout's transition flag is set, show a line to indicate this
		 */
		if (Logger.DEBUG && block.hasTransition()) {
			View view = new View(context);
			// The marker is one pixel tall and spans the parent's width at the block's top.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			params.setMargins(0, aspectLayout.topMargin, 0, 0);
			view.setBackgroundColor(Color.BLUE);
			parent.addView(view, Math.min(index, parent.getChildCount()), params);
			renderedViews.add(view);
		}

		/*
		 * If we've rendered into a popup, return the parent as the only result view.
		 */
		if (shouldRenderInPopup) {
			// This local list hides the static popupViews field; the static map is still updated
			// by registerPopup.
			List<View> popupViews = new ArrayList<View>();
			popupViews.add(parent);

			registerPopup(block.getPopupKey(), parent);

			return popupViews;
		}
		return renderedViews;
	}

	/**
	 * Registering the same key again replaces the stored view and leaves the set unchanged.
	 */
	private static void registerPopup(String id, View view) {
		shownPopupIds.add(id);
		popupViews.put(id, view);
	}

	public static Bitmap decodeScaledBitmap(String uri) {
		Bitmap bitmap = null;
		// The decoded bitmap's area is kept near 1.2 million pixels.
		final int MAX_IMAGE_SIZE = (int) (1200 * 1000); // max pixel count of the decoded bitmap
		int scale = 1;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The bounds-only pass reads width and height without allocating pixels; for an unreadable
		// file they are -1, so the product is 1, scale stays 1 and decodeFile returns null.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri, bounds);
		// Finds the smallest scale at which area divided by scale squared is at most the limit;
		// e.g. 4000x3000 (12M) gives 3M at 2, 1.33M at 3 and 0.75M at 4, so the loop stops at 4.
		while (((bounds.outWidth * bounds.outHeight) * (1 / Math.pow(scale, 2))) > MAX_IMAGE_SIZE) {
			scale++;
		}
		if (scale > 1) {
			// Stepping back one scale keeps the sampled bitmap at or above the target area, so the
			// final resize shrinks it rather than enlarging it; the example decodes with sample
			// size 3.
			--scale;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(uri, options);
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			// The target height keeps the aspect ratio at the target area: for 4:3 it is
			// sqrt(1,200,000 / 1.333) ≈ 948.7 and the width ≈ 1264.9, truncated to 948 and 1264.
			double y = Math.sqrt(MAX_IMAGE_SIZE
					/ ((double) width / height));
			double x = (y / height) * width;

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) x, (int) y, true);
			// The sampled intermediate is recycled once the resized copy exists, releasing its
			// pixel memory.
			bitmap.recycle();
			bitmap = scaledBitmap;
		} else {
			// Images already within the limit are decoded at full size.
			bitmap = BitmapFactory.decodeFile(uri);
		}
		return bitmap;
	}

	public static boolean isLargeFile(String uri) {
		File file = new File(uri);
		// Integer division gives whole kilobytes; a missing file has length 0 and counts as small.
		long kb = file.length() / 1024;
		// The limit is exclusive: 1,024,000 bytes is 1000 KB and not large, while 1,025,024 bytes
		// is 1001 KB and large.
		return kb > 1000;
	}
}
