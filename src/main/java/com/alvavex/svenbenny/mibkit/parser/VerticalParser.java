/*
 * Parses a vertical's XML file with Android SAX element listeners into a Vertical model: towers,
 * which hold stacked blocks, and decks, which hold slides of blocks, each block carrying images,
 * PDFs, media, HTML, popups, slideshows, panoramas, image sequences and ads. Parsing state lives
 * in static fields. Each "current" field holds the object whose element is open: start() builds it
 * and end() attaches it to currentBlock. parseVertical sets scale, projectRoot, verticalDir and
 * version before any listener runs, so two parses running at once would share and overwrite them.
 * parseMediaPlaylist is a lighter pass that only collects playlist media and content height, and
 * it creates the blocksByKey and overlay-flag maps that parseVertical fills and that getBlocksFor
 * and isNotOverlay read. Dual-layout files get a second set of listeners under the alternate root,
 * which write into altTower and altDeck.
 */
package com.alvavex.svenbenny.mibkit.parser;

import android.net.Uri;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Anchor;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.utils.IndexHolder;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;
import com.alvavex.svenbenny.mibkit.utils.RandomText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SAX-based XML parser for .vertical files. This parses the article-specific XML
 * file included with every vertical.
 * 
 * @see Vertical
 *
 */
public final class VerticalParser {

  /**
   * Each suffix has a separator on both sides, so a directory without a trailing slash can be
   * joined to a relative asset path directly. For example, "/r/issue/verticals/v1" plus
   * assetsDirSuffix plus "img/a.png" gives "/r/issue/verticals/v1/assets/img/a.png".
   */
  static final String assetsDirSuffix = File.separator + "assets" + File.separator;
  static final String sharedAssetsDirSuffix = File.separator + "shared_assets" + File.separator;
  static final String verticalsDirSuffix = File.separator + "verticals" + File.separator;

  // Used for creating Block objects as their elements are found in the XML.
  static Block currentBlock;

  // Various BlockItem objects that could be found inside of a Block.
  static PdfBlock currentPdfBlock;
  /**
   * Each of these holds the item built in its element's start() until that element's end()
   * attaches it to currentBlock. Only one of each kind is held at a time.
   */
  static ClickableAreaBlock currentClickableArea;
  static ImageBlock currentImageBlock;
  static MediaBlock currentMedia;
  static HtmlBlock currentHtml;
  static PopupInfo currentPopup;
  static Slide currentSlide;
  static SlideShowBlock currentSlideShow;
  static HtmlTextBlock currentHtmlText;
  static Anchor currentTransition;
  static PanoramaBlock currentPanorama;
  static ImageSequenceBlock currentImageSequence;
  static AdBlock currentAd;


  /**
   * Set when a tower transition element starts. It is cleared only when a tower block whose index
   * is still -1 ends, and that block takes the transition. The listener sets index only from a
   * hang attribute.
   */
  static boolean transitionPending;
  
  // Scale multiplier for downscaled magazines.
  static float scale;
  
  // Filesystem location.
  static String projectRoot;
  /**
   * The vertical file's directory without a trailing slash, taken from the path given to
   * parseVertical. Relative asset paths resolve under it.
   */
  static String verticalDir;
  
  // Suffix appended to image URLs.
  static String currentBaseUrl;
  
  /**
   * Copied into the issue field of every clickable area parsed.
   */
  static String version;
  
  /**
   * Overlay flags keyed by vertical id: one map for IndexHolder index 0 and one for index 1. Only
   * parseMediaPlaylist creates them, and parseVertical skips recording while a map is still null.
   */
  private static HashMap<String, Boolean> overlayFlagsMain;
  private static HashMap<String, Boolean> overlayFlagsAlt;
  
  /**
   * Deck blocks grouped by the vertical id they were parsed under. Each parseMediaPlaylist call
   * recreates the map, and the deck block listener writes into it without a null check, so
   * parseMediaPlaylist must have run before parseVertical meets a deck block.
   */
  private static HashMap<String,ArrayList<Block>> blocksByKey;
	
  /**
   * Any-case "true" or "false" maps directly and null is false. Any other value is true unless it
   * is "0", so "1", "yes" and "" all give true.
   */
  private static boolean parseFlag(String value) {
    if ("true".equalsIgnoreCase(value)) {
      return true;
    } else if ("false".equalsIgnoreCase(value)) {
      return false;
    } else if (value == null) {
      return false;
    } else {
      return !"0".equalsIgnoreCase(value);
    }
  }

  /**
   * Missing or non-integer text yields 0 instead of throwing. For example, "12px" gives 0 and "-5"
   * gives -5.
   */
  private static int parseIntOrZero(String value) {
    int result = 0;
    try {
      if (value != null) result = Integer.valueOf(value);
    } catch (NumberFormatException e) {
      result = 0;
    }
    return result;
  }
  
  /**
   * Scales a pixel attribute for downscaled magazines and rounds to the nearest int. At scale 1.5,
   * "100" becomes 150. At scale 0.5, "3" gives 1.5, which rounds to 2. At scale 1.0 the raw
   * integer is returned without float arithmetic. Unparseable input scales 0 to 0.
   */
  public static int scaledInt(String value) {
	    if (scale == 1.0f)
	    	return parseIntOrZero(value);
	    else
	    	return Math.round(parseIntOrZero(value) * scale);	    
  }

  private static Uri resolveFileUri(String path, boolean shared) {
    if (shared) {
      return Uri.parse("file://" + projectRoot + sharedAssetsDirSuffix + path);
    } else {
      return Uri.parse("file://" + verticalDir + assetsDirSuffix + path);
    }
  }
  /**
   * Same layout as resolveFileUri, but concatenates the Uri's string form, so callers can pass a
   * Uri they already built with a suffix appended.
   */
  private static Uri resolveUri(Uri path, boolean shared) {
	    if (shared) {
	      return Uri.parse("file://" + projectRoot + sharedAssetsDirSuffix + path);
	    } else {
	      return Uri.parse("file://" + verticalDir + assetsDirSuffix + path);
	    }
	  }
  
  /**
   * Result of parseMediaPlaylist. playlist stays null when no media element is flagged for the
   * playlist, and totalHeight is the unscaled larger of the tower and deck height sums.
   */
  public static final class ParsedPlaylist {
    public String label;
    public List<PlaylistItem> playlist = null;
    public float totalHeight = 0;
  }

