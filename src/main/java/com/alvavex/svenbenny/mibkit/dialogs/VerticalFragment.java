/*
 * Hosts one vertical of an issue: it parses the vertical's XML into a deck of horizontally paged
 * slides and a vertically scrolling tower, builds their views, and starts or stops the media,
 * HTML, slideshow, image-sequence and clickable-area items as the vertical or a slide comes into
 * or leaves view. Selection arrives as a sticky VerticalSelectedEvent on the default EventBus;
 * startVertical and activateSlide then start content, while deselection runs deactivateSlide and
 * pauses the players. Playback lives in one shared MediaPlayerController plus extra players from
 * createMediaPlayer; their state is saved to bundles in onPause and onSaveInstanceState and
 * restored in onResume and onViewCreated. Navigation requests such as block scrolls, slide
 * transitions, popups and slide tags come in through bus events or public methods and move the
 * deck pager and the tower.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.adapters.SlidePagerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.MediaVideoEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent;
import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.interfaces.ArchiveHost;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Anchor;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.parser.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.MediaPlayerController;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.DeckViewSlideIndicator;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

/**
 * Holds both tower and deck of a vertical
 */
public class VerticalFragment extends Fragment implements TowerScrollView.TowerScrollListener {
    private static final String TAG = "d";
    
    /**
     * Shared player for every media item that is not displayMode 4. Its id is this fragment's
     * position. Its state moves through savedMediaBundle across pause and resume, and through the
     * saved instance state across recreation.
     */
    public MediaPlayerController mediaPlaybackManager;
    /**
     * State of the shared player kept between onPause and onResume. It is also filled from saved
     * state when this vertical was selected before recreation but is not selected now. onResume
     * restores it once and then clears it.
     */
    private Bundle savedMediaBundle;
    
    /**
     * Static, so one listener is shared by all instances. Every newInstance call and every
     * setBookmarkListener call replace it for all fragments at once.
     */
    static ArchiveHost bookmarkListener;
    private View bookmarkIcon;
    
    private GestureDetector gestureDetector;
    
    private String path;
    public String currentSlideId;
    public int position;
    public Vertical vertical;
    public DeckViewPager deckViewPager;
    String issueGuid;
    public boolean selected;
    /**
     * Set by startVertical. On deselection, the milliseconds since this time are posted as the
     * analytics duration.
     */
    private Time visibleSince;
    /**
     * Gate for displayMode 2 media: the first such play sets it, and later ones are skipped until
     * onResume clears it. startVertical also passes it through the tower's updateBlockVisibility,
     * which returns the new value.
     */
    private boolean returnedFromExternalMedia = false;
    /**
     * Holds the issue size already multiplied by scale in onCreate, so all layout math below works
     * in screen pixels.
     */
    private IssueSize issueSize;
    /**
     * Offsets of the scaled issue inside the display. They are added to the margins of the
     * bookmark icon, the tower and the slide indicator, and are passed to the pager, the tower
     * adapter and the hot-zone test.
     */
    private ViewportOffsets issueBorder;

    String mibPath;

    private float hotZoneMargin;
    private float scale;
    String verticalName;
    /**
     * Read back from saved state in onCreate. onViewCreated uses it to choose between restoring
     * the shared player at once and parking its state in savedMediaBundle.
     */
    private boolean wasSelected = false;
    /**
     * True once startVertical has run, so onResume does not start the vertical a second time. It
     * survives recreation through the saved state.
     */
    private boolean selectionTriggered = false;
    /**
     * Taken from vertical.scale when the vertical is active. The fade code in onScrolled and in
     * the double-tap handler keeps the deck's alpha at or above 1 - minAlpha.
     */
    private float minAlpha;
    private boolean slideIndicatorsDisabled;
    private boolean compact;
    /**
     * True when vertical.xOffset is non-zero and differs from the configuration orientation. While
     * it is set, the vertical is neither selected nor started, and the shared player's live state
     * is not saved.
     */
    private boolean orientationMismatch = false;
    private boolean hideIfInvalidOrientation = false;
    private boolean bookmarkEnabled;
    private String mibVersion;

    /**
     * Last known playing flag per media resource name. It is written when a slide or slideshow
     * block is left, and read to resume inline videos when that content is shown again. Each flag
     * is saved under the resource name plus a _playing suffix.
     */
    private Map<String, MediaPlaybackState> mediaStates = new HashMap<String, MediaPlaybackState>();
    private MIBIssue mibIssue;
    public TowerScrollView towerView;
    /**
     * Names of playCount 4 media that have already played. The list is read back from saved state
     * on every recreation.
     */
    public ArrayList<String> mediaPlayedIssueList = new ArrayList<String>();
    /**
     * Names of playCount 3 media that have already played. The list is read back from saved state
     * only when the saved orientation differs from the current one.
     */
    public ArrayList<String> mediaPlayedVerticalList = new ArrayList<String>();
    /**
     * Extra players from createMediaPlayer. onPause saves and releases each one into
     * pausedMediaBundles, deselection releases them, and each player removes itself when its
     * playback completes.
     */
    private ArrayList<MediaPlayerController> mediaPlayers = new ArrayList<MediaPlayerController>();
    /**
     * States of the extra players released in onPause. onResume turns them back into new players
     * when the fragment is selected, then clears the list.
     */
    private ArrayList<Bundle> pausedMediaBundles = new ArrayList<Bundle>();
    /**
     * Static path of a temporary PDF. When it is set, onResume empties the directory that holds
     * it.
     */
    static private String tempPdfPath;

    /**
     * Orientation from the mib_orientation argument. Zero sets no requirement; any other value
     * must equal the configuration orientation, or onViewCreated shows the turn overlay.
     */
    private int orientation = 0;

    
    /**
     * Convenience factory that passes false for hideIfInvalidOrientation. With that setting a
     * mismatching vertical still builds its view, and onViewCreated covers it with the turn
     * overlay instead of hiding it.
     */
    public static VerticalFragment newInstance(int position,
                                               String path,
                                               ArchiveHost listener,
                                               String issueGuid,
                                               String mibPath,
                                               float hotzoneMargin,
                                               String verticalName,
                                               IssueSize issueSize,
                                               boolean deckViewSlideIndicatorsDisabled,
                                               boolean compactVertical,
                                               boolean enableBookmark, String issueversion, int mibOrientation, MIBIssue issue) {

        return
        newInstance(
                position,
                path,
                listener,
                issueGuid,
                mibPath,
                hotzoneMargin,
                verticalName,
                issueSize,
                deckViewSlideIndicatorsDisabled,
                compactVertical,
                enableBookmark,
                issueversion,
                mibOrientation,
                false,
                issue);
    }

    /**
     * Packs all settings into the argument bundle, whose keys must match the ones onCreate reads.
     * The listener cannot go into a bundle, so it is kept in the static field, which also changes
     * it for every existing instance.
     */
    public static VerticalFragment newInstance(int position,
                                               String path,
                                               ArchiveHost listener,
                                               String issueGuid,
                                               String mibPath,
                                               float hotzoneMargin,
                                               String verticalName,
                                               IssueSize issueSize,
                                               boolean deckViewSlideIndicatorsDisabled,
                                               boolean compactVertical,
                                               boolean enableBookmark,
                                               String issueversion,
                                               int mibOrientation, boolean hideIfInvalidOrientation,
                                               MIBIssue issue) {
        VerticalFragment fragment = new VerticalFragment();

        Bundle args = new Bundle();
        // The keys below form the contract with onCreate; a renamed key silently yields a default
        // value there, such as 0, false or null.
        args.putInt("pos", position);
        args.putString("path", path);
        args.putString("issueGuid", issueGuid);
        args.putString("mibPath", mibPath);
        args.putFloat("hotzoneMargin", hotzoneMargin);
        args.putString("verticalName", verticalName);
        args.putParcelable("Issue size", issueSize);
        args.putBoolean("deckViewSlideIndicatorsDisabled", deckViewSlideIndicatorsDisabled);
        args.putBoolean("compactVertical", compactVertical);
        args.putBoolean("enableBookmark", enableBookmark);
        args.putString("mibVersion", issueversion);
        args.putInt("mib_orientation", mibOrientation);
        args.putBoolean("hide_if_invalid_orientation", hideIfInvalidOrientation);
        args.putParcelable("mib_issue", issue);
        fragment.setArguments(args);
        bookmarkListener = listener;
        return fragment;
    }

