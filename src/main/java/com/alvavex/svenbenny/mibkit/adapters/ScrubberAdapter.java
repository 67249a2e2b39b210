/*
 * Builds the page-turn thumbnails shown in a Gallery, one per vertical of the issue. For each
 * position, getView picks a portrait or landscape thumbnail file by the current orientation and
 * decodes it; for scroll-locked issues it keeps only a centred strip. If the vertical names an
 * overlay, the overlay's thumbnail is decoded and drawn over the main one, and the result goes to
 * the image view through Glide. When no main thumbnail can be decoded, a text view is shown
 * instead.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

import java.io.File;

/**
 * Adapter, welche Umblätter Thumbnails rendert.
 */
public final class ScrubberAdapter extends BaseAdapter {

	/**
	 * The size comes from dimension resources in the constructor and is applied to each returned
	 * view as Gallery layout params.
	 */
	private int thumbnailHeight;
	private int thumbnailWidth;

	private MIBIssue issue;

	private Gallery.LayoutParams layoutParams;

	/**
	 * Erzeugt einen neuen Scrubber-Adapter
	 * 
	 * @param resources
	 *            Zugriff auf die definierte Dimensionen (res/values)
	 * @param issue
	 *            Issue, dessen Seiten-Thumbnails anzuzeigen sind.
	 */
	public ScrubberAdapter(Resources resources, MIBIssue issue) {
      thumbnailHeight = (int) resources
          .getDimension(AppResources.Dimens.default_scrubber_preview_height);
      thumbnailWidth = (int) resources
          .getDimension(AppResources.Dimens.default_scrubber_preview_width);
      /* Initialisiert Scrubber Layout Parameter */
      layoutParams = new Gallery.LayoutParams(thumbnailWidth, thumbnailHeight);
		this.issue = issue;
	}

	@Override
	public int getCount() {
		// There is one thumbnail per vertical, so the issue and its vertical list must not be
		// null.
		return this.issue.verticals.size();
	}