  /**
   * Runs a separate SAX pass that reads only the root attributes, tower and deck slide heights,
   * and media flagged add-to-playlist. It also resets blocksByKey and the overlay map for the
   * current IndexHolder index, which parseVertical relies on. An index of 2 selects the vertical_h
   * root of a dual-layout file, and any other index selects vertical_v. An IOException returns
   * null, while a SAXException propagates.
   */
  public static ParsedPlaylist parseMediaPlaylist(final String filename, final int index) throws SAXException {
    final List<Float> blockHeights = new ArrayList<Float>();
    final List<Float> slideHeights = new ArrayList<Float>();
    final ParsedPlaylist parsed = new ParsedPlaylist();

    // Recreated on every call, which drops blocks recorded by earlier parseVertical runs.
    blocksByKey = new HashMap<String, ArrayList<Block>>();

    // Only the map for the current index is replaced. The other index keeps its entries, and an
    // index other than 0 or 1 replaces neither.
    if (IndexHolder.getInstance().index == 0) {
      overlayFlagsMain = new HashMap<String, Boolean>();
    } else if (IndexHolder.getInstance().index == 1) {
      overlayFlagsAlt = new HashMap<String, Boolean>();
    }

    RootElement baseElement = new RootElement("vertical");
    Element root;

    final Vertical vertical = new Vertical();
    baseElement.setStartElementListener(new StartElementListener() {
      public void start(Attributes attrs) {
        vertical.id = attrs.getValue("vertical-id");
        vertical.title = attrs.getValue("article-id");
        vertical.subtitle = attrs.getValue("article-part");
        vertical.landscape = Boolean.valueOf(attrs.getValue("include-in-issue-preview"));
        vertical.label = attrs.getValue("mib-version");
        vertical.note = attrs.getValue("plugin-version");
        vertical.hidden = Boolean.valueOf(attrs.getValue("bookmark-disabled"));
        vertical.selected = Boolean.valueOf(attrs.getValue("overlay"));
        
		// A null or "auto" orientation gives 0, "landscape" gives 2 and "portrait" gives 1. Any
		// other text leaves xOffset at its default.
		String mode = attrs.getValue("orientation");
		if (mode == null || mode.equalsIgnoreCase("auto")) {
			vertical.xOffset = 0;
		} else if (mode.equalsIgnoreCase("landscape")) {
			vertical.xOffset = 2;
		} else if (mode.equalsIgnoreCase("portrait")) {
			vertical.xOffset = 1;
		}
	
        vertical.locked = Boolean.valueOf(attrs.getValue("sharing"));
        // A value with no scheme, such as "doc.pdf", fails to parse here. The catch then treats it
        // as a file name inside the vertical's assets when sharing is on.
        try {
          vertical.url = new URL(attrs.getValue("sharing-url"));
        } catch (MalformedURLException e) {
          if (Boolean.valueOf(attrs.getValue("sharing"))) {
            if (!TextUtils.isEmpty(attrs.getValue("sharing-url")) && attrs.getValue("sharing-url").length() > 0) {
              vertical.summary = attrs.getValue("sharing-url");
              // Look for a local copy of the shared file.
              Uri path = Uri.parse("file://" + verticalDir + assetsDirSuffix + attrs.getValue("sharing-url"));
              File pre = new File(path.getPath());
              if(pre.exists()) {
                vertical.thumbnail = pre.toString();
              }
            }
          } else {
            // With sharing off, a sharing-url that does not parse leaves url null.
            vertical.url = null;
          }
        }
        vertical.visible = Boolean.valueOf(attrs.getValue("toc"));
        vertical.setSizeSpec(attrs.getValue("device"));
        // When tower-and-deck is missing, parseFlag returns false, so offline becomes true.
        vertical.offline = !parseFlag(attrs.getValue("tower-and-deck"));
        vertical.cached = parseFlag(attrs.getValue("tower-follows-deck"));
        vertical.yOffset = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
        String knockbackColor = attrs.getValue("knockback-color-rgb");
        vertical.zIndex = MibUtils.parseRgbColor(knockbackColor);
        String knockbackAlpha = attrs.getValue("knockback-alpha");
        // A non-numeric knockback-alpha throws NumberFormatException out of the listener and the
        // parse. A missing alpha gives 0.
        vertical.scale = knockbackAlpha != null ? Float.parseFloat(knockbackAlpha) : 0.0f;
        // active requires both knockback attributes, even though each value is parsed on its own
        // above.
        vertical.active = knockbackAlpha != null && knockbackColor != null;

        // Records this vertical's overlay attribute under its id so isNotOverlay can answer later.
        // Boolean.valueOf of a missing overlay value records false.
        if (overlayFlagsMain != null && IndexHolder.getInstance().index == 0) {
          overlayFlagsMain.put(attrs.getValue("vertical-id"), Boolean.valueOf(attrs.getValue("overlay")));
        } else if (overlayFlagsAlt != null && IndexHolder.getInstance().index == 1) {
          overlayFlagsAlt.put(attrs.getValue("vertical-id"), Boolean.valueOf(attrs.getValue("overlay")));
        }
        parsed.label = vertical.id;
      }
    });
    // isDualLayout reads the whole file as text before the SAX pass, so the file is opened twice.
    if ( isDualLayout(filename) ) {
      if (index == 2) {
        root = baseElement.getChild("vertical_h");
      } else {
        root = baseElement.getChild("vertical_v");
      }
    } else {
      root = baseElement;
    }

    // Sum the tower and deck heights; media elements marked for the playlist become playlist items.
    final String baseDir = filename.substring(0, filename.lastIndexOf('/'));
    // Shared by media elements under tower blocks and deck slide blocks. The playlist list is
    // created only on the first flagged item, so a vertical without flagged media keeps playlist
    // null.
    StartElementListener l = new StartElementListener() {
      public void start(Attributes attrs) {
        if (parseFlag(attrs.getValue("add-to-playlist"))) {
          if (parsed.playlist == null) {
            parsed.playlist = new ArrayList<PlaylistItem>();
          }
          Uri uri = Uri.parse(attrs.getValue("src"));
          // Local or remote?
          String scheme  = uri.getScheme();
          if (scheme==null || (!scheme.equals("http") && !scheme.equals("https"))) {
            // A shared asset lies in the issue's shared_assets folder, two levels above the
            // vertical's folder (<issue>/verticals/<link>).
            uri = parseFlag(attrs.getValue("shared-asset"))
                ? Uri.parse("file://" + new File(baseDir).getParentFile().getParent() + sharedAssetsDirSuffix + uri)
                : Uri.parse("file://" + baseDir + assetsDirSuffix + uri);
          }
          PlaylistItem item = new PlaylistItem();
          item.uri = uri;
          // selected mirrors the media's repeat-media-at-end flag.
          item.selected = parseFlag(attrs.getValue("repeat-media-at-end"));
          parsed.playlist.add(item);
        }
      }
    };
    // Only tower blocks, deck slides and their direct media children get listeners, so media
    // inside slideshow blocks never reaches the playlist.
    Element tower = root.getChild("tower");
    Element towerBlock = tower.getChild("block");
    towerBlock.getChild("media").setStartElementListener(l);
    towerBlock.setStartElementListener(new StartElementListener() {
      public void start(Attributes attrs) {
        // Blocks with a hang attribute are left out of the tower height. A block with no height
        // attribute makes Float.valueOf fail and ends the parse.
        if (attrs.getValue("hang") == null) blockHeights.add(Float.valueOf(attrs.getValue("height")));
      }
    });
    Element deck = root.getChild("deck");
    Element deckSlide = deck.getChild("slide");
    deckSlide.setStartElementListener(new StartElementListener() {
      public void start(Attributes attrs) {
        slideHeights.add(Float.valueOf(attrs.getValue("height")));
      }
    });
    // Deck blocks contribute no height of their own. Only slide heights count toward the deck sum.
    deckSlide.getChild("block").getChild("media").setStartElementListener(l);

    FileInputStream is = null;
    try {
      is = new FileInputStream(filename);
      Xml.parse(is, Xml.Encoding.UTF_8, baseElement.getContentHandler());

      // For example, tower block heights 400 and 600 sum to 1000 and three slides of 300 sum to
      // 900, so totalHeight is 1000. The values are unscaled.
      float t = 0;
      for (float x : blockHeights) t += x;
      float b = 0;
      for (float x : slideHeights) b += x;
      parsed.totalHeight = Math.max(t, b);
    } catch (IOException e) {
      // The finally block still closes the stream before null is returned.
      return null;
    } finally {
      MibUtils.closeQuietly(is);
    }

    return parsed;
  }

  /**
   * Treats a file as dual-layout only when both "vertical_v" and "vertical_h" occur in its raw
   * text at a position above 0. Any occurrence counts, including one inside an attribute value.
   * The bytes are decoded with the platform default charset, and an IOException prints its stack
   * trace and yields false.
   */
  private static boolean isDualLayout(String filename) {
    BufferedInputStream reader = null;
    int hIndex = -1;
    int vIndex = -1;
    try {
      reader = new BufferedInputStream( new FileInputStream( filename ));
      StringBuffer sb = new StringBuffer();
      byte[] buffer = new byte[8 * 1024];
      // read it in
      while ( reader.read( buffer ) != -1 ) {
        sb.append(new String(buffer));
      }
      String stringToSearch = sb.toString();
      
      vIndex = stringToSearch.indexOf("vertical_v");
      hIndex = stringToSearch.indexOf("vertical_h");
    } catch ( IOException e ) {
      e.printStackTrace();
    } finally {
      if ( reader != null ) {
        try {
          reader.close();
        } catch ( IOException e ) {
          e.printStackTrace();
        }
      }
    }
    return (vIndex > 0 && hIndex > 0) ?  true : false;
  }