    public static void setBookmarkListener(ArchiveHost listener) {
        bookmarkListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IssueSize issueSize = null;
        Bundle args = getArguments();
        if(args != null) {
            this.position = args.getInt("pos");
            this.path = args.getString("path");
            issueGuid = args.getString("issueGuid");
            this.mibPath = args.getString("mibPath");
            this.hotZoneMargin = args.getFloat("hotzoneMargin");
            this.verticalName = args.getString("verticalName");
            issueSize = args.getParcelable("Issue size");
            this.compact = args.getBoolean("compactVertical");
            this.slideIndicatorsDisabled = args.getBoolean("deckViewSlideIndicatorsDisabled");
            this.bookmarkEnabled = args.getBoolean("enableBookmark");
            this.returnedFromExternalMedia = args.getBoolean("return from external media");
            this.mibVersion = args.getString("mibVersion");
            this.orientation = args.getInt("mib_orientation");
            this.hideIfInvalidOrientation = args.getBoolean("hide_if_invalid_orientation");
            this.mibIssue = args.getParcelable("mib_issue");
        }

        // The selection flags survive recreation, so a rotated fragment neither starts its
        // vertical again nor loses the shared player's state.
        if(savedInstanceState != null) {
            this.wasSelected = savedInstanceState.getBoolean("wasSelected", false);
            this.selectionTriggered = savedInstanceState.getBoolean("selectionTriggered", false);
        }

        // Used only by the touch listener of the turn overlay set in onViewCreated.
        this.gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        // The shared player uses this fragment's position as its id, and that id is also passed
        // when saved player state is copied between bundles.
        this.mediaPlaybackManager = new MediaPlayerController(getActivity(), this.position);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int orientation = getResources().getConfiguration().orientation;

        // Example: scale 1.5 on a 768 by 1024 issue stores 1152 by 1536. The int casts drop any
        // fraction.
        this.scale = RenderUtils.computeScale(getResources().getDisplayMetrics(), issueSize);
        this.issueSize = new IssueSize((int)(issueSize.width  * this.scale), (int)(issueSize.height * this.scale));
        // The border is computed from the raw display metrics and the scaled size, so it changes
        // with orientation.
        this.issueBorder = new ViewportOffsets(displayMetrics, orientation, this.issueSize.width, this.issueSize.height);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without a parsed vertical nothing is saved. The restore code in onViewCreated also only
        // runs when a vertical exists.
        if(this.vertical == null) {
            return;
        }

        outState.putBoolean("selectionTriggered", this.selectionTriggered);
        outState.putBoolean("wasSelected", this.wasSelected);
        outState.putBoolean("return from external media", this.returnedFromExternalMedia);
        // vertical.mode is stored under the orientation key. onViewCreated compares it with the
        // configuration orientation to detect a rotation.
        outState.putInt("orientation", this.vertical.mode);

        // Storing the current slide name lets a rotated multi-page vertical return to the same
        // slide.
        if(this.vertical.multiPage && this.deckViewPager != null && this.deckViewPager.getCurrentSlide() != null) {
            outState.putString("selectedSlideId", this.deckViewPager.getCurrentSlide().name);
        }

        // Both play-once lists are always saved, but onViewCreated reads the per-vertical list
        // back only after a rotation.
        outState.putStringArrayList("media has played once issue list", this.mediaPlayedIssueList);
        outState.putStringArrayList("media has played once vertical list", this.mediaPlayedVerticalList);

        // Save music state
        if(!orientationMismatch && mediaPlaybackManager.prepared) {
            // The live state of a prepared player wins. Otherwise a state parked in
            // savedMediaBundle, for example after onPause released the player, is copied so it
            // survives recreation.
            mediaPlaybackManager.saveInstanceState(outState);
        } else if(savedMediaBundle != null) {
            MediaPlayerController.copyInstanceState(savedMediaBundle, outState, this.position);
        }

        // One flag per media resource. restoreMediaState reads it back using the same key pattern.
        for (Map.Entry<String, MediaPlaybackState> entry : mediaStates.entrySet()) {
            outState.putBoolean(entry.getKey() + "_playing", entry.getValue().playing);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean orientationChanged = false;

        EventBus objEventBus = EventBus.getDefault();
        // Sticky registration also delivers events posted before this view existed, such as a
        // VerticalSelectedEvent or a ScrollToBlockEvent; their handlers remove the sticky copy.
        // onDestroyView unregisters.
        objEventBus.registerSticky(this);

        if(savedInstanceState != null) {
            int orientation = getResources().getConfiguration().orientation;
            // The default is the current orientation, so a missing key counts as no rotation.
            orientationChanged = savedInstanceState.getInt("orientation", orientation) != orientation;
            if (orientationChanged) {
                // The per-vertical list is read back only after a rotation; otherwise the field
                // keeps the list it already holds.
                this.mediaPlayedVerticalList = savedInstanceState.getStringArrayList("media has played once vertical list");
            }
            this.mediaPlayedIssueList = savedInstanceState.getStringArrayList("media has played once issue list");
        }
        // navigateToSlide also returns false by itself when the deck or the pager is missing.
        if (orientationChanged && this.vertical != null && this.vertical.multiPage) {
            String selectedSlideId = savedInstanceState.getString("selectedSlideId", null);
            if (selectedSlideId != null) {
                this.navigateToSlide(selectedSlideId);
            }
        }

        if(this.vertical != null) {
            // A fragment that was selected and still is hands the saved state straight to the
            // shared player. One that was selected but is not now, or has a mismatched
            // orientation, parks the state in savedMediaBundle for onResume.
            if(savedInstanceState != null) {
                // Restore music state or prepare the previous state after screen rotation
                if(!orientationMismatch && wasSelected && selected) {
                    mediaPlaybackManager.restoreInstanceState(savedInstanceState);
                } else if (wasSelected) {
                    if (savedMediaBundle == null) {
                        savedMediaBundle = new Bundle();
                    }
                    MediaPlayerController.copyInstanceState(savedInstanceState, savedMediaBundle, this.position);
                }

                // Media flags are rebuilt for every media item in both the deck slides and the
                // tower blocks.
                if(vertical.getDeck() != null) {
                    for (Slide slide : this.vertical.getDeck().slides) {
                        for (Block block : slide.blocks) {
                            restoreMediaState(block, savedInstanceState);
                        }
                    }
                }

                if(vertical.getTower() != null) {
                    for (Block block : this.vertical.getTower().blocks) {
                        restoreMediaState(block, savedInstanceState);
                    }
                }
            }
        }

        // No overlay when parsing failed, when hideIfInvalidOrientation is set, or when neither
        // vertical.xOffset nor the orientation argument sets a requirement.
        if (this.vertical == null || this.hideIfInvalidOrientation || (this.vertical.xOffset == 0 && this.orientation == 0)) {
            return;
        }

        View overlay = view.findViewById(AppResources.Ids.turn_overlay);
        Configuration config = getResources().getConfiguration();
        int orientation = config.orientation;
        // Zero on either side matches any orientation. Example: xOffset 2 with orientation
        // argument 0 returns here under configuration 2, but shows the overlay under configuration
        // 1.
        if ((orientation == this.vertical.xOffset || this.vertical.xOffset == 0) && (orientation == this.orientation || this.orientation == 0)) {
            return;
        }

        overlay.setVisibility(View.VISIBLE);
        // The overlay consumes every touch, so the content under it gets none. Taps and long
        // presses reach the gesture detector and become hot-zone and long-press events.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });
    }

    /**
     * Rebuilds mediaStates for one block from the saved flags. Media items with no saved flag
     * start as not playing.
     */
    private void restoreMediaState(Block block, Bundle savedInstanceState) {
        for (AbstractBlockItem blockItem : block.items) {
            if(MediaBlock.class.isInstance(blockItem)) {
                MediaBlock mediaBlock = (MediaBlock) blockItem;
                MediaPlaybackState state = new MediaPlaybackState();
                // Each key is the resource name plus _playing, the same pattern that
                // onSaveInstanceState writes.
                state.playing = savedInstanceState.getBoolean(mediaBlock.resourceName + "_playing", false);
                mediaStates.put(mediaBlock.resourceName, state);
            }
        }
    }

    @Override
    public void onPause() {
		super.onPause();

        // The shared player is saved and released only when it is prepared. An existing bundle is
        // reused rather than replaced.
        if(mediaPlaybackManager.prepared) {
            if (savedMediaBundle == null) {
                savedMediaBundle = new Bundle();
            }

            mediaPlaybackManager.saveInstanceState(savedMediaBundle);
            mediaPlaybackManager.release();
        }

        // Each extra player is saved to its own bundle and released. onResume creates fresh
        // players from these bundles, and clearing the list keeps released players out of it.
        for(MediaPlayerController player : mediaPlayers) {
            Bundle bundle = new Bundle();
            player.saveInstanceState(bundle);
            player.release();
            pausedMediaBundles.add(bundle);
        }
        mediaPlayers.clear();

        // The steps below visit items of the parsed vertical; without one there are no web views,
        // panoramas or ads to reach.
        if(vertical == null) {
            return;
        }

        // Web views are paused, and ads of the two listed types are paused; ads of any other type
        // are left alone.
        vertical.forEachItem(new Vertical.ItemVisitor() {
            @Override
            public void accept(AbstractBlockItem item) {
                if (HtmlBlock.class.isInstance(item)) {
                    HtmlBlock htmlBlock = (HtmlBlock) item;

                    if (htmlBlock.webView != null) {
                        htmlBlock.webView.onPause();
                    }
                } else if (PanoramaBlock.class.isInstance(item)) {
                    PanoramaBlock panoramaBlock = (PanoramaBlock) item;
                    if (panoramaBlock.panorama != null) {
                        panoramaBlock.panorama.q();
                    }
                } else if (AdBlock.class.isInstance(item)) {
                    AdBlock adBlock = (AdBlock) item;
                    if(adBlock.type.equals("admarvel")){
                        adBlock.pause();
                    } else if(adBlock.type.equals("googleadmob")) {
                        adBlock.pause();
                    }
                }
            }
        });
    }

    @Override
    public void onStop( ) {
        super.onStop( );

        if(this.vertical != null) {
            // Every item of the vertical is handed to a BlockItemListener bound to this fragment
            // when the fragment stops.
            this.vertical.forEachItem(new BlockItemListener(this));
        }
    }

    @Override
    public void onResume( ) {
        // Playback resumes only for the selected vertical; unselected fragments keep their parked
        // state in the bundles.
        if(this.selected) {
            if(savedMediaBundle != null) {
                // The state is restored once and then dropped, so a later onPause saves fresh
                // state.
                mediaPlaybackManager.restoreInstanceState(savedMediaBundle);
                savedMediaBundle = null;
            }

            for(Bundle bundle : pausedMediaBundles) {
                // Restored players use DEFAULT_ID and are tracked in mediaPlayers again, so the
                // next pause saves them once more.
                MediaPlayerController player = new MediaPlayerController(getActivity(), MediaPlayerController.DEFAULT_ID);
                player.restoreInstanceState(bundle);
                mediaPlayers.add(player);
            }
            pausedMediaBundles.clear();

            // startVertical sets selectionTriggered, so this runs at most once until the flag is
            // cleared.
            if(!selectionTriggered) {
                startVertical();
            }
        }
        // Cleared on every resume, so displayMode 2 media may play once more after the user comes
        // back.
        this.returnedFromExternalMedia = false;
        super.onResume();

        if(vertical != null) {
            // Mirrors onPause: web views and ads of the same two types are resumed.
            vertical.forEachItem(new Vertical.ItemVisitor() {
                @Override
                public void accept(AbstractBlockItem item) {
                    if (HtmlBlock.class.isInstance(item)) {
                        HtmlBlock htmlBlock = (HtmlBlock) item;

                        if (htmlBlock.webView != null) {
                            htmlBlock.webView.onResume();
                        }
                    } else if (PanoramaBlock.class.isInstance(item)) {
                        PanoramaBlock panoramaBlock = (PanoramaBlock) item;
                        if (panoramaBlock.panorama != null) {
                            panoramaBlock.panorama.p();
                        }
                    } else if (AdBlock.class.isInstance(item)) {
                        AdBlock adBlock = (AdBlock) item;
                        if(adBlock.type.equals("admarvel")) {
                            adBlock.resume();
                        } else if(adBlock.type.equals("googleadmob")) {
                            adBlock.resume();
                        }
                    }
                }
            });
        }

        // Clean up the location of the temporary PDF file
        if( tempPdfPath != null ) {
            File tempFile = new File(tempPdfPath);
            if(tempFile.exists()) {
                // The whole parent directory of the temp file is emptied, not just the file
                // itself. An IOException is only printed and logged.
                String tempPath = FilenameUtils.getFullPath(tempFile.getPath());
                File dir = new File(tempPath);
                if(dir.exists()) {
                    try {
                        FileUtils.cleanDirectory(dir);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.error("VerticalFragment", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * When the search page is shown, every HTML item of this vertical reloads through
     * loadWithParams. A hidden page or a missing vertical does nothing.
     */
    public void onEventMainThread(final SearchPageEvent searchPageEvent){
        if(searchPageEvent.show && vertical != null){
            vertical.forEachItem(new Vertical.ItemVisitor() {
                @Override
                public void accept(AbstractBlockItem item) {
                    if(HtmlBlock.class.isInstance(item)) {
                        HtmlBlock htmlBlock = (HtmlBlock) item;
                        htmlBlock.loadWithParams();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Wipe out existing PDF temp files
        File targetDirector=new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/temp_pdf/");
        // Only the temp_pdf folder under the app's external Downloads directory is emptied; the
        // folder itself stays. An IOException is only logged.
        if(targetDirector.exists() && targetDirector.isDirectory()) {
            try {
                FileUtils.cleanDirectory(targetDirector);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("VerticalFragment", e.getMessage());
            }
        }
    }

    /**
     * Every fragment receives each ScrollToBlockEvent. Only the one at the event's position
     * removes the sticky copy and scrolls, so fragments that register later do not replay it.
     */
    public void onEventMainThread(ScrollToBlockEvent event) {
        if(this.position != event.mPosition) {
            return;
        }

        EventBus objEventBus = EventBus.getDefault();
        objEventBus.removeStickyEvent(event);

        this.scrollToBlock(event.mBlockID, event.mAction);
    }

    /**
     * For offline verticals that have a deck and a tower, a double tap toggles the tower between
     * visible and invisible.
     */
    public void onEventMainThread(DoubleTapEvent event) {
        if(position != event.mPosition) {
            return;
        }
        if(vertical.offline) {
            if(this.vertical.getDeck() == null || towerView == null) {
                return;
            }
            // The tower is hidden when it is currently visible or gone, and shown again only when
            // it is invisible.
            boolean hide = towerView.getVisibility() != View.INVISIBLE;
            towerView.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);

            // Only active verticals fade the deck. A hidden tower leaves the deck fully opaque,
            // and a shown one rebuilds the alpha from the tower's scroll.
            if(vertical.active && deckViewPager != null) {
                float alpha;

                if(hide) {
                    alpha = 1;
                } else {
                    // Decrease opacity of deck view while scrolling down
                    alpha = 1 - towerView.getScrollY() * 2 / (float) this.issueSize.width;
                    // Example: a scroll of 256 on a scaled width of 1024 gives 1 - 0.5 = 0.5.
                    // Multiplied by minAlpha 0.4 that is 0.2, which is then raised to the floor 1
                    // - 0.4 = 0.6.
                    alpha *= minAlpha;
                    if(alpha < 1 - minAlpha) {
                        alpha = 1 - minAlpha;
                    }
                }
                deckViewPager.setAlpha(alpha);
            }
        }
    }

    /**
     * A null transition resets the deck to slide 0 with a default Anchor. Otherwise the target is
     * the slide whose name matches the transition tag, ignoring case.
     */
    public void onEventMainThread(TransitionEvent event) {
        if(position != event.mPosition) {
            return;
        }

        Logger.debug("VerticalFragment", "TransitionEvent received!");
        int nextPosition = 0;
        if(event.mTransition == null) {
            Logger.debug("VerticalFragment", "Empty TransitionEvent!");

            // Change to the first slide unless it is already shown and no transition is running.
            boolean viewPagerActive = deckViewPager.transitionScroller != null &&
                    !deckViewPager.transitionScroller.isFinished();
            // Nothing to do when slide 0 is already showing and the pager's transition scroller is
            // idle or absent.
            if(deckViewPager.getCurrentItem() == 0 && !viewPagerActive) {
                return;
            }

            Logger.debug("VerticalFragment", "Changing to view 0!");
            deckViewPager.startTransition(nextPosition, new Anchor());
            return;
        } else {
            Deck deck = vertical.getDeck();
            if(deck != null) {
                ArrayList<Slide> slides = deck.slides;
                int currSize = slides.size();
                // There is no break, so with duplicate names the last match wins. With no match
                // nextPosition stays 0 and the transition goes to the first slide. Example: for
                // slides a, b, A and tag a, the target is index 2. Without a deck nothing moves.
                for(int position = 0; position < currSize; position++) {
                    Slide slide = slides.get(position);
                    if(slide.name.equalsIgnoreCase(event.mTransition.tag)) {
                        nextPosition = position;
                    }
                }

                Logger.debug("VerticalFragment", "not empty, changing to position " + nextPosition);
                deckViewPager.startTransition(nextPosition, event.mTransition);
            }
        }
    }

    /**
     * The fragment with the same position and issue GUID becomes selected. Every other fragment
     * that receives the event treats it as its own deselection.
     */
    public void onEventMainThread(VerticalSelectedEvent event) {
        if(event.mPosition == this.position && this.issueGuid.equals(event.mIssueGUID)) {
            EventBus objEventBus = EventBus.getDefault();
            // Removing the sticky copy keeps fragments that register later from receiving this
            // selection.
            objEventBus.removeStickyEvent(event);

            // Only start the vertical if the orientation doesn't mismatch and it hasn't been selected before
            boolean start = !orientationMismatch && !this.selected;
            // With a mismatched orientation the fragment stays unselected, so it is neither
            // started nor later run through deselection.
            this.selected = !orientationMismatch;

            if (start) {
                startVertical();
            }
        } else {
            // Deselection runs once, guarded by selected. It pauses media through
            // VerticalPauseListener, deactivates the current slide, refreshes tower visibility,
            // pauses the shared player and releases every extra player.
            if(this.selected) {
                this.selected = false;
                vertical.forEachItem(new VerticalPauseListener(this));

                // This vertical is no longer selected, stop all playback
                Logger.debug(VerticalFragment.TAG, "onVerticalUnselected " + this.position);
                if(this.deckViewPager != null) {

                    // Pause the video as well
                    Slide slide = this.deckViewPager.getCurrentSlide();
                    if(slide != null) {
                        deactivateSlide(slide);
                    }
                }

                if(this.towerView != null) {
                    this.towerView.refreshVisibility();
                }

                // The shared player is paused, not released, so its state stays available for
                // saving.
                mediaPlaybackManager.pause();

                for(MediaPlayerController player : mediaPlayers) {
                    player.release();
                }
                mediaPlayers.clear();

                // The Article Viewed event carries the vertical id, the issue GUID and, when
                // startVertical has run, the duration.
                AnalyticsEvent analyticsEvent = new AnalyticsEvent();

                analyticsEvent.mEventDescription = "Article Viewed";
                if(this.vertical != null) {
                    analyticsEvent.mParameters.put("article", this.vertical.id);
                }
                analyticsEvent.mParameters.put("issue", this.issueGuid);

                if(this.visibleSince != null) {
                    Time now = new Time();
                    now.setToNow();

                    // Milliseconds between startVertical and now, cast to int. Example: 95 seconds
                    // gives 95000.
                    int elapsed = (int) (now.toMillis(false) - this.visibleSince.toMillis(false));
                    analyticsEvent.mParameters.put("duration", String.valueOf(elapsed));
                }

                EventBus objEventBus = EventBus.getDefault();
                objEventBus.post(analyticsEvent);
            }
        }
    }

    /**
     * Every fragment receives these events, so the identity check over this vertical's items drops
     * events meant for slideshows of other verticals.
     */
    public void onEventMainThread(SlideShowVisibilityEvent event) {
        final boolean[] isSlideValid = {false};
        this.vertical.forEachItem(new Vertical.ItemVisitor() {
            @Override
            public void accept(AbstractBlockItem item) {
                if (item == event.getSlideShowBlock()) {
                    isSlideValid[0] = true;
                }
            }
        });
        if(!isSlideValid[0]) {
            return;
        }
        View container = event.getContainer();

        if(container == null) {
            return;
        }
        List<Block> blocks = event.getSlideShowBlock().blocks;
        Block newVisibleBlock = null;

        // A visible index outside the block list, such as the -1 that deactivateSlide sends,
        // starts nothing, and the loop below then pauses every block.
        if(event.getVisibleItem() >= 0 && event.getVisibleItem() < blocks.size()) {
            newVisibleBlock = blocks.get(event.getVisibleItem());
            for (AbstractBlockItem blockItem : newVisibleBlock.items) {
                if (ClickableAreaBlock.class.isInstance(blockItem)) {
                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock)blockItem;
                    if(clickableAreaBlock.trigger == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                        // Visible-trigger areas open each time their block becomes the visible
                        // one.
                        clickableAreaBlock.openArea(getActivity());
                    }
                } else if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mediaBlock = (MediaBlock)blockItem;
                    // playCount 0 media never auto-plays here. Its inline video view, found by the
                    // positive hash of the resource name, resumes only if mediaStates recorded it
                    // as playing.
                    if(mediaBlock.playCount == 0) {
                        AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(RenderUtils.positiveHash(mediaBlock.resourceName));
                        if(videoView != null) {
                            MediaPlaybackState state = mediaStates.get(mediaBlock.resourceName);
                            if(state != null && state.playing) {
                                if(!videoView.isPlaying()) {
                                    videoView.start();
                                }
                            }
                        }
                    } else {
                        // displayMode 4 media gets its own tracked player and skips the play-once
                        // lists.
                        if(mediaBlock.displayMode == 4) {
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaPlayer(),
                                    mediaBlock, "play", vertical.id, issueGuid);
                            continue;
                        } else if (mediaBlock.displayMode == 2) {
                            if (!this.returnedFromExternalMedia) {
                                this.returnedFromExternalMedia = true;
                            } else {
                                continue;
                            }
                        }
                        // playCount 4 and playCount 3 media play once per name, checked against
                        // the issue-wide and the per-vertical list. The name is recorded before
                        // the media is played.
                        if(mediaBlock.playCount == 4) {
                            if(mediaPlayedIssueList.contains(mediaBlock.resourceName)) {
                                continue;
                            } else {
                                mediaPlayedIssueList.add(mediaBlock.resourceName);
                            }
                        }
                        if(mediaBlock.playCount == 3) {
                            if(mediaPlayedVerticalList.contains(mediaBlock.resourceName)) {
                                continue;
                            } else{
                                mediaPlayedVerticalList.add(mediaBlock.resourceName);
                            }
                        }
                        // Any media that reaches this point plays through the shared player.
                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlaybackManager,mediaBlock,
                                "play", vertical.id, issueGuid);
                    }
                } else if (HtmlBlock.class.isInstance(blockItem)) {
                    HtmlBlock htmlBlock = (HtmlBlock)blockItem;
                    htmlBlock.notifyZone(true);
                }
            }
        }

        // Runs over every other block in the slideshow, so only the visible one keeps playing.
        for (Block block : blocks) {
            // Don't stop the media on the active slide
            if (block == newVisibleBlock) {
                continue;
            }

            for (AbstractBlockItem blockItem : block.items) {
                if (MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mediaBlock = (MediaBlock) blockItem;
                    // Only displayMode 0 media is paused here, after its current playing flag is
                    // recorded for a later resume.
                    if (mediaBlock.displayMode == 0) {
                        AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(RenderUtils.positiveHash(mediaBlock.resourceName));
                        if(videoView != null) {
                            MediaPlaybackState state = new MediaPlaybackState();
                            state.playing = videoView.isPlaying();
                            mediaStates.put(mediaBlock.resourceName, state);
                        }
                        VerticalActionHandler.handleMediaAction(getActivity(), container, mediaPlaybackManager, mediaBlock,
                                "pause", vertical.id, issueGuid);
                    }
                } else if (HtmlBlock.class.isInstance(blockItem)) {
                    HtmlBlock htmlBlock = (HtmlBlock)blockItem;
                    htmlBlock.notifyZone(false);
                }
            }
        }
    }

    /**
     * Needs deckViewPager and vertical from onCreateView. A pager marked justAttached skips
     * activating its current slide here.
     */
    private void startVertical() {
        Logger.debug(VerticalFragment.TAG, "onVerticalSelected " + this.position);
        // This vertical has been selected, start playback
        Slide slide = this.deckViewPager.getCurrentSlide();
        if(slide != null && !deckViewPager.justAttached) {
            activateSlide(slide);
        }

        if(this.towerView != null) {
            // The tower updates the visibility of its blocks and returns the new value of the
            // displayMode 2 gate.
            this.returnedFromExternalMedia = this.towerView.updateBlockVisibility(this.returnedFromExternalMedia);
        }

        // Sets the start time that deselection measures the viewing duration against.
        this.visibleSince = new Time();
        this.visibleSince.setToNow();

        AnalyticsEvent analyticsEvent = new AnalyticsEvent();

        analyticsEvent.mEventDescription = "Article Entered";
        analyticsEvent.mParameters.put("issue", this.issueGuid);
        analyticsEvent.mParameters.put("article", this.vertical.id);

        EventBus objEventBus = EventBus.getDefault();
        objEventBus.post(analyticsEvent);

        // Marks the vertical as started, so onResume does not call this again.
        this.selectionTriggered = true;
    }

    /**
     * Starts the content of a slide that came into view, then the overlay blocks of this vertical.
     * The media rules match those in the SlideShowVisibilityEvent handler.
     */
    private void activateSlide(Slide slide) {

        this.currentSlideId = slide.name;
        String resId = null;
        // The overlay resource is the one named by the first MIBIssue vertical whose label equals
        // this vertical's id. resId stays null if none matches or if the match has no overlay.
        for (int i = 0; i < mibIssue.verticals.size(); i++) {
            if (this.vertical.id.equals(mibIssue.verticals.get(i).label)) {
                if (mibIssue.verticals.get(i).overlay != null) {
                    resId = mibIssue.verticals.get(i).overlay;
                }
                break;
            }
        }
        ArrayList<Block> overlayBlocks = VerticalParser.getBlocksFor(resId);

        // Slide blocks are skipped when VerticalParser reports this vertical id as an overlay.
        if(VerticalParser.isNotOverlay(vertical.id)){
            for (int i = 0; i < slide.blocks.size(); i++) {
                // A popup block starts here only if it auto-closes; other popups start when
                // showPopup opens them.
                if( slide.blocks.get(i).popupInfo == null ||
                        slide.blocks.get(i).popupInfo.autoClose) {

                    for (AbstractBlockItem blockItem : slide.blocks.get(i).items) {
                        if (MediaBlock.class.isInstance(blockItem)) {
                            MediaBlock mediaBlock = (MediaBlock) blockItem;
                            if(mediaBlock.playCount == 0) {
                                AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(RenderUtils.positiveHash(mediaBlock.resourceName));
                                if (videoView != null) {
                                    MediaPlaybackState state = mediaStates.get(mediaBlock.resourceName);
                                    if (state != null && state.playing && !videoView.isPlaying()) {
                                        // Resumes an inline video only if it was recorded as
                                        // playing and is not already running.
                                        videoView.start();
                                    }
                                }
                            } else {
                                if(mediaBlock.displayMode == 4) {
                                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaPlayer(),
                                            mediaBlock, "play", vertical.id, issueGuid);
                                    continue;
                                } else if (mediaBlock.displayMode == 2) {
                                    if (!this.returnedFromExternalMedia) {
                                        this.returnedFromExternalMedia = true;
                                    } else {
                                        continue;
                                    }
                                }
                                if(mediaBlock.playCount == 4) {
                                    if(mediaPlayedIssueList.contains(mediaBlock.resourceName)) {
                                        continue;
                                    } else {
                                        mediaPlayedIssueList.add(mediaBlock.resourceName);
                                    }
                                }
                                if(mediaBlock.playCount == 3) {
                                    if(mediaPlayedVerticalList.contains(mediaBlock.resourceName)) {
                                        continue;
                                    } else{
                                        mediaPlayedVerticalList.add(mediaBlock.resourceName);
                                    }
                                }
                                VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlaybackManager,
                                        mediaBlock, "play", vertical.id, issueGuid);
                            }
                        } else if (HtmlBlock.class.isInstance(blockItem)) {
                            HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                            // HTML items are told they have entered the visible zone.
                            htmlBlock.notifyZone(true);
                        } else if (ClickableAreaBlock.class.isInstance(blockItem)) {
                            ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                            if (clickableAreaBlock.trigger == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                                clickableAreaBlock.openArea(getActivity());
                            }
                        } else if (SlideShowBlock.class.isInstance(blockItem)) {
                            SlideShowBlock slideShowBlock = (SlideShowBlock) blockItem;
                            if (slideShowBlock.autoPlay) {
                                // Autoplay starts before the visibility handler runs for the
                                // slideshow's current page.
                                slideShowBlock.startAutoPlay();
                            }

                            // Running the visibility handler directly with the current index
                            // starts the items on the page that is showing now.
                            onEventMainThread(new SlideShowVisibilityEvent(slideShowBlock, slideShowBlock.getCurrentIndex(), getView()));
                        } else if (ImageSequenceBlock.class.isInstance(blockItem)) {
                            ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) blockItem;
                            // Image sequences start through an event rather than a direct call.
                            EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
                        }
                    }
                }
            }
        }


        // Overlay blocks follow the same rules, with null entries skipped.
        if(overlayBlocks.size() > 0){
            for (int i = 0; i < overlayBlocks.size(); i++) {
                if (overlayBlocks.get(i) != null) {
                    if( overlayBlocks.get(i).popupInfo == null ||
                            overlayBlocks.get(i).popupInfo.autoClose) {

                        for (AbstractBlockItem blockItem : overlayBlocks.get(i).items) {
                            if (MediaBlock.class.isInstance(blockItem)) {
                                MediaBlock mediaBlock = (MediaBlock) blockItem;
                                if(mediaBlock.playCount == 0) {
                                    AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(RenderUtils.positiveHash(mediaBlock.resourceName));
                                    if (videoView != null) {
                                        MediaPlaybackState state = mediaStates.get(mediaBlock.resourceName);
                                        if (state != null && state.playing && !videoView.isPlaying()) {
                                            videoView.start();
                                        }
                                    }
                                } else {
                                    if (mediaBlock.displayMode == 4) {
                                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaPlayer(),
                                                mediaBlock, "play", vertical.id, issueGuid);
                                        continue;
                                    } else if (mediaBlock.displayMode == 2) {
                                        if (!this.returnedFromExternalMedia) {
                                            this.returnedFromExternalMedia = true;
                                        } else {
                                            continue;
                                        }
                                    }
                                    if(mediaBlock.playCount == 4) {
                                        if(mediaPlayedIssueList.contains(mediaBlock.resourceName)) {
                                            continue;
                                        } else {
                                            mediaPlayedIssueList.add(mediaBlock.resourceName);
                                        }
                                    }
                                    if(mediaBlock.playCount == 3) {
                                        if(mediaPlayedVerticalList.contains(mediaBlock.resourceName)) {
                                            continue;
                                        } else{
                                            mediaPlayedVerticalList.add(mediaBlock.resourceName);
                                        }
                                    }
                                    VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlaybackManager,
                                            mediaBlock, "play", vertical.id, issueGuid);
                                    // After it starts, displayMode 0 overlay media is announced
                                    // with MediaVideoEvent(1). deactivateSlide posts
                                    // MediaVideoEvent(2) for the same kind of media.
                                    if(mediaBlock.displayMode == 0) {
                                        EventBus objEventBus = EventBus.getDefault();
                                        objEventBus.post(new MediaVideoEvent(1));
                                    }
                                }
                            } else if (HtmlBlock.class.isInstance(blockItem)) {
                                HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                                htmlBlock.notifyZone(true);
                            } else if (ClickableAreaBlock.class.isInstance(blockItem)) {
                                ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                                if (clickableAreaBlock.trigger == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                                    clickableAreaBlock.openArea(getActivity());
                                }
                            } else if (SlideShowBlock.class.isInstance(blockItem)) {
                                SlideShowBlock slideShowBlock = (SlideShowBlock) blockItem;
                                if (slideShowBlock.autoPlay) {
                                    slideShowBlock.startAutoPlay();
                                }

                                onEventMainThread(new SlideShowVisibilityEvent(slideShowBlock, slideShowBlock.getCurrentIndex(), getView()));
                            } else if (ImageSequenceBlock.class.isInstance(blockItem)) {
                                ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) blockItem;
                                EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
                            }
                        }


                    }
                }
            }
        }
    }

    /**
     * Stops the content of a slide that is leaving view and of this vertical's overlay blocks,
     * found the same way as in activateSlide. Unlike activateSlide, it does not filter out popup
     * blocks.
     */
    private void deactivateSlide(Slide slide) {
        String resId = null;
        for (int i = 0; i < mibIssue.verticals.size(); i++) {
            if (this.vertical.id.equals(mibIssue.verticals.get(i).label)) {
                if (mibIssue.verticals.get(i).overlay != null) {
                    resId = mibIssue.verticals.get(i).overlay;
                }
                break;
            }
        }
        ArrayList<Block> overlayBlocks = VerticalParser.getBlocksFor(resId);

        if(VerticalParser.isNotOverlay(vertical.id)){
            for (Block block : slide.blocks) {

                for (AbstractBlockItem blockItem : block.items) {

                    if (MediaBlock.class.isInstance(blockItem)) {

                        MediaBlock mediaBlock = (MediaBlock) blockItem;
                        // Only displayMode 0 media is paused, after recording whether its video
                        // view is playing so activateSlide can resume it.
                        if (mediaBlock.displayMode == 0) {
                            AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(RenderUtils.positiveHash(mediaBlock.resourceName));

                            if (videoView != null) {
                                MediaPlaybackState state = new MediaPlaybackState();
                                state.playing = videoView.isPlaying();
                                mediaStates.put(mediaBlock.resourceName, state);
                            }

                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlaybackManager, mediaBlock,
                                    "pause", vertical.id, issueGuid);
                        }


                    } else if (HtmlBlock.class.isInstance(blockItem)) {

                        HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                        // HTML items are told they have left the visible zone.
                        htmlBlock.notifyZone(false);

                    } else if (ClickableAreaBlock.class.isInstance(blockItem)) {

                        ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                        // Hidden-trigger areas open only once the fragment is no longer selected.
                        // Deselection clears selected before it calls this, while a page change
                        // runs with selected still true, so a page change does not fire them.
                        if (clickableAreaBlock.trigger == ClickableAreaBlock.ClickableAreaTrigger.Hidden && !this.selected) {
                            clickableAreaBlock.openArea(getActivity());
                        }

                    } else if (SlideShowBlock.class.isInstance(blockItem)) {

                        SlideShowBlock slideShowBlock = (SlideShowBlock) blockItem;
                        if (slideShowBlock.autoPlay) {
                            // Autoplay stops, and the visibility event with index -1 then pauses
                            // every page of the slideshow.
                            slideShowBlock.stopAutoPlay();
                        }

                        // stop the slideshows on the slide
                        onEventMainThread(new SlideShowVisibilityEvent(slideShowBlock, -1, getView()));
                    }
                }
            }
        }


        if(overlayBlocks.size() > 0){
            for (int i = 0; i < overlayBlocks.size(); i++) {
                if (overlayBlocks.get(i) != null) {
                    for (AbstractBlockItem blockItem : overlayBlocks.get(i).items) {
                        if (MediaBlock.class.isInstance(blockItem)) {
                            MediaBlock mediaBlock = (MediaBlock) blockItem;
                            if (mediaBlock.displayMode == 0) {
                                AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(RenderUtils.positiveHash(mediaBlock.resourceName));

                                if (videoView != null) {
                                    MediaPlaybackState state = new MediaPlaybackState();
                                    state.playing = videoView.isPlaying();
                                    mediaStates.put(mediaBlock.resourceName, state);
                                }

                                VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlaybackManager, mediaBlock,
                                        "pause", vertical.id, issueGuid);
                                if(mediaBlock.displayMode == 0) {
                                    EventBus objEventBus = EventBus.getDefault();
                                    objEventBus.post(new MediaVideoEvent(2));
                                }
                            }


                        } else if (HtmlBlock.class.isInstance(blockItem)) {

                            HtmlBlock htmlBlock = (HtmlBlock) blockItem;
                            htmlBlock.notifyZone(false);

                        } else if (ClickableAreaBlock.class.isInstance(blockItem)) {

                            ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                            if (clickableAreaBlock.trigger == ClickableAreaBlock.ClickableAreaTrigger.Hidden && !this.selected) {
                                clickableAreaBlock.openArea(getActivity());
                            }

                        } else if (SlideShowBlock.class.isInstance(blockItem)) {

                            SlideShowBlock slideShowBlock = (SlideShowBlock) blockItem;
                            if (slideShowBlock.autoPlay) {
                                slideShowBlock.stopAutoPlay();
                            }

                            // stop the slideshows on the slide
                            onEventMainThread(new SlideShowVisibilityEvent(slideShowBlock, -1, getView()));
                        }
                    }
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is parsed or inflated.
        if(container == null) {
            Logger.debug(VerticalFragment.TAG, "No container for view, no view created");
            return null;
        }

        DeckViewSlideIndicator indicatorView = null;

        Logger.debug("VerticalFragment", "Creating view for " + this.path);
        // The vertical is parsed again on every view creation, using the current orientation and
        // scale, so a rotation yields a model for the new orientation.
        this.vertical = null;
        if(this.path != null) {
            try {
                vertical = VerticalParser.parseVertical(path + "/vertical.xml", getResources().getConfiguration().orientation,
                        true, scale, mibPath, issueGuid);
            } catch (SAXException e) {
                e.printStackTrace();

            }
            // A SAXException is only printed and also ends here, because vertical was cleared
            // before parsing.
            if(vertical == null) {
                Logger.debug(VerticalFragment.TAG, "No vertical.xml for vertical, no view created");
                return null;
            }
        }
        // Hide the vertical if the orientation doesn't match
        orientationMismatch = vertical.xOffset != 0 && vertical.xOffset != getResources().getConfiguration().orientation;
        VerticalView verticalView = (VerticalView) inflater.inflate(AppResources.Layouts.vertical, container, false);

        // The hidden view skips all deck, tower and bookmark setup, so deckViewPager and towerView
        // are not assigned in this call.
        if(orientationMismatch && this.hideIfInvalidOrientation) {
            verticalView.setVisibility(View.GONE);
            return verticalView;
        }



        if(bookmarkEnabled) {
            bookmarkIcon = verticalView.findViewById(AppResources.Ids.bookmarkIcon);


            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bookmarkIcon.getLayoutParams();

            // Example: a topOffset of 40 adds 40 px to the icon's top margin. Outside compact mode
            // the leftOffset is also added to its right margin.
            params.topMargin += issueBorder.topOffset;
            if (!this.compact) {

                params.rightMargin += issueBorder.leftOffset;

            }
            bookmarkIcon.setLayoutParams(params);

            bookmarkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // The icon's alpha holds the bookmark state, with visible meaning bookmarked. A
                   // tap flips the alpha between 0 and 1 and tells the listener to remove or add
                   // the bookmark.
                   float newAlpha = v.getAlpha() > 0 ? 0 : 1;
                    v.setAlpha(newAlpha);

                    if (bookmarkListener != null) {
                        if (newAlpha == 0) {
                            bookmarkListener.removeBookmark(mibPath, vertical.id);
                        } else {
                            View view = getView();
                            if (bookmarkListener != null || view != null) {
                                bookmarkListener.addBookmark(mibPath, vertical.id, verticalName, position, 2, true);
                                view.findViewById(AppResources.Ids.bookmarkIcon).setAlpha(1.0f);
                            }
                        }
                    }
                }
            });
            // The initial alpha mirrors the listener's stored state; without a listener the alpha
            // from the layout stays.
            if (bookmarkListener != null) {
                boolean mBookmark = bookmarkListener.isBookmarked(mibPath, vertical.id);
                bookmarkIcon.setAlpha(mBookmark ? 1.0f : 0);
            }
        }