	@Override
	public Object getItem(int position) {
		// Items carry no object; callers work with positions, which also serve as ids.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
   public View getView(int position, View convertView, ViewGroup parent) {

      View view;
      // A recycled view is reused when given, and the visibility and image of both child views are
      // set again below on each call.
      if (convertView == null) {
         view = LayoutInflater.from(parent.getContext()).inflate(
                  AppResources.Layouts.scrubber_thumbnail, null);
      } else {
         view = convertView;
      }

      ImageView imageView = (ImageView) view
                .findViewById(AppResources.Ids.scrubber_thumbnail);
      TextView textView = (TextView) view.findViewById(
                AppResources.Ids.scrubber_no_thumbnail_text);

		// Context ermitteln
		Context context = view.getContext();
		int orientation = context.getResources().getConfiguration().orientation;

		Bitmap mainPreview = null;
		String issueUrl = this.issue.issueUrl;
		// For vertical "a" in portrait, the path below is
		// issueUrl/verticals/a/thumbnails/a_stwt_00.jpg; landscape uses the _stlwt_00 ending
		// instead.
		String verticalName = this.issue.verticals.get(position).name;
		
		// Thumbnail Standard Location bestimmen
		String thumbnailPath = issueUrl + File.separator + "verticals"
					+ File.separator + verticalName + File.separator + "thumbnails" + File.separator + 
					verticalName+(orientation == Configuration.ORIENTATION_PORTRAIT ? "_stwt_00.jpg" : "_stlwt_00.jpg");
		//Suffix dranhängen
		String imageDensity = MibUtils
				.getImageSuffix(this.issue.device, this.issue.version);
		// MibUtils.appendImageSuffix inserts the density suffix derived from the issue's device
		// and version.
		String previewFile = MibUtils.appendImageSuffix(thumbnailPath, imageDensity);
				
      // If the suffixed file is absent, the path returned by MibUtils.resolveImagePath is decoded
      // instead. A null bitmap from either branch leads to the text fallback.
      if (new File(previewFile).exists()) {
         mainPreview = BitmapFactory.decodeFile(previewFile);
      } else {
         previewFile = MibUtils.resolveImagePath(previewFile, 4);
         mainPreview = BitmapFactory.decodeFile(previewFile);
      }
		// Das Thumbnail existiert
		if (mainPreview != null) {
			textView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);

			String relatedOverlay = null;
			// Horizontal inset in pixels; it stays 0 unless the locked-page case below applies.
			int translate = 0;

			// Behandlung bei gelockter Seite
			if (this.issue.scrollLocked
					&& (mainPreview.getWidth() / mainPreview.getHeight()) == 1) {
				// The locked case applies only when the integer result of width / height is 1,
				// meaning the width is at least the height but below twice it. translate is half
				// the width the issue's aspect ratio leaves over: a 200x150 thumbnail and a
				// 768x1024 issue give a ratio of 0.75, so 200 - 150 = 50, halved to 25.
				float ratio = (float) this.issue.issueWidth / this.issue.issueHeight;
				translate = (int) (mainPreview.getWidth() - mainPreview.getWidth() * ratio);
				translate = (int) (translate * 0.5F);

			}

			// Schauen, ob hier ein Overlay liegt
			if (this.issue.overlays != null && this.issue.overlays.size() > 0) {
				// The first overlay whose link equals the vertical's overlay field supplies
				// relatedOverlay. A vertical whose overlay field is null never matches.
				for (int j = 0; j < this.issue.overlays.size(); j++) {
					if (this.issue.verticals.get(position).overlay != null
							&& this.issue.verticals.get(position).overlay
									.equals(this.issue.overlays.get(j).link)) {
						// Overlay gefunden
						relatedOverlay = this.issue.overlays.get(j).name;
						break;
					}
				}
			}

			// Es existiert kein Overlay hierfür
			if (relatedOverlay == null) {
				// Das aktuelle Thumbnail modifizieren
				if (this.issue.scrollLocked && mainPreview != null) {
					// Only the columns from translate to width - translate are copied into a blank
					// bitmap of the same size. With translate 25 on a 200-wide image, columns 0-24
					// and 175-199 stay empty.
					int width = mainPreview.getWidth();
					int height = mainPreview.getHeight();
					Rect drawingLocation = new Rect(translate, 0, width - translate, height);
					Bitmap tempBitmap = Bitmap.createBitmap(width, height,
							mainPreview.getConfig());
					Canvas tempCanvas = new Canvas(tempBitmap);
					tempCanvas.drawBitmap(mainPreview, drawingLocation, drawingLocation, null);
					mainPreview = tempBitmap;
				}
				// Glide skips the disk cache for these in-memory bitmaps, may use its memory
				// cache, and first shows a quarter-size thumbnail.
				com.bumptech.glide.Glide.with(context).load(mainPreview)
						.apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false))
						.thumbnail(0.25f).into(imageView);
			} else {
				// Thumbnail für overlay suchen
				thumbnailPath = this.issue.issueUrl+ File.separator + "verticals"
						+ File.separator + relatedOverlay + File.separator + "thumbnails" + File.separator + 
						relatedOverlay+(orientation == Configuration.ORIENTATION_PORTRAIT ? "_stwt_00.png" : "_stlwt_00.png");
				
				// Overlay thumbnails use the overlay's name for both folder and file and a .png
				// ending, with the same orientation choice and density suffix as the main
				// thumbnail.
				previewFile = MibUtils.appendImageSuffix(thumbnailPath, imageDensity);

				// Prüfen ob es das Overlay Thumbnail existiert
				Bitmap overlayPreview = null;
				// This is the same lookup as for the main thumbnail: the suffixed file first,
				// otherwise MibUtils.resolveImagePath.
				if (new File(previewFile).exists()) {
					overlayPreview = BitmapFactory.decodeFile(previewFile);
				} else {
					previewFile = MibUtils.resolveImagePath(previewFile, 4);
					overlayPreview = BitmapFactory.decodeFile(previewFile);
				}

				// Without a decodable overlay thumbnail, the main thumbnail alone is loaded into the
				// image view.
				if (mainPreview != null && overlayPreview != null) {
					// Thumbnails mergen
					int destWidth = Math.max(mainPreview.getWidth(),
							overlayPreview.getWidth());
					// The merged canvas takes the larger width and larger height of the two
					// images, and the bitmap config of the overlay.
					int destheight = Math.max(mainPreview.getHeight(),
							overlayPreview.getHeight());

					Rect drawingLocation = new Rect(translate, 0, destWidth - translate,
							destheight);

					Bitmap mergedBitmap = Bitmap.createBitmap(destWidth,
							destheight, overlayPreview.getConfig());
					Canvas mergedCanvas = new Canvas(mergedBitmap);
					// Both images are drawn through the same inset rectangle, the main one first
					// and the overlay on top, so the locked-case inset trims both.
					mergedCanvas.drawBitmap(mainPreview, drawingLocation, drawingLocation, null);
					mergedCanvas.drawBitmap(overlayPreview,
							drawingLocation, drawingLocation, null);
					// Das gemergte Overlay verwenden
					com.bumptech.glide.Glide.with(context).load(mergedBitmap)
							.apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false))
							.thumbnail(0.25f).into(imageView);

				} else {
					com.bumptech.glide.Glide.with(context).load(mainPreview)
							.apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false))
							.thumbnail(0.25f).into(imageView);
				}

			}

		} else {
			// Nothing could be decoded from either path, so the image is hidden and the
			// no-thumbnail text is shown.
			imageView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
      // The layout params are set on every call, including for recycled views.
      view.setLayoutParams(layoutParams);
		return view;

	}

}