  /**
   * Builds the full Vertical. It resets the current-object fields, fixes scale, paths and version
   * for the listeners, binds one listener set per layout root, and then runs a single synchronous
   * SAX parse. Afterwards the vertical receives the popup and media block maps filled during the
   * parse. An IOException returns null and a SAXException propagates. currentBaseUrl is cleared
   * only on success.
   */
  public static Vertical parseVertical(
      String filename, int index, boolean adjustForPixelDensity, float scaleIn, String root, String version) throws SAXException {

	// reset the parse state
    currentBlock = null;
    currentImageBlock = null;
    currentPdfBlock = null;
    currentClickableArea = null;
    currentMedia = null;
    currentHtml = null;
    currentPopup = null;
    currentSlide = null;
    currentSlideShow = null;
    currentTransition = null;
    currentPanorama = null;
    currentImageSequence = null;
    currentAd = null;
    
    // With adjustment off, scaledInt returns raw attribute values.
    scale = adjustForPixelDensity ? scaleIn : 1.0f;

    VerticalParser.projectRoot = root;
    // 0 marks a single-layout file, 1 the portrait root of a dual file and 2 the landscape root.
    // The tower and deck end() listeners use it to choose between the main and alt containers.
    int layoutIndex = 0;
    // For example, "/r/issue/verticals/v1/v1.xml" gives "/r/issue/verticals/v1".
    VerticalParser.verticalDir = filename.substring(0, filename.lastIndexOf('/'));
    VerticalParser.version = version;
    final Vertical vertical = new Vertical();
    FileInputStream is = null;

    try {
      is = new FileInputStream(filename);
      
      // Blocks that carry a popup, keyed by the block's popupKey and filled by the popup
      // listener's end().
      final HashMap<String, Block> clickInfo = new HashMap<String, Block>();
      
      // Blocks that hold media, keyed by the media id and filled by the media listener's end(). A
      // later media with the same id replaces the earlier entry.
      final HashMap<String, Block> clickMediaInfo = new HashMap<String, Block>();
      
      RootElement baseElement = new RootElement("vertical");

      // <vertical>
      baseElement.setStartElementListener(new StartElementListener() {
        public void start(Attributes attrs) {
          vertical.id = attrs.getValue("vertical-id");
          vertical.title = attrs.getValue("article-id");
          vertical.subtitle = attrs.getValue("article-part");
          vertical.landscape = Boolean.valueOf(attrs.getValue("include-in-issue-preview"));
          vertical.label = attrs.getValue("mib-version");
          vertical.note = attrs.getValue("plugin-version");
          vertical.hidden = Boolean.valueOf(attrs.getValue("bookmark-disabled"));
          vertical.selected = Boolean.valueOf(attrs.getValue("overlay"));
          
  		String mode = attrs.getValue("orientation");
  		if (mode == null || mode.equalsIgnoreCase("auto")) {
  			vertical.xOffset = 0;
  		} else if (mode.equalsIgnoreCase("landscape")) {
  			vertical.xOffset = 2;
  		} else if (mode.equalsIgnoreCase("portrait")) {
  			vertical.xOffset = 1;
  		}
  	
          vertical.locked = Boolean.valueOf(attrs.getValue("sharing"));
          try {
        	vertical.url = new URL(attrs.getValue("sharing-url"));
          } catch (MalformedURLException e) {
            if (Boolean.valueOf(attrs.getValue("sharing"))) {
              if (!TextUtils.isEmpty(attrs.getValue("sharing-url")) && attrs.getValue("sharing-url").length() > 0) {
            	vertical.summary = attrs.getValue("sharing-url");
                // Look for a local copy of the shared file.
                Uri path = Uri.parse("file://" + verticalDir + assetsDirSuffix + attrs.getValue("sharing-url"));
                File pre = new File(path.getPath());
                if(pre.exists()) {
                  vertical.thumbnail = pre.toString();
                }
              }
            } else {
              vertical.url = null;
            }
          }
          vertical.visible = Boolean.valueOf(attrs.getValue("toc"));
          vertical.setSizeSpec(attrs.getValue("device"));
          vertical.offline = !parseFlag(attrs.getValue("tower-and-deck"));
          vertical.cached = parseFlag(attrs.getValue("tower-follows-deck"));
          vertical.yOffset = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
          String knockbackColor = attrs.getValue("knockback-color-rgb");
          vertical.zIndex = MibUtils.parseRgbColor(knockbackColor);
          String knockbackAlpha = attrs.getValue("knockback-alpha");
          vertical.scale = knockbackAlpha != null ? Float.parseFloat(knockbackAlpha) : 0.0f;
          vertical.active = knockbackAlpha != null && knockbackColor != null;

          if (overlayFlagsMain != null && IndexHolder.getInstance().index == 0){
            overlayFlagsMain.put(attrs.getValue("vertical-id"), Boolean.valueOf(attrs.getValue("overlay")));
          }
          else if (overlayFlagsAlt != null && IndexHolder.getInstance().index == 1){
            overlayFlagsAlt.put(attrs.getValue("vertical-id"), Boolean.valueOf(attrs.getValue("overlay")));
          }
          // Computed from sizeSpec and label, both set just above from this same element. The root
          // starts before any img element, so every image listener sees the suffix.
          currentBaseUrl = MibUtils.getImageSuffix(vertical.sizeSpec, vertical.label);
        }
      });
      
      Element portraitRoot;
      Element landscapeRoot;
      // Must be set before Xml.parse, because the tower and deck end() listeners branch on it.
      vertical.multiPage = isDualLayout(filename);
      vertical.mode = index;
      if ( vertical.multiPage ) {
        Logger.log("VerticalParser", "Vertical is dual layout");
        portraitRoot = baseElement.getChild("vertical_v");
        landscapeRoot = baseElement.getChild("vertical_h");
        layoutIndex = 1;
      } else {
        landscapeRoot = null;
        portraitRoot = baseElement;
      }
      // Each bind call creates fresh listener objects, so per-listener state such as pdfFlag and
      // savedBlock is kept separately for each layout.
      bindElementListeners(vertical, portraitRoot, clickInfo, clickMediaInfo, layoutIndex);
      if (landscapeRoot != null) {
        // The landscape root gets index 2, so its blocks and slides go into altTower and altDeck.
        bindElementListeners(vertical, landscapeRoot, clickInfo, clickMediaInfo, 2);
      }
      Xml.parse(is, Xml.Encoding.UTF_8, baseElement.getContentHandler());
      
      // These are the same map instances the listeners filled during the parse.
      vertical.blocks = clickInfo;
      vertical.extraBlocks = clickMediaInfo;
    } catch (IOException e) {
      return null;
    } finally {
      MibUtils.closeQuietly(is);
    }

    VerticalParser.currentBaseUrl = null;
    return vertical;
  }