        Deck deck = this.vertical.getDeck();
        deckViewPager = (DeckViewPager) verticalView.findViewById(AppResources.Ids.deckViewPager);
        if(deck != null) {
            // The pager gets its position, hot-zone margin, border and compact flag before its
            // adapter is set.
            deckViewPager.setVerticalPosition(this.position);
            deckViewPager.setHotZoneMargin(this.hotZoneMargin);
            deckViewPager.setIssueBorder(this.issueBorder);
            deckViewPager.setCompact(this.compact);
            SlidePagerAdapter adapter = new SlidePagerAdapter(deck.slides, getActivity(), issueSize, scale);
            deckViewPager.setAdapter(adapter);

            if (!this.slideIndicatorsDisabled) {
                indicatorView = (DeckViewSlideIndicator) verticalView.findViewById(AppResources.Ids.deckViewIndicator);
                // The page-change listener is attached through the indicator, so slide activation
                // on page changes depends on the indicator being enabled.
                indicatorView.setDeckViewPager(deckViewPager);
                indicatorView.setOnPageChangedListener(pageChangeListener);

                Configuration config = getResources().getConfiguration();

                // The indicator is shifted right by the left border only in portrait and outside
                // compact mode.
                if(config.orientation == Configuration.ORIENTATION_PORTRAIT && !compact) {

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicatorView.getLayoutParams();
                    params.leftMargin += issueBorder.leftOffset;
                    indicatorView.setLayoutParams(params);
                }
            }

            // Hide the slide indicator if this vertical has only one slide
           if(deckViewPager.getCount() <= 1) {
                // indicatorView is fetched only when indicators are enabled, hence this check.
                if (!slideIndicatorsDisabled) {
                    indicatorView.setVisibility(View.GONE);
                }

		// An empty deck shows an opaque black background.
		if(deckViewPager.getCount() == 0) {
		    deckViewPager.setBackgroundColor(0xff000000);
                }
            }
        } else {
            deckViewPager.setVisibility(View.GONE);
        }