  /**
   * Creates one listener per item kind and attaches it to the item's element under tower blocks,
   * tower slideshow blocks, deck blocks and deck slideshow blocks. Item listeners share the static
   * current fields. start() builds an item from attributes and end() adds it to currentBlock.
   * Block-level listeners then hand currentBlock to a tower, a slide or an enclosing slideshow.
   */
  private static void bindElementListeners(
		  final Vertical vertical, 
		  Element root, 
		  final HashMap<String, Block> clickInfo,
		  final HashMap<String, Block> clickMediaInfo, 
		  final int layoutIndex
		  ) {
	  
    // Image and PDF items. Adds the current image or PDF block to the current block.
    ElementListener imageListener = new ElementListener() {
     
      // 1 when the last started img element named a PDF, so end() knows whether to attach
      // currentPdfBlock or currentImageBlock.
      private int pdfFlag = 0;
      // If currentBlock already holds a SlideShowBlock, the item is wrapped in a new block sized
      // from the enclosing block and added to the first such slideshow, and the method returns.
      // Otherwise the item goes straight into currentBlock. A slideshow joins items only when its
      // own element ends, so this branch catches images that follow a completed slideshow in the
      // same block.
      public void	end() {
        Class<?> c = SlideShowBlock.class;
;
        int x = 0;
        int y = 0;
        
        Iterator<AbstractBlockItem> iterator = currentBlock.items.iterator();
        while (iterator.hasNext()) {
          AbstractBlockItem abstractItem = iterator.next();

          if (!c.isInstance(abstractItem)) {
            continue;
          } 
          
          // Inside a slideshow the image becomes a slide block of its own.
          Block blockForImage = new Block();
          if (pdfFlag == 1) {
            blockForImage.items.add(currentPdfBlock);
          } else {
            blockForImage.items.add(currentImageBlock);
          }
          
          // pinTo 0 keeps the full block width, 1 and 2 subtract the left margin, 3 subtracts the
          // right margin, and any other value gives 0. For example, width 800 with marginLeft 40
          // and pinTo 1 gives 760.
          if(currentBlock.pinTo==0)
          	x = currentBlock.width;
          else
        	  switch (currentBlock.pinTo) {
				case 1:
					x = (int)(currentBlock.width -  currentBlock.marginLeft);
					break;
				case 2:
					x = (int)(currentBlock.width - currentBlock.marginLeft);
					break;
				case 3:
					x = (int)(currentBlock.width - currentBlock.marginRight);
					break;
				default:
					x=0;
					
				}
         
          
          
          // verticalPinTo 0 keeps the full height, 5 and 6 subtract the top margin, 7 subtracts
          // the bottom margin, and any other value gives 0. For example, height 600 with
          // marginBottom 50 and verticalPinTo 7 gives 550.
          if(currentBlock.verticalPinTo==0)
          	y = (int)(currentBlock.height );
          else
        	  switch (currentBlock.verticalPinTo) {
        	case 5:
			y = (int)(currentBlock.height - currentBlock.marginTop);
			break;
			case 6:
			y = (int)(currentBlock.height - currentBlock.marginTop );
			break;
		case 7:
			y = (int)(currentBlock.height - currentBlock.marginBottom);
			break;
			default:
			y = 0;
			}
          
          Pair<Integer, Integer> adjustedDimensions = new Pair<Integer, Integer>(x, y);
          blockForImage.width = adjustedDimensions.first;
          blockForImage.height = adjustedDimensions.second;

          ((SlideShowBlock) abstractItem).addBlock(blockForImage);
          return;
        }
        if (pdfFlag == 1) {        
        	currentBlock.items.add(currentPdfBlock);
      }else {
        	currentBlock.items.add(currentImageBlock);
      } 
    }
      
      public void start(Attributes attrs) {
    	// The image suffix is appended before the ".pdf" test, which matches the text anywhere in
    	// the resulting string.
    	final Uri uri  = Uri.parse(MibUtils.appendImageSuffix(attrs.getValue("src"), currentBaseUrl)); 
    	final String path = uri.toString();
    	
        if (path.contains(".pdf")) {
          pdfFlag = 1;
          final PdfBlock block = new PdfBlock();
      	  final Uri image = Uri.parse(MibUtils.appendImageSuffix(attrs.getValue("src"), currentBaseUrl));
      	  
      	  int pdfPageNumber=0;

      	  
          if (attrs.getValue("pdf-page-number") !=null)
          {
        	  // Unlike the other numeric attributes, a non-integer page number throws
        	  // NumberFormatException here instead of becoming 0.
        	  pdfPageNumber = Integer.parseInt(attrs.getValue("pdf-page-number"));
          }
              
          // A scheme-less src is a relative asset. If the resolved file is missing, the path is
          // passed through MibUtils.resolveImagePath and used with a file scheme.
          if (image.getScheme() == null) {
            final Uri localImage = resolveUri(image, parseFlag(attrs.getValue("shared-asset")));
    	    if (new File(localImage.getPath()).exists()) {
    	    	block.setUri(localImage);
            }
            // Fall back to the resolved image path when the file is missing.
            else{            	
            block.setUri(Uri.parse("file://"+ MibUtils.resolveImagePath(localImage.getPath(), 4)));
            }        
          } else {
            // A src with any scheme is kept exactly as written.
            block.setUri(image);
          }
          
          block.pageNumber = pdfPageNumber;
	      block.type = PdfBlock.parseType(attrs.getValue("type"));
          block.animationCount = parseIntOrZero(attrs.getValue("animation-count"));
          // Position and size are scaled like every other pixel attribute, and they default to 0
          // when missing.
          block.x = scaledInt(attrs.getValue("x"));
          block.y = scaledInt(attrs.getValue("y"));
          block.height = scaledInt(attrs.getValue("height"));
          block.width = scaledInt(attrs.getValue("width"));
          block.verticalId = vertical.id;
          block.sharedAsset = parseFlag(attrs.getValue("shared-asset"));          
          currentPdfBlock = block;
          
      
        }
        else {
          // Resets the flag so that an image following a PDF is not attached as the PDF.
          pdfFlag = 0;
        final ImageBlock block = new ImageBlock();
        final Uri image = Uri.parse(MibUtils.appendImageSuffix(attrs.getValue("src"), currentBaseUrl));
        if (image.getScheme() == null) {
          final Uri localImage = resolveUri(image, parseFlag(attrs.getValue("shared-asset")));
  	    if (new File(localImage.getPath()).exists()) {
  	    	block.setUri(localImage);
          }
          // Fall back to the resolved image path when the file is missing.
          else{
        	block.setUri(Uri.parse("file://"+ MibUtils.resolveImagePath(localImage.getPath(), 4)));
        }        
      } else {
        block.setUri(image);
      }  


        block.type = ImageBlock.parseType(attrs.getValue("type"));
        block.animationCount = parseIntOrZero(attrs.getValue("animation-count"));
       block.x = scaledInt(attrs.getValue("x"));
       block.y = scaledInt(attrs.getValue("y"));
       block.height = scaledInt(attrs.getValue("height"));
       block.width = scaledInt(attrs.getValue("width"));
       currentImageBlock = block;
        }
      }
    };

    // Clickable areas. Adds the current clickable area to the current block.
    ElementListener clickableAreaListener = new ElementListener() {
      // Appends the area built by start(). Elements nested inside the area do not change it.
      public void end() {
        currentBlock.items.add(currentClickableArea);
      }
      // Clickable area block.
      public void start(Attributes attrs) {
        ClickableAreaBlock block = new ClickableAreaBlock();
        block.x = scaledInt(attrs.getValue("x"));
        block.y = scaledInt(attrs.getValue("y"));
        block.height = scaledInt(attrs.getValue("height"));
        block.width = scaledInt(attrs.getValue("width"));
        // Copies the version passed to parseVertical.
        block.issue = version;

        block.preview = parseFlag(attrs.getValue("preview"));
        block.shareUrl = attrs.getValue("share-url");
        block.basePath = verticalDir + assetsDirSuffix;
        block.fileName = attrs.getValue("share-file");
        
        // The vertical's absolute sharing URL wins. Otherwise a local file named by the vertical's
        // summary is used if it exists, and otherwise pdfUrl stays unset. The root element has
        // already started, so vertical.url and summary are filled.
        if (vertical.url != null && vertical.url.toString().length() > 0){
        	block.pdfUrl =  vertical.url.toString();      	   
        } else if (!TextUtils.isEmpty(vertical.summary) && vertical.summary.length() > 0){
        	Uri pre = Uri.parse("file://" + verticalDir + assetsDirSuffix + vertical.summary);
        	File file = new File(pre.getPath());
        	if(file.exists()){
        		block.pdfUrl =  file.toString();
        	}
        }
        // An explicit url attribute wins over html-window-url.
        String url = attrs.getValue("url");
        if(url != null){
        	Uri urlUri = Uri.parse(url);
        	block.setUri(urlUri);
        }else{
        	String windowUrl = attrs.getValue("html-window-url");
        	if(windowUrl != null && windowUrl.length()>0){
        		// Search the asset subfolders for a file matching the last path component.
        		String[] urlComponents = windowUrl.split("/");
        		int componentCount = urlComponents.length-1;
        		Uri pathUri = Uri.parse("file://" + verticalDir + assetsDirSuffix);

        		File direcoryFile = new File(pathUri.getPath());
        		if(direcoryFile.exists()){
        			File []list2 = direcoryFile.listFiles();
        			for(int i=0;i<list2.length;i++){
        				File file = list2[i];
        				
        				if(file.isDirectory()){
	        				File f = new File(file.toString());
	        				if(f.exists()){
		        				File[] files = f.listFiles();
		        				
		        				for(int j=0;j<files.length;j++){
		        					File f2 = files[j];
		        					String filePath  = f2.toString();
		        					
		        					if(filePath.contains(urlComponents[componentCount])){
		        						Uri urlUri = Uri.parse(filePath);
							        	block.setUri(urlUri);
							        	i = list2.length;
							        	j = files.length;
		        					}
		        				}
	        				}												
        				}
        			}
        		}
        	}
        }
        block.allowExternalBrowser = parseFlag(attrs.getValue("allow-external-browser"));
        block.type = ClickableAreaBlock.parseType(attrs.getValue("type"));

        // A missing or unrecognised trigger falls back to Tap.
        ClickableAreaBlock.ClickableAreaTrigger trigger = ClickableAreaBlock.parseTrigger(attrs.getValue("trigger"));
        block.trigger = trigger != null ? trigger : ClickableAreaBlock.ClickableAreaTrigger.Tap;
        block.label = attrs.getValue("id");
        // With both attributes present the alpha is combined into the colour. With only the RGB
        // value the plain colour is used, and with neither highlightColor keeps its default.
        if ((attrs.getValue("highlight-color-rgb") != null) && (attrs.getValue("highlight-alpha") != null)){
        	block.highlightColor = MibUtils.parseColorWithAlpha(attrs.getValue("highlight-alpha"), attrs.getValue("highlight-color-rgb"));
        }else if (attrs.getValue("highlight-color-rgb") != null){
        	block.highlightColor = MibUtils.parseRgbColor(attrs.getValue("highlight-color-rgb"));
        }

        currentClickableArea = block;
      }
    };

    // Media items. Adds the current media to the current block and records the block by media id.
    ElementListener mediaListener = new ElementListener() {
      // Records the enclosing block under the media id. A missing mediaid is stored under a null
      // key, which HashMap permits.
      public void 	end() {
        currentBlock.items.add(currentMedia);
        clickMediaInfo.put(currentMedia.resourceName, currentBlock);
      }
      public void start(Attributes attrs) {
        Uri url = Uri.parse(attrs.getValue("src"));
        String scheme = url.getScheme();
        // Any scheme other than http or https, compared ignoring case, is treated as a relative
        // asset path.
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
          url = resolveUri(url, parseFlag(attrs.getValue("shared-asset")));
        }

        final MediaBlock block = new MediaBlock();
        block.setUri(url);
        block.displayMode = MediaBlock.parseDisplayMode(attrs.getValue("mediatype"));
        block.resourceName = attrs.getValue("mediaid");

        // An auto-start value of 2 is folded into 1, and other values pass through. For example,
        // "2" gives 1, "3" stays 3, and a missing value gives 0.
        block.playCount = parseIntOrZero(attrs.getValue("auto-start"));
        if ( block.playCount == 2 ) {
          block.playCount = 1;
        }
        block.hideOnComplete = parseFlag(attrs.getValue("hide-media-at-end"));
        block.looping = parseFlag(attrs.getValue("repeat-media-at-end"));
        block.autoPlay = parseFlag(attrs.getValue("add-to-playlist"));
        block.muted = parseFlag(attrs.getValue("restart-on-toggle"));

        // Media uses the layout fields rather than x, y, width and height, but it scales them the
        // same way.
        block.layoutX = scaledInt(attrs.getValue("x"));
        block.layoutY = scaledInt(attrs.getValue("y"));
        block.layoutHeight = scaledInt(attrs.getValue("height"));
        block.layoutWidth = scaledInt(attrs.getValue("width"));

        currentMedia = block;
      }
    };