        Tower tower = this.vertical.getTower();
        towerView = (TowerScrollView)verticalView.findViewById(AppResources.Ids.TowerView);
        if(tower != null) {
            // The tower adapter receives the scale, the tower blocks, the issue border and the
            // issue version.
            TowerScrollAdapter adapter = new TowerScrollAdapter(getActivity(), scale, null, vertical.getTower().blocks, issueBorder, mibVersion);
            towerView.setVerticalPosition(this.position);
            towerView.configureIssue(issueSize, compact, issueGuid, hotZoneMargin);
            towerView.setParentFragment(this);
            towerView.setCompact(this.compact);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)towerView.getLayoutParams();
            params.topMargin += issueBorder.topOffset;
            // The tower height is capped at the screen height. Example: a 1200 px screen and a
            // scaled issue width of 1024 give 1024.
            params.height = Math.min(displaymetrics.heightPixels, issueSize.width);
            towerView.setLayoutParams(params);

            final TowerContentView towerContent = (TowerContentView) inflater.inflate(AppResources.Layouts.tower, towerView, false);
            towerContent.setTowerModel(tower);
            // The content view is made at least adapter.maxHeight tall, and it is added to the
            // tower before the adapter is set.
            towerContent.setMinimumHeight(adapter.maxHeight);
            towerView.addView(towerContent);
            towerView.setAdapter(adapter);