    // Html items. Adds the current html block to the current block.
    ElementListener htmlListener = new ElementListener() {
        public void end() {
          currentBlock.items.add(currentHtml);
        }

        // Unlike media, the raw src string is joined to the asset root rather than the parsed Uri.
        public void start(Attributes attrs) {
          final HtmlBlock block = new HtmlBlock();
          final String src = attrs.getValue("src");
          Uri uri = Uri.parse(src);
          String scheme  = uri.getScheme();
          if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            uri = resolveFileUri(src, parseFlag(attrs.getValue("shared-asset")));
          }
          block.setUri(uri);

          block.centered = parseFlag(attrs.getValue("resize-on-rotate"));
          block.useWideViewport = parseFlag(attrs.getValue("scales-page-to-fit"));
          // Numeric modes default to 0 when missing or not an integer.
          block.backgroundMode = parseIntOrZero(attrs.getValue("transparent"));
          block.loadMode = parseIntOrZero(attrs.getValue("allow-additional-parameters"));
          currentHtml = block;
        }
      };

    // Popups. Attaches the popup info to the current block and records the block by its key.
    ElementListener popupListener = new ElementListener() {
        // Attaches the popup and registers the block in clickInfo under popupKey. The popup's
        // subtitle becomes the URI of the last ImageBlock already in the block. Images whose
        // elements end after the popup are not considered, and with no image the subtitle is left
        // alone.
        public void end() {
          currentBlock.popupInfo = currentPopup;
          clickInfo.put(currentBlock.popupKey, currentBlock);
          
          for (AbstractBlockItem b : currentBlock.items) {
            if (b instanceof ImageBlock) {
              currentPopup.subtitle = b.getUri().toString();
            }
          }
        }
        // Only reads attributes. The popup is bound to its block in end(), so nothing here depends
        // on the block's items.
        public void start(Attributes attrs) {
          PopupInfo info = new PopupInfo();
          info.type = PopupInfo.parsePopupType(attrs.getValue("type"));
          info.transition = PopupInfo.parseTransitionType(attrs.getValue("transition"));
          info.modal = parseFlag(attrs.getValue("center"));
          info.closeOnTouch = parseFlag(attrs.getValue("close-box"));
          info.autoClose = parseFlag(attrs.getValue("initially-visible"));
          info.title = attrs.getValue("radio-group");

          currentPopup = info;
        }
    };

    // Slideshows. Each image of the current block becomes a slide.
    ElementListener slideShowListener = new ElementListener() {
      // Each ImageBlock already in currentBlock (images that ended before the slideshow did)
      // becomes its own slide block, sized like the image listener's. The slides follow any nested
      // slide blocks added during the slideshow. The images then leave currentBlock and the
      // slideshow is appended. For example, items [imgA, area, imgB] give two image slides and
      // leave [area, slideshow].
      public void 	end() {
        Class<?> c = ImageBlock.class;

        ArrayList<AbstractBlockItem> list = new ArrayList<AbstractBlockItem>();

        Iterator<AbstractBlockItem> iterator = currentBlock.items.iterator();
        while (iterator.hasNext()) {
          AbstractBlockItem abstractItem = (AbstractBlockItem) iterator.next();
          if (!c.isInstance(abstractItem)) {
            continue;
          } else {
            list.add(abstractItem);
          }
        }
        for (int i = 0; i < list.size(); i++) {
          Block blockForImage = new Block();
          
          blockForImage.items.add((ImageBlock) list.get(i));
          int x = 0;
          int y = 0;
          if(currentBlock.pinTo==0)
          	x = currentBlock.width;
          else
        	  switch (currentBlock.pinTo) {
				case 1:
					x = (int)(currentBlock.width -  currentBlock.marginLeft);
					break;
				case 2:
					x = (int)(currentBlock.width - currentBlock.marginLeft);
					break;
				case 3:
					x = (int)(currentBlock.width - currentBlock.marginRight);
					break;
				default:
					x=0;
					
				}
          
          if(currentBlock.verticalPinTo==0)
          	y = (int)(currentBlock.height );
          else
        	  switch (currentBlock.verticalPinTo) {
        	case 5:
			 y = (int)(currentBlock.height - currentBlock.marginTop);
			break;
			case 6:
			y = (int)(currentBlock.height - currentBlock.marginTop);
			break;
			case 7:
			y = (int)(currentBlock.height - currentBlock.marginBottom);
			break;
			default:
			y = 0;
			}
          
          
          
          Pair<Integer, Integer> adjustedDimensions = new Pair<Integer, Integer>(x,y);
          blockForImage.width = adjustedDimensions.first;
          blockForImage.height = adjustedDimensions.second;
          currentSlideShow.addBlock(blockForImage);
        }
        // Removing the images stops them from also being drawn directly in the block.
        currentBlock.items.removeAll(list);
        currentBlock.items.add(SlideShowBlock.class.cast(currentSlideShow));
      }

      // Only the slideshow settings are read here. Its slides come from nested block elements and
      // from the block's images when end() runs.
      public void start(Attributes attrs) {
        final SlideShowBlock block = new SlideShowBlock();
        
        block.showIndicator = parseFlag(attrs.getValue("show-page-indicator"));
        block.userCanScroll = parseFlag(attrs.getValue("user-scrollable"));
        block.autoPlay = parseFlag(attrs.getValue("auto-play"));
        block.autoPlayInterval = parseIntOrZero(attrs.getValue("auto-play-interval"));
        block.transitionStyle = SlideShowBlock.parseTransitionStyle(attrs.getValue("transition"));
        block.loop = parseFlag(attrs.getValue("looping"));
        block.scrollDuration = parseIntOrZero(attrs.getValue("transition-duration"));


        String indicatorAlpha = attrs.getValue("indicator-alpha");
        String indicatorColor = attrs.getValue("indicator-color-rgb");
        // An indicator colour is set only when both its alpha and RGB attributes are non-empty.
        // Otherwise the field keeps its default.
        if (!TextUtils.isEmpty(indicatorAlpha) && !TextUtils.isEmpty(indicatorColor)) {
          block.pageColor = MibUtils.parseColorWithAlpha(indicatorAlpha, indicatorColor);
        }
        String currentIndicatorAlpha = attrs.getValue("current-indicator-alpha");
        String currentIndicatorColor = attrs.getValue("current-indicator-color-rgb");
        if (!TextUtils.isEmpty(currentIndicatorAlpha) && !TextUtils.isEmpty(currentIndicatorColor)) {
          block.fillColor = MibUtils.parseColorWithAlpha(currentIndicatorAlpha, currentIndicatorColor);
        }

        currentSlideShow = block;
      }
    };

    // Panoramas.
    ElementListener panoramaListener = new ElementListener() {
      public void 	end() {
        currentBlock.items.add(currentPanorama);
      }

      // A panorama's image URLs are filled by its nested img elements after this start() runs.
      public void start(Attributes attrs) {
        final PanoramaBlock block = new PanoramaBlock();

        block.gridSize = parseIntOrZero(attrs.getValue("num-assets"));

        // Each value maps linearly through value × 0.6 + 30. For example, 0 gives 30, 50 gives 60
        // and 100 gives 90.
        block.startYaw = parseIntOrZero(attrs.getValue("initial-fov"))*0.01f*60f + 30f;
        block.startPitch  = parseIntOrZero(attrs.getValue("minimum-fov"))*0.01f*60f + 30f;
        block.fieldOfView = parseIntOrZero(attrs.getValue("maximum-fov"))*0.01f*60f + 30f; 

        block.startX = parseIntOrZero(attrs.getValue("rotate-x"));
        block.startY = parseIntOrZero(attrs.getValue("rotate-y"));

        // A limit of 0, or a missing one, means unrestricted: ±180 degrees. An explicit 0 limit
        // therefore cannot be expressed.
        int upDownLimitDegrees = parseIntOrZero(attrs.getValue("down-limit"));
        if (upDownLimitDegrees==0) {
          block.downLimit = -180;
        } else {
          block.downLimit = upDownLimitDegrees;
        }	

        upDownLimitDegrees = parseIntOrZero(attrs.getValue("up-limit"));         
        if (upDownLimitDegrees==0) {
          block.upLimit = 180;
        } else {
          block.upLimit = upDownLimitDegrees;
        }     

        int leftRightLimitDegrees = parseIntOrZero(attrs.getValue("left-limit"));       
        if (leftRightLimitDegrees==0) {
          block.leftLimit = -180;
        } else {
          block.leftLimit = leftRightLimitDegrees;
        }    

        leftRightLimitDegrees = parseIntOrZero(attrs.getValue("right-limit"));         
        if (leftRightLimitDegrees==0) {
          block.rightLimit = 180;
        } else {
          block.rightLimit = leftRightLimitDegrees;
        }    

        block.zoomLevel = parseIntOrZero(attrs.getValue("full-screen"));

        block.autoStart = parseFlag(attrs.getValue("tap-to-activate-inline"));
        block.touchToToggle = parseFlag(attrs.getValue("use-gyro"));

        currentPanorama = block;
      }
    };

    // The individual images of a panorama.
    ElementListener panoramaImgListener = new ElementListener() {
      // Panorama images take no size suffix. Relative ones resolve under the asset roots, and they
      // are added in document order to the open panorama.
      public void start(Attributes attrs) {
        final Uri image = Uri.parse(MibUtils.appendImageSuffix(attrs.getValue("src"), null));
        Uri localImage = image;
        if (image.getScheme() == null) {
          localImage = resolveUri(image, parseFlag(attrs.getValue("shared-asset")));
        } 
        currentPanorama.imageUrls.add(localImage.toString());
      }

      // Required by ElementListener. All work happens in start().
      @Override
      public void end() {
      }
    };

    // Html text items.
    ElementListener htmlTextListener = new ElementListener() {
      public void 	end() {
        currentBlock.items.add(currentHtmlText);
      }

      public void start(Attributes attrs) {
        final HtmlTextBlock block = new HtmlTextBlock();
        final String src = attrs.getValue("src");
        // HTML text is always resolved under the asset roots, even when src carries a scheme.
        Uri uri = resolveFileUri(src, parseFlag(attrs.getValue("shared-asset")));
        block.setUri(uri);
        currentHtmlText = block;
      }
    };

    // Image sequences.
    ElementListener imageSeqListener = new ElementListener() {
      public void end() {
        currentBlock.items.add(currentImageSequence);
      }

      // All counts default to 0 and all flags to false when missing. The frame paths come from
      // nested img elements.
      public void start(Attributes attrs) {
        final ImageSequenceBlock block = new ImageSequenceBlock();

        block.startFrame = parseIntOrZero(attrs.getValue("num-assets"));

        block.autoPlay = parseFlag(attrs.getValue("tap-enabled"));        
        block.loopPlayback = parseFlag(attrs.getValue("swipe-enabled"));        
        block.tapToAdvance = parseFlag(attrs.getValue("swipe-stop-at-first-and-last-image"));       
        block.hideControls = parseFlag(attrs.getValue("auto-play"));        
        block.startDelay = parseIntOrZero(attrs.getValue("auto-play-delay"));        
        block.swipeEnabled = parseFlag(attrs.getValue("auto-play-stop-at-last"));
        block.framesPerSecond = parseIntOrZero(attrs.getValue("frames-per-second"));
        block.endFrame =parseIntOrZero(attrs.getValue("loop-count"));   
        block.reversed = parseFlag(attrs.getValue("reverse-image-order"));        
        block.preload = parseFlag(attrs.getValue("loop-enabled"));

        currentImageSequence = block;
      }
    };

    // The individual images of an image sequence.
    ElementListener imageSeqImgListener = new ElementListener() {
      // Same resolution as panorama images, but the path goes into the open image sequence.
      public void start(Attributes attrs) {
        final Uri image = Uri.parse(MibUtils.appendImageSuffix(attrs.getValue("src"), null));
        Uri localImage = image;
        if (image.getScheme() == null) {
          localImage = resolveUri(image, parseFlag(attrs.getValue("shared-asset")));
        } 
        currentImageSequence.imagePaths.add(localImage.toString());
      }

      @Override
      public void end() {
      }
    };

    // Ad items.
    ElementListener adListener = new ElementListener() {
      public void end() {
        currentBlock.items.add(currentAd);
      }
      
      // The ad's attributes are stored as raw strings, without scaling or parsing.
      public void start(Attributes attrs) {
        AdBlock block = new AdBlock();
        block.type = attrs.getValue("type");
        block.unitId = attrs.getValue("ad-key");
        block.config = attrs.getValue("parameters");

        currentAd = block;
      }
    };
    
    // Tower blocks.
    Element tower = root.getChild("tower");    
    Element towerBlock = tower.getChild("block");
    Element towerTransition = tower.getChild("transition");
    

    // Chooses the tower by layout: the landscape root of a dual file uses altTower and every other
    // case uses tower. The tower is created on the first block. A pending transition goes only to
    // a block without a hang.
    towerBlock.setElementListener(new ElementListener() {
      public void 	end() {
        Tower tower;
        if (vertical.multiPage) {
          // Dual layout.
          if (layoutIndex == 2) {
            tower = vertical.altTower;
            if (tower == null) {
              tower = new Tower();
              vertical.altTower = tower;
            }
          } else {
            tower = vertical.tower;
            if (tower == null) {
              tower = new Tower();
              vertical.tower = tower;
            }
          }
        } else {
          tower = vertical.tower;
          if (tower == null) {
            tower = new Tower();
            vertical.tower = tower;
          }
        }
        
        if ( transitionPending && currentBlock.index == -1 ) {
          currentBlock.transition = currentTransition;
          transitionPending = false;
        }
        
        tower.blocks.add(currentBlock);
      }

      // A missing or empty id gets a random popupKey, so clickInfo entries do not collide under an
      // empty key.
      public void start(Attributes attrs) {
        final Block block = new Block();
        
        if (attrs.getValue("id") == null || attrs.getValue("id").equals("")){
          block.popupKey = RandomText.randomString();
        } else{
          block.popupKey = attrs.getValue("id");
        }
        block.type = Block.parseType(attrs.getValue("type"));

        block.height = scaledInt(attrs.getValue("height"));
        block.width = scaledInt(attrs.getValue("width")) ;
        
        // hang is scaled like a pixel value and stored as the block's index. Without it, index
        // keeps its default.
        if (attrs.getValue("hang") != null){
        	block.index = scaledInt(attrs.getValue("hang"));
        }

        int mLeft = scaledInt(attrs.getValue("margin-left"));
        int mTop = scaledInt(attrs.getValue("margin-top"));
        int mRight = scaledInt(attrs.getValue("margin-right"));
        int mBottom = scaledInt(attrs.getValue("margin-bottom"));
        
        block.marginLeft = mLeft;
        block.marginTop = mTop;
        block.marginRight = mRight;
        block.marginBottom = mBottom;
   
        block.snap = Block.parseVerticalAlign(attrs.getValue("snap"));
        block.pinTo= Block.parseHorizontalAlign(attrs.getValue("pin-to"));
        block.verticalPinTo = Block.parseHorizontalAlign(attrs.getValue("vpin-to"));
        block.pinningEdge = Block.parseAlignment(attrs.getValue("pinning-edge"));
        block.verticalPinningEdge = Block.parseAlignment(attrs.getValue("vpinning-edge"));

        block.backgroundColor = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
        // A missing max-zoom means 1.0. A non-numeric value throws out of the parse.
        block.scale = (attrs.getValue("max-zoom") != null) ? Float.parseFloat(attrs.getValue("max-zoom")) : 1.0f;

        block.clickable = parseFlag(attrs.getValue("paged-content"));


        // The content size defaults to the block size minus its margins. For example, width 800
        // with margins 20 and 20 gives 760, unless content-width is given.
        int contentWidth = block.width - (block.marginLeft + block.marginRight);
        block.positionX = (attrs.getValue("content-width") != null) ? scaledInt(attrs.getValue("content-width")) : contentWidth;	

        int contentHeight = block.height - (block.marginTop + block.marginBottom);
        block.positionY = (attrs.getValue("content-height") != null) ? scaledInt(attrs.getValue("content-height")) : contentHeight; 

        block.scaleX = scaledInt(attrs.getValue("initial-x"));
        block.scaleY = scaledInt(attrs.getValue("initial-y")); 

        contentWidth = block.width - (block.marginLeft + block.marginRight);
        contentHeight = block.height - (block.marginTop + block.marginBottom);

        int initialWidth = contentWidth;
        // The initial size is read only for zoomable blocks, where max-zoom is above 1. A zoomable
        // block without initial-width gets 0.
        if (block.scale > 1.0f)
          initialWidth = scaledInt(attrs.getValue("initial-width"));
        block.skewX = initialWidth;

        int initialHeight = contentHeight;
        if (block.scale > 1.0f)
          initialHeight = scaledInt(attrs.getValue("initial-height"));
        block.skewY = initialHeight;

        // Overrides the colour set above. With an alpha present, the alpha is folded into the RGB
        // value.
        if ((attrs.getValue("background-color-rgb") != null) && (attrs.getValue("background-alpha") != null)){
          block.backgroundColor = MibUtils.parseColorWithAlpha(attrs.getValue("background-alpha"), attrs.getValue("background-color-rgb"));
        }else{
          block.backgroundColor = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
        }

        // The offsets are assigned only when present, otherwise the fields keep their defaults.
        if(attrs.getValue("slideshow-offset-x") != null){
          block.zoom = scaledInt(attrs.getValue("slideshow-offset-x"));
        }
        if(attrs.getValue("slideshow-offset-y") != null){
          block.offset = scaledInt(attrs.getValue("slideshow-offset-y"));
        }

        block.title = attrs.getValue("slideshow-slide-index");
        block.looping = parseFlag(attrs.getValue("hide-scrollbar"));

        currentBlock = block;
      }
    });

    
    // Blocks nested in a slideshow; the enclosing block is restored when one ends.
    ElementListener slideShowBlockListener = new ElementListener() {
		 // The enclosing block at the moment this slide block started. Blocks inside a slideshow
		 // get no slideshow listener of their own, so one saved block is enough.
		 Block savedBlock;
	  public void end() {
	    // Adds the slide to the slideshow whose start() ran last, then puts the outer block back
	    // so later items attach to it.
	    currentSlideShow.addBlock(currentBlock);
	    currentBlock = savedBlock;
	  }
      // The attributes are read exactly as for tower and deck blocks. Only the save and restore of
      // currentBlock differ.
      public void start(Attributes attrs) {
    	savedBlock = currentBlock;

        final Block block = new Block();
        
        if (attrs.getValue("id") == null || attrs.getValue("id").equals("")){
          block.popupKey = RandomText.randomString();
        } else{
          block.popupKey = attrs.getValue("id");
        }
        block.type = Block.parseType(attrs.getValue("type"));

        block.height = scaledInt(attrs.getValue("height"));
        block.width = scaledInt(attrs.getValue("width")) ;
        
        if (attrs.getValue("hang") != null){
        	block.index = scaledInt(attrs.getValue("hang"));
        }

        int mLeft = scaledInt(attrs.getValue("margin-left"));
        int mTop = scaledInt(attrs.getValue("margin-top"));
        int mRight = scaledInt(attrs.getValue("margin-right"));
        int mBottom = scaledInt(attrs.getValue("margin-bottom"));
        
        block.marginLeft = mLeft;
        block.marginTop = mTop;
        block.marginRight = mRight;
        block.marginBottom = mBottom;
   
        block.snap = Block.parseVerticalAlign(attrs.getValue("snap"));
        block.pinTo= Block.parseHorizontalAlign(attrs.getValue("pin-to"));
        block.verticalPinTo = Block.parseHorizontalAlign(attrs.getValue("vpin-to"));
        block.pinningEdge = Block.parseAlignment(attrs.getValue("pinning-edge"));
        block.verticalPinningEdge = Block.parseAlignment(attrs.getValue("vpinning-edge"));

        block.backgroundColor = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
        block.scale = (attrs.getValue("max-zoom") != null) ? Float.parseFloat(attrs.getValue("max-zoom")) : 1.0f;

        block.clickable = parseFlag(attrs.getValue("paged-content"));


        int contentWidth = block.width - (block.marginLeft + block.marginRight);
        block.positionX = (attrs.getValue("content-width") != null) ? scaledInt(attrs.getValue("content-width")) : contentWidth;	

        int contentHeight = block.height - (block.marginTop + block.marginBottom);
        block.positionY = (attrs.getValue("content-height") != null) ? scaledInt(attrs.getValue("content-height")) : contentHeight; 

        block.scaleX = scaledInt(attrs.getValue("initial-x"));
        block.scaleY = scaledInt(attrs.getValue("initial-y")); 

        contentWidth = block.width - (block.marginLeft + block.marginRight);
        contentHeight = block.height - (block.marginTop + block.marginBottom);

        int initialWidth = contentWidth;
        if (block.scale > 1.0f)
          initialWidth = scaledInt(attrs.getValue("initial-width"));
        block.skewX = initialWidth;

        int initialHeight = contentHeight;
        if (block.scale > 1.0f)
          initialHeight = scaledInt(attrs.getValue("initial-height"));
        block.skewY = initialHeight;

        if ((attrs.getValue("background-color-rgb") != null) && (attrs.getValue("background-alpha") != null)){
          block.backgroundColor = MibUtils.parseColorWithAlpha(attrs.getValue("background-alpha"), attrs.getValue("background-color-rgb"));
        }else{
          block.backgroundColor = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
        }

        if(attrs.getValue("slideshow-offset-x") != null){
          block.zoom = scaledInt(attrs.getValue("slideshow-offset-x"));
        }
        if(attrs.getValue("slideshow-offset-y") != null){
          block.offset = scaledInt(attrs.getValue("slideshow-offset-y"));
        }

        block.title = attrs.getValue("slideshow-slide-index");
        block.looping = parseFlag(attrs.getValue("hide-scrollbar"));

        currentBlock = block;
      }
    };
    
    
    // Hooks up the listeners for tower blocks.
    Element towerImg = towerBlock.getChild("img");
    Element towerClickArea = towerBlock.getChild("clickable_area");
    Element towerMedia = towerBlock.getChild("media");
    Element towerHtml = towerBlock.getChild("html");
    Element towerPopup = towerBlock.getChild("popup");
    Element towerSlideShow = towerBlock.getChild("slideshow");
    Element towerHtmlText = towerBlock.getChild("htmltext");
    Element towerPanorama = towerBlock.getChild("panorama");
    Element towerImageSequence = towerBlock.getChild("imagesequence");
    Element towerAd = towerBlock.getChild("ad");
	  
    // The same listener instances serve all four block contexts, so they share the static current
    // fields wherever they fire.
    towerImg.setElementListener(imageListener);
    towerClickArea.setElementListener(clickableAreaListener);
    towerMedia.setElementListener(mediaListener);
    towerHtml.setElementListener(htmlListener);
    towerPopup.setElementListener(popupListener);
    towerSlideShow.setElementListener(slideShowListener);
    towerHtmlText.setElementListener(htmlTextListener);
    towerPanorama.setElementListener(panoramaListener);
    towerImageSequence.setElementListener(imageSeqListener);
    towerAd.setElementListener(adListener);
    
    // Blocks directly inside a slideshow become slides through slideShowBlockListener.
    Element towerSlideShowBlock = towerSlideShow.getChild("block");
    towerSlideShowBlock.setElementListener(slideShowBlockListener);

    
    Element towerPanoramaImg = towerPanorama.getChild("img");
    towerPanoramaImg.setElementListener(panoramaImgListener);

    Element towerImageSequenceImg = towerImageSequence.getChild("img");
    towerImageSequenceImg.setElementListener(imageSeqImgListener);
   
    
    // The same listeners for blocks inside a tower slideshow.
    Element slideImg = towerSlideShowBlock.getChild("img");
    Element slideClickArea = towerSlideShowBlock.getChild("clickable_area");
    Element slideMedia = towerSlideShowBlock.getChild("media");
    Element slideHtml = towerSlideShowBlock.getChild("html");
    Element slidePopup = towerSlideShowBlock.getChild("popup");
    Element slideHtmlText = towerSlideShowBlock.getChild("htmltext");
    Element slidePanorama = towerSlideShowBlock.getChild("panorama");
    Element slideImageSequence = towerSlideShowBlock.getChild("imagesequence");
    Element slideAd = towerSlideShowBlock.getChild("ad");
	  
    // No slideshow listener is registered at this level, so a slideshow nested in a slide block is
    // not parsed.
    slideImg.setElementListener(imageListener);
    slideClickArea.setElementListener(clickableAreaListener);
    slideMedia.setElementListener(mediaListener);
    slideHtml.setElementListener(htmlListener);
    slidePopup.setElementListener(popupListener);
    slideHtmlText.setElementListener(htmlTextListener);
    slidePanorama.setElementListener(panoramaListener);
    slideImageSequence.setElementListener(imageSeqListener);
    slideAd.setElementListener(adListener);    
        
    // Tower transitions; the next tower block without a hang takes the transition.
    towerTransition.setStartElementListener(new StartElementListener() {
      // An effect of push gives 0, fade gives 1, and anything else gives -1. An easing of linear,
      // ease-in, ease-out or ease-inout gives 0 to 3, otherwise -1. For example, "ease-out" gives
      // 2.
      public void start(Attributes attrs) {
        Anchor anchor = new Anchor();

        String effect = attrs.getValue("effect");
        int effectValue = -1;
        if (effect != null) {
          if (effect.equalsIgnoreCase("push")) {
            effectValue = 0;
          } else if (effect.equalsIgnoreCase("fade")) {
            effectValue = 1;
          }
        }
        anchor.index = effectValue;

        String easing = attrs.getValue("easing");
        int easingValue = -1;
        if (easing != null) {
          if (easing.equalsIgnoreCase("linear")) {
            easingValue = 0;
          } else if (easing.equalsIgnoreCase("ease-in")) {
            easingValue = 1;
          } else if (easing.equalsIgnoreCase("ease-out")) {
            easingValue = 2;
          } else if (easing.equalsIgnoreCase("ease-inout")) {
            easingValue = 3;
          }
        }
        anchor.offset = easingValue;

        anchor.tag = attrs.getValue("to-slide");

        currentTransition = anchor;
        // The anchor waits until the next tower block without a hang ends.
        transitionPending = true;
      }
    });

    // Deck slides.
    Element deckSlide = root.getChild("deck").getChild("slide");
    
    // Chooses the deck by layout in the same way tower blocks choose a tower, creating it on the
    // first slide.
    deckSlide.setElementListener(new ElementListener() {
      public void 	end() {
        Deck deck;
        if (vertical.multiPage) {
          // Dual layout.
          if (layoutIndex == 2) {
            deck = vertical.altDeck;
            if (deck == null) {
              deck = new Deck();
              vertical.altDeck = deck;
            }
          } else {
            deck = vertical.deck;
            if (deck == null) {
              deck = new Deck();
              vertical.deck = deck;
            }
          }
        } else {
          deck = vertical.deck;
          if (deck == null) {
            deck = new Deck();
            vertical.deck = deck;
          }
        }

        deck.slides.add(currentSlide);
      }
      // Only the slide height is scaled. The background rule matches the one blocks use.
      public void start(Attributes attrs) {
        Slide slide = new Slide();

        slide.name = attrs.getValue("slide-id");
        slide.height = scaledInt(attrs.getValue("height"));
        
        
        if ((attrs.getValue("background-color-rgb") != null) && (attrs.getValue("background-alpha") != null)){
          slide.backgroundColor = MibUtils.parseColorWithAlpha(attrs.getValue("background-alpha"), attrs.getValue("background-color-rgb"));
        }else{
          slide.backgroundColor = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
        }
        
        slide.caption = attrs.getValue("sync-slide-id");

        currentSlide = slide;
      }
    });

    // Blocks of a deck slide; each is also recorded under the vertical id.
    Element deckBlock = deckSlide.getChild("block");
    deckBlock.setElementListener(new ElementListener() {
      public void 	end() {
        // Adds the block to the slide whose start() ran last.
        currentSlide.blocks.add(currentBlock);
      }
      public void start(Attributes attrs) {
    	Block block = new Block();
        
        if (attrs.getValue("id") == null || attrs.getValue("id").equals("")){
          block.popupKey = RandomText.randomString();
        } else{
          block.popupKey = attrs.getValue("id");
        }
        block.type = Block.parseType(attrs.getValue("type"));

        block.height = scaledInt(attrs.getValue("height"));
        block.width = scaledInt(attrs.getValue("width")) ;
        
        if (attrs.getValue("hang") != null){
        	block.index = scaledInt(attrs.getValue("hang"));
        }

        int mLeft = scaledInt(attrs.getValue("margin-left"));
        int mTop = scaledInt(attrs.getValue("margin-top"));
        int mRight = scaledInt(attrs.getValue("margin-right"));
        int mBottom = scaledInt(attrs.getValue("margin-bottom"));
        
        block.marginLeft = mLeft;
        block.marginTop = mTop;
        block.marginRight = mRight;
        block.marginBottom = mBottom;
   
        block.snap = Block.parseVerticalAlign(attrs.getValue("snap"));
        block.pinTo= Block.parseHorizontalAlign(attrs.getValue("pin-to"));
        block.verticalPinTo = Block.parseHorizontalAlign(attrs.getValue("vpin-to"));
        block.pinningEdge = Block.parseAlignment(attrs.getValue("pinning-edge"));
        block.verticalPinningEdge = Block.parseAlignment(attrs.getValue("vpinning-edge"));

        block.backgroundColor = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
        block.scale = (attrs.getValue("max-zoom") != null) ? Float.parseFloat(attrs.getValue("max-zoom")) : 1.0f;

        block.clickable = parseFlag(attrs.getValue("paged-content"));


        int contentWidth = block.width - (block.marginLeft + block.marginRight);
        block.positionX = (attrs.getValue("content-width") != null) ? scaledInt(attrs.getValue("content-width")) : contentWidth;	

        int contentHeight = block.height - (block.marginTop + block.marginBottom);
        block.positionY = (attrs.getValue("content-height") != null) ? scaledInt(attrs.getValue("content-height")) : contentHeight; 

        block.scaleX = scaledInt(attrs.getValue("initial-x"));
        block.scaleY = scaledInt(attrs.getValue("initial-y")); 

        contentWidth = block.width - (block.marginLeft + block.marginRight);
        contentHeight = block.height - (block.marginTop + block.marginBottom);

        int initialWidth = contentWidth;
        if (block.scale > 1.0f)
          initialWidth = scaledInt(attrs.getValue("initial-width"));
        block.skewX = initialWidth;

        int initialHeight = contentHeight;
        if (block.scale > 1.0f)
          initialHeight = scaledInt(attrs.getValue("initial-height"));
        block.skewY = initialHeight;

        if ((attrs.getValue("background-color-rgb") != null) && (attrs.getValue("background-alpha") != null)){
          block.backgroundColor = MibUtils.parseColorWithAlpha(attrs.getValue("background-alpha"), attrs.getValue("background-color-rgb"));
        }else{
          block.backgroundColor = MibUtils.parseRgbColor(attrs.getValue("background-color-rgb"));
        }

        if(attrs.getValue("slideshow-offset-x") != null){
          block.zoom = scaledInt(attrs.getValue("slideshow-offset-x"));
        }
        if(attrs.getValue("slideshow-offset-y") != null){
          block.offset = scaledInt(attrs.getValue("slideshow-offset-y"));
        }

        block.title = attrs.getValue("slideshow-slide-index");
        block.looping = parseFlag(attrs.getValue("hide-scrollbar"));

        currentBlock = block;
        // Every deck block of the vertical is grouped under the vertical's id, not the block's own
        // id.
        String blockIndex = vertical.id;

        ArrayList<Block> userRecords;
        
        if ( blocksByKey.containsKey(blockIndex)){
        	userRecords =  blocksByKey.get(blockIndex);
        	// A key mapped to null gets a fresh list. The put below stores it, and it stores an
        	// existing list back unchanged.
        	if(userRecords==null) {
        		userRecords = new ArrayList<Block>();
         }
        	
        	userRecords.add(currentBlock);
        	
        }else {
        	userRecords = new ArrayList<Block>();
        	userRecords.add(currentBlock);
       }
        
        blocksByKey.put(vertical.id, userRecords);
      }
    });
    
    // The same listeners for blocks that are in a deck.
    Element deckImg = deckBlock.getChild("img");
    Element deckClickArea = deckBlock.getChild("clickable_area");
    Element deckMedia = deckBlock.getChild("media");
    Element deckHtml = deckBlock.getChild("html");
    Element deckPopup = deckBlock.getChild("popup");
    Element deckSlideShow = deckBlock.getChild("slideshow");
    Element deckHtmlText = deckBlock.getChild("htmltext");
    Element deckPanorama = deckBlock.getChild("panorama");
    Element deckImageSequence = deckBlock.getChild("imagesequence");
    Element deckAd = deckBlock.getChild("ad");
	  
    // Deck blocks get the same item listeners as tower blocks, including slideshows.
    deckImg.setElementListener(imageListener);
    deckClickArea.setElementListener(clickableAreaListener);
    deckMedia.setElementListener(mediaListener);
    deckHtml.setElementListener(htmlListener);
    deckPopup.setElementListener(popupListener);
    deckSlideShow.setElementListener(slideShowListener);
    deckHtmlText.setElementListener(htmlTextListener);
    deckPanorama.setElementListener(panoramaListener);
    deckImageSequence.setElementListener(imageSeqListener);
    deckAd.setElementListener(adListener);
    
    Element deckSlideShowBlock = deckSlideShow.getChild("block");
    deckSlideShowBlock.setElementListener(slideShowBlockListener);

    
    Element deckPanoramaImg = deckPanorama.getChild("img");
    deckPanoramaImg.setElementListener(panoramaImgListener);

    Element deckImageSequenceImg = deckImageSequence.getChild("img");
    deckImageSequenceImg.setElementListener(imageSeqImgListener);
   
    
    // Mirrors the tower slideshow wiring, again with no slideshow listener for blocks inside a
    // slideshow.
    Element deckSlideImg = deckSlideShowBlock.getChild("img");
    Element deckSlideClickArea = deckSlideShowBlock.getChild("clickable_area");
    Element deckSlideMedia = deckSlideShowBlock.getChild("media");
    Element deckSlideHtml = deckSlideShowBlock.getChild("html");
    Element deckSlidePopup = deckSlideShowBlock.getChild("popup");
    Element deckSlideHtmlText = deckSlideShowBlock.getChild("htmltext");
    Element deckSlidePanorama = deckSlideShowBlock.getChild("panorama");
    Element deckSlideImageSequence = deckSlideShowBlock.getChild("imagesequence");
    Element deckSlideAd = deckSlideShowBlock.getChild("ad");
	  
    deckSlideImg.setElementListener(imageListener);
    deckSlideClickArea.setElementListener(clickableAreaListener);
    deckSlideMedia.setElementListener(mediaListener);
    deckSlideHtml.setElementListener(htmlListener);
    deckSlidePopup.setElementListener(popupListener);
    deckSlideHtmlText.setElementListener(htmlTextListener);
    deckSlidePanorama.setElementListener(panoramaListener);
    deckSlideImageSequence.setElementListener(imageSeqListener);
    deckSlideAd.setElementListener(adListener);
  }

  /**
   * Looks up ID in the overlay map for the current IndexHolder index and returns true only when
   * the recorded flag is false. An unknown id, or an index other than 0 or 1, returns false. For
   * example, overlay="true" gives false, and a missing overlay attribute was recorded as false, so
   * it gives true. The map for the index must already exist.
   */
  public static boolean isNotOverlay(String ID){
    if ( IndexHolder.getInstance().index == 0){
      for(Map.Entry<String, Boolean> entry : overlayFlagsMain.entrySet()) {
        String key = entry.getKey();
        Boolean value = entry.getValue();
        if(ID.equals(key)){
          return value ? false : true;
        }
      }
    }
    else if ( IndexHolder.getInstance().index == 1){
      for(Map.Entry<String, Boolean> entry : overlayFlagsAlt.entrySet()) {
        String key = entry.getKey();
        Boolean value = entry.getValue();
        if(ID.equals(key)){
          return value ? false : true;
        }
      }
    }

    return false;
  }
  
  
  /**
   * Returns a new list holding the blocks recorded under key, so changes to it do not touch the
   * stored list. A null or unknown key gives an empty list.
   */
  public static ArrayList<Block> getBlocksFor(String key) {
	  ArrayList<Block> results = new ArrayList<Block>();
	  
	  if (key!=null) {
		  ArrayList<Block> candidates = blocksByKey.get(key);
		  
		  if( candidates!= null) {
			  for(Block block:candidates) {
				  results.add(block);
			  }
		  }
	  }
	  
	  return results;
  }
}