            // Set the vertical background color and store the opacity
            if(vertical.active) {
                View verticalFrame = verticalView.findViewById(AppResources.Ids.verticalFrame);
                verticalFrame.setBackgroundColor(vertical.zIndex);
                // minAlpha comes from vertical.scale, and the fragment becomes the scroll
                // listener, so onScrolled fades the deck only for active verticals.
                this.minAlpha = vertical.scale;

                this.towerView.setTowerScrollListener(this);

            }
        } else if(this.towerView != null){
            this.towerView.setVisibility(View.GONE);
        }

        // In compact portrait mode, deck and tower share one LayoutParams object. It is
        // issueSize.height + leftOffset wide, shifted left by leftOffset, and as tall as
        // min(screen height, issueSize.width).
        if(compact && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            this.issueSize.height + this.issueBorder.leftOffset,
                            this.issueSize.width);

            params.leftMargin = -this.issueBorder.leftOffset;

            params.height = Math.min(displaymetrics.heightPixels, this.issueSize.width);
            this.deckViewPager.setLayoutParams(params);
            this.towerView.setLayoutParams(params);
        }

        return verticalView;
    }

    /**
     * Attached to the slide indicator in onCreateView. Events are ignored while this vertical is
     * unselected or has no deck.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {

            // Don't handle unselected vertical events
            if(!selected) {
                return;
            }

            // Don't handle events for towers, just decks
            if(vertical.getDeck() == null) {
                return;
            }

            Logger.debug(VerticalFragment.TAG, "Slide is now: " + pos);
            DeckViewPager deckViewPager = (DeckViewPager)getView().findViewById(AppResources.Ids.deckViewPager);

            Slide slide = deckViewPager.getCurrentSlide();

            // currentSlideId still names the slide that was activated last. Every slide with
            // another name is deactivated, then the new slide is activated and its name is stored.
            for(Slide otherSlide : vertical.getDeck().slides) {
                if(!otherSlide.name.equals(currentSlideId)) {
                    deactivateSlide(otherSlide);
                }
            }

            activateSlide(slide);
        }
    };

    public final int getPosition() {
        return this.position;
    }

    @Override
    public void onDestroyView() {
        if (this.vertical != null) {
            // Panorama items get their own call, and ads of the two listed types are destroyed
            // before the view goes.
            this.vertical.forEachItem(new Vertical.ItemVisitor() {
                @Override
                public void accept(AbstractBlockItem item) {
                    if (PanoramaBlock.class.isInstance(item)) {
                        PanoramaBlock panoramaBlock = (PanoramaBlock) item;
                        if (panoramaBlock.panorama != null) {
                            panoramaBlock.panorama.n();
                        }
                    } else if (AdBlock.class.isInstance(item)) {
                        AdBlock adBlock = (AdBlock) item;
                        if (adBlock.type.equals("admarvel")) {
                            adBlock.destroy();
                        } else if (adBlock.type.equals("googleadmob")) {
                            adBlock.destroy();
                        }
                    }

                }
            });
        }
        super.onDestroyView();
        Logger.debug("VerticalFragment", "Destroying view for " + this.path);
        EventBus objEventBus = EventBus.getDefault();
        // Pairs with registerSticky in onViewCreated, so a fragment without a view receives no
        // more events.
        objEventBus.unregister(this);
    }

    @Override
    public final void onScrolled(int y) {
        if(this.deckViewPager == null) {
            return;
        }

        // Calculate the alpha of the deck vertical
        // Alpha is linearly decreased once the scroll passes the start point.
        // The opacity gets to the set minimum value.
        float alpha = 1 - minAlpha;
        // Example: a scaled width of 1000 and height of 600 start the fade at y 400 over a range
        // of 600. At y 700 the alpha is 1 - 300/600 = 0.5; the floor 1 - minAlpha then raises it
        // to 0.7 when minAlpha is 0.3.
        int startAlphaDecrease = this.issueSize.width - this.issueSize.height;
        int range = this.issueSize.width - startAlphaDecrease;
        int minY = startAlphaDecrease;

        if(y < minY) {
            alpha = 1;
        } else if(y > minY) {
            alpha = 1 -  (float)(y - minY) / range;
        }
        alpha = alpha < 1 - minAlpha ? 1 - minAlpha : alpha;
        this.deckViewPager.setAlpha(alpha);
    }

    /**
     * Serves the turn overlay: touches there become hot-zone or long-press events on the bus
     * instead of reaching the content.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The edge is computed from the tap point, the screen size, the hot-zone margin, the
            // issue border and the compact flag, and the zone is posted as is.
            int zone = MibUtils.getTouchEdge(event, displayMetrics, hotZoneMargin, issueBorder, compact);
            HotZoneEvent objHotZoneEvent = new HotZoneEvent();
            objHotZoneEvent.mZone = zone;
            EventBus objEventBus = EventBus.getDefault();
            objEventBus.post(objHotZoneEvent);

            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            LongPressEvent objEvent = new LongPressEvent();
            EventBus objEventBus = EventBus.getDefault();
            objEventBus.post(objEvent);
        }
    }
    /**
     * Shorthand with no action for the block update.
     */
    public final void scrollToBlock(String blockID) {
        this.scrollToBlock(blockID, null);
    }


    /**
     * The ids $top and $bottom move both the deck and the tower to an end. Any other id first
     * opens a matching popup. Then the first deck block, or failing that the first tower block,
     * whose popupKey equals the id is brought into view and updated with the action.
     */
    public final void scrollToBlock(String blockID, String action) {
        TowerScrollView towerScrollView = (TowerScrollView)getView().findViewById(AppResources.Ids.TowerView);

        if (blockID.equals("$top")) {
            this.deckViewPager.setCurrentItem(0);

            if (towerScrollView != null) {
                // Make sure the parameters are fully available to scroll
                View child = towerScrollView.getChildAt(0);
                // A child with zero height has not been laid out yet, so the scroll is also queued
                // as pending.
                if(child != null && child.getHeight() == 0) {
                    towerScrollView.setPendingScroll(0);
                }
                towerScrollView.scrollTo(0, 0);
            }

            return;
        } else if (blockID.equals("$bottom")) {
            // The deck moves to its last slide and the tower scrolls fully down.
            this.deckViewPager.setCurrentItem(this.deckViewPager.getCount() - 1);
            towerScrollView.fullScroll(View.FOCUS_DOWN);

            return;
        }

        //Check for overlay block on the vertical, match and open it.
        Block overlay = (Block) vertical.blocks.get(blockID);

        // A matching popup block opens its popup, and the search below still runs, so a block with
        // the same popupKey is also scrolled to.
        if(overlay != null) {

            //call the function to show popup.
            showPopup(blockID, action);
        }

        // Find the block in the deck
        ArrayList<Slide> slides = this.vertical.getDeck() != null ? this.vertical.getDeck().slides : new ArrayList<Slide>();
        // A missing deck or tower is searched as an empty list.
        int slidesCount = slides.size();
        for(int slidePosition = 0; slidePosition < slidesCount; slidePosition++) {
            Slide slide = slides.get(slidePosition);

            int numBlocks = slide.blocks.size();
            for(int blockPosition = 0; blockPosition < numBlocks; blockPosition++) {
                Block block = slide.blocks.get(blockPosition);
                if(block.popupKey != null && block.popupKey.equals(blockID)) {
                    // The first match wins, and the tower is not searched once a deck block has
                    // matched.
                    this.deckViewPager.setCurrentItem(slidePosition);
                    VerticalActionHandler.updateBlockItems(block, action);

                    return;
                }
            }
        }

        // Find the block in the tower
        ArrayList<Block> blocks = this.vertical.getTower() != null ? this.vertical.getTower().blocks : new ArrayList<Block>();

        int numBlocks = blocks.size();
        for(int position = 0; position < numBlocks; position++) {
            Block block = blocks.get(position);

            if(block.popupKey != null && block.popupKey.equals(blockID)) {

                // The target y is block.opacity less the top border. Example: 1500 - 100 = 1400 is
                // queued as pending when the laid-out content is only 1000 tall, and scrolled to
                // directly otherwise.
                int downYTouched = block.opacity - issueBorder.topOffset;
                // Make sure the parameters are fully available to scroll
                View child = towerScrollView.getChildAt(0);
                if(child != null && downYTouched > child.getHeight()) {
                    towerScrollView.setPendingScroll(downYTouched);
                } else {
                    towerScrollView.scrollTo(0, downYTouched);
                }
                VerticalActionHandler.updateBlockItems(block, action);
                return;
            }
        }
    }



    /**
     * Returns false without a vertical, a deck or a pager, or when no slide name equals the tag
     * exactly. The four special tags always return true.
     */
    public final boolean navigateToSlide(String slideTag) {
        if(this.vertical == null || this.vertical.getDeck() == null || this.deckViewPager == null) {
            return false;
        }
        if ("$slide-first".equals(slideTag)) {
            this.deckViewPager.setCurrentItem(0);
            return true;

        } else if ("$slide-last".equals(slideTag)) {
            this.deckViewPager.setCurrentItem(this.deckViewPager.getCount() - 1);
            return true;

        } else if ("$slide-next".equals(slideTag)) {
            // Moves by one from the current index; no bounds check is done here.
            this.deckViewPager.setCurrentItem(this.deckViewPager.getCurrentItem() + 1);
            return true;
        } else if ("$slide-previous".equals(slideTag)) {
            this.deckViewPager.setCurrentItem(this.deckViewPager.getCurrentItem() - 1);
            return true;
        }

        ArrayList<Slide> slides = this.vertical.getDeck().slides;
        int numSlides = slides.size();

        // Names are compared case-sensitively and the first match wins, unlike in the
        // TransitionEvent handler.
        for(int position = 0; position < numSlides; position++) {
            Slide slide = slides.get(position);
            if(slide.name.equals(slideTag)) {
                this.deckViewPager.setCurrentItem(position);
                return true;
            }
        }

        return false;
    }


    public final void handleMediaEvent2(String mediaTag, String action) {
        Logger.debug("VerticalFragment", "handleMediaEvent(" + mediaTag + ", " + action + ")");
        // Only blocks in vertical.extraBlocks count, and only their media items whose resource
        // name equals the tag are acted on.
        Block block = this.vertical.extraBlocks.get(mediaTag);
        if(block != null) {

            for(AbstractBlockItem blockItem : block.items) {
                if(MediaBlock.class.isInstance(blockItem)) {
                    MediaBlock mediaBlock = (MediaBlock)blockItem;
                    if(mediaBlock.resourceName.equals(mediaTag)) {
                        // displayMode 4 media gets a fresh tracked player. displayMode 2 media
                        // runs once until onResume clears the gate; when it is blocked, the whole
                        // method returns.
                        if(mediaBlock.displayMode == 4) {
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(), createMediaPlayer(),
                                    mediaBlock, action, vertical.id, issueGuid);
                            continue;
                        } else if (mediaBlock.displayMode == 2) {
                            if (!this.returnedFromExternalMedia) {
                                this.returnedFromExternalMedia = true;
                            } else {
                                return;
                            }
                        }

                        VerticalActionHandler.handleMediaAction(getActivity(), getView(), mediaPlaybackManager, mediaBlock,
                                action, vertical.id, issueGuid);
                    }
                }
            }
        }
    }

    /**
     * MODAL popups open as a dialog fragment tagged modal_popup, replacing any one already shown.
     * Other popups toggle a view in the layout. The actions open and close force a state, ignoring
     * case, and any other action toggles.
     */
    public final void showPopup(String popupKey, String action){

        // The provider lets the dialog, and displayMode 4 media here, get fresh tracked players
        // from createMediaPlayer.
        VerticalActionHandler.PlayerProvider provider = new VerticalActionHandler.PlayerProvider() {
            @Override
            public MediaPlayerController getPlayer() {
                return createMediaPlayer();
            }
        };

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentActivity activity = getActivity();
        MediaPlayerController player = this.mediaPlaybackManager;
        View view = getView();
        Vertical vertical = this.vertical;
        String issueGuid = this.issueGuid;

        // Only keys in vertical.blocks count. Their popupInfo is read without a null check, so
        // such blocks must carry one.
        Block block = vertical.blocks.get(popupKey);
        if(block == null) {
            return;
        }

        String group = block.popupInfo.title;
        boolean show = true;
        if(block.popupInfo.type == PopupInfo.PopupType.MODAL) {
            BlockDialogFragment popup = BlockDialogFragment.newInstance(block, vertical.multiPage, provider, player,
                    vertical.id, issueGuid);
            if(group != null) {
                // With a group title, updatePopupVisibility is called for that group before the
                // popup is shown.
                VerticalActionHandler.updatePopupVisibility(view, vertical, group, block.popupInfo.type);
            }

            // Remove a modal popup that is still shown
            Fragment previousPopup = fragmentManager.findFragmentByTag("modal_popup");
            if(previousPopup != null) {
                fragmentManager.beginTransaction().remove(previousPopup).commit();
            }

            // For close, only the earlier dialog is removed, and the new instance is never shown.
            if(!"close".equalsIgnoreCase(action)) {
                int style = AppResources.Style.ModalPopup;
                if(block.popupInfo.transition != null) {
                    // ZOOM and FLIP pick their own dialog styles; any other transition, or none,
                    // keeps the plain ModalPopup style.
                    switch (block.popupInfo.transition) {
                        case ZOOM:
                            style = AppResources.Style.ModalPopup_zoom;
                            break;
                        case FLIP:
                            style = AppResources.Style.ModalPopup_flip;
                            break;
                        default:
                            break;
                    }
                }
                popup.setStyle(DialogFragment.STYLE_NO_TITLE, style);
                popup.show(fragmentManager, "modal_popup");
                return;
            }
        } else {
            // The popup view's id is the positive hash of its popup key, the same way video views
            // are found by resource name.
            View popupView = view.findViewById(RenderUtils.positiveHash(block.getPopupKey()));
            if(popupView == null) {
                return;
            }

            if("open".equalsIgnoreCase(action)) {
                if(group != null) {
                    VerticalActionHandler.updatePopupVisibility(view, vertical, group, block.popupInfo.type);
                }
                popupView.setVisibility(View.VISIBLE);
            } else if("close".equalsIgnoreCase(action)) {
                popupView.setVisibility(View.INVISIBLE);
                // Closing pauses every media item of the popup through the shared player.
                for(AbstractBlockItem blockItem : block.items) {
                    if(MediaBlock.class.isInstance(blockItem)) {
                        VerticalActionHandler.handleMediaAction(activity, view, player, (MediaBlock) blockItem,
                                "pause", vertical.id, issueGuid);
                    }
                }
                show = false;
            } else if(popupView.getVisibility() != View.VISIBLE) {
                // Toggle: show the hidden popup
                if(group != null) {
                    VerticalActionHandler.updatePopupVisibility(view, vertical, group, block.popupInfo.type);
                }
                popupView.setVisibility(View.VISIBLE);
                show = true;
            } else {
                // Toggle: hide the shown popup
                popupView.setVisibility(View.INVISIBLE);
                for(AbstractBlockItem blockItem : block.items) {
                    if(MediaBlock.class.isInstance(blockItem)) {
                        VerticalActionHandler.handleMediaAction(activity, view, player, (MediaBlock) blockItem,
                                "pause", vertical.id, issueGuid);
                    }
                }
                show = false;
            }

            if(show) {
                // Start the content of the popup
                for(AbstractBlockItem blockItem : block.items) {
                    if(MediaBlock.class.isInstance(blockItem)) {
                        MediaBlock mediaBlock = (MediaBlock) blockItem;
                        // playCount 0 media does not auto-play when the popup opens. displayMode 4
                        // media takes a fresh player from the provider.
                        if(mediaBlock.playCount != 0) {
                            if(mediaBlock.displayMode == 4) {
                                VerticalActionHandler.handleMediaAction(activity, view, provider.getPlayer(), mediaBlock,
                                        "play", vertical.id, issueGuid);
                            } else {
                                VerticalActionHandler.handleMediaAction(activity, view, player, mediaBlock,
                                        "play", vertical.id, issueGuid);
                            }
                        }
                    } else if(HtmlBlock.class.isInstance(blockItem)) {
                        ((HtmlBlock) blockItem).notifyZone(true);
                    } else if(ClickableAreaBlock.class.isInstance(blockItem)) {
                        ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                        if(clickableAreaBlock.trigger == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                            clickableAreaBlock.openArea(activity);
                        }
                    } else if(ImageSequenceBlock.class.isInstance(blockItem)) {
                        ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) blockItem;
                        EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
                    } else if(SlideShowBlock.class.isInstance(blockItem)) {
                        SlideShowBlock slideShowBlock = (SlideShowBlock) blockItem;
                        if(slideShowBlock.autoPlay) {
                            slideShowBlock.startAutoPlay();
                        }
                    }
                }
                return;
            }

            // Stop the content of the hidden popup
            for(AbstractBlockItem blockItem : block.items) {
                // When the popup is hidden, HTML items leave their zone and autoplaying slideshows
                // stop. Its media was already paused above.
                if(HtmlBlock.class.isInstance(blockItem)) {
                    ((HtmlBlock) blockItem).notifyZone(false);
                    continue;
                }
                if(SlideShowBlock.class.isInstance(blockItem)) {
                    SlideShowBlock slideShowBlock = (SlideShowBlock) blockItem;
                    if(slideShowBlock.autoPlay) {
                        slideShowBlock.stopAutoPlay();
                    }
                }
            }
        }

    }

    /**
     * Searches the deck slides first, then the tower blocks, for the first ClickableAreaBlock
     * whose label equals the tag, and opens it. With no match nothing happens.
     */
    public final void triggerClickableArea(String areaTag) {
        FragmentActivity activity = getActivity();
        ClickableAreaBlock area = null;

        Vertical vertical = this.vertical;

        Deck deck = vertical.getDeck();
        if(deck != null && deck.slides != null) {
            slideloop:
            for (Slide slide : deck.slides) {
                for (Block block : slide.blocks) {
                    for (AbstractBlockItem blockItem : block.items) {
                        if (ClickableAreaBlock.class.isInstance(blockItem)) {
                            ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                            if (areaTag.equals(clickableAreaBlock.label)) {
                                area = clickableAreaBlock;
                                // The labelled break leaves all three loops at the first match.
                                break slideloop;
                            }
                        }
                    }
                }
            }
        }

        if(area == null) {
            Tower tower = vertical.getTower();
            if(tower != null) {
                towerloop:
                for (Block block : tower.blocks) {
                    for (AbstractBlockItem blockItem : block.items) {
                        if (ClickableAreaBlock.class.isInstance(blockItem)) {
                            ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) blockItem;
                            if (areaTag.equals(clickableAreaBlock.label)) {
                                area = clickableAreaBlock;
                                break towerloop;
                            }
                        }
                    }
                }
            }
        }

        if(area != null) {
            area.openArea(activity);
        }
    }

    public final String getVerticalId() {
        return this.vertical.id;
    }

    public final String getVerticalName() {
        return this.verticalName;
    }

    /**
     * Each call makes a new player with DEFAULT_ID and tracks it in mediaPlayers, so onPause and
     * deselection can save or release it.
     */
    public final MediaPlayerController createMediaPlayer() {

        final MediaPlayerController player = new MediaPlayerController(getActivity(), MediaPlayerController.DEFAULT_ID);
        player.completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A player that completes drops out of the list, so it is not saved or released
                // later.
                mediaPlayers.remove(player);
            }
        };

        mediaPlayers.add(player);

        return player;
    }

    /**
     * One playing flag per entry in mediaStates.
     */
    private final class MediaPlaybackState {
        public boolean playing = false;
    }
}
