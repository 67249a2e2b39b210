/*
 * Searches an issue's extracted vertical text for a submitted word, lists every hit with
 * highlighted context, and turns a tapped hit into a SearchJumpEvent before closing. newInstance
 * puts the issue path and vertical list into the arguments, and onCreateView reads them back,
 * styles the SearchView and wires three listeners. The close button empties results and query, a
 * submit runs the file scan and fills the list, and a row tap posts the jump. The result list is
 * saved under "searched_list" and rebuilt into an adapter when the view is recreated.
 */
package com.alvavex.svenbenny.mibkit.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.adapters.SearchResultAdapter;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.SearchText;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import org.apache.commons.io.FilenameUtils;

public class SearchDialog extends DialogFragment {
    private static final String TAG = SearchDialog.class.getSimpleName();
    private SearchView searchView;
    private ListView resultList;
    /**
     * Hits of the latest search: null until the first submit, replaced on each submit of three or
     * more characters, emptied by the close button or a shorter query, and kept across recreation
     * through the saved state.
     */
    private ArrayList<SearchText> searchResults;
    private SearchResultAdapter resultAdapter;
    private String mibPath;
    private ArrayList<VerticalListElement> verticalList;

    /**
     * This method supplies the "mib_path" and "vertical_list" arguments that onCreateView reads
     * without a fallback.
     */
    public static SearchDialog newInstance(final MIBIssue issue) {

        SearchDialog dialog = new SearchDialog();
        Bundle bundle = new Bundle();
        bundle.putString("mib_path", issue.issueUrl);
        bundle.putParcelableArrayList("vertical_list", issue.verticals);

        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault);
    }

    /**
     * Hides the title from the Dialog window.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature only works before the window's content is set, so the title is dropped
        // here, before onCreateView's view is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mibPath = args.getString("mib_path");
        verticalList = args.getParcelableArrayList("vertical_list");
        View view = inflater.inflate(AppResources.Layouts.search_text_dialog, container);

        resultList = (ListView) view.findViewById(AppResources.Ids.searched_list);

        searchView = (SearchView) view.findViewById(AppResources.Ids.search_text);

        searchView.setQueryHint(getResources().getString(AppResources.Strings.mib_search_placeholder));
        searchView.setActivated(true);
        // Opens the field expanded instead of as an icon; clearFocus then takes away the focus the
        // expansion gives it.
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        searchView.clearFocus();

        // The platform's inner search plate and text field are found by resource name; if a name
        // does not resolve, no view is found and the null checks leave the default colors in
        // place.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = (View) searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.WHITE);
            }
        }

        int searchCloseButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) searchView.findViewById(searchCloseButtonId);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Clears the list and the query; passing false to setQuery keeps the empty query
                // from being submitted.
                if (searchResults != null && searchResults.size() > 0)
                    searchResults.clear();
                resultList.setAdapter(null);
                searchView.setQuery("", false);

            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(String text) {
                // Typing alone does nothing; the scan runs only on submit.
                return false;
            }

            @Override
            public final boolean onQueryTextSubmit(String searchWord) {

                // Queries shorter than three characters skip the scan and take the else branch,
                // which clears old hits and shows the no-data toast: "ab" ends there, "abc" is
                // scanned.
                if (searchWord.length() >= 3) {
                    searchResults = new ArrayList<>();
                    // The verticalsText folder is the same for every vertical, so it is listed
                    // once per vertical, and each pass keeps only files whose first name part
                    // equals that vertical's link.
                    for (VerticalListElement verticalListElement : verticalList) {
                        File searchText_folder_data = new File(mibPath + File.separator + "verticalsText");
                        if (searchText_folder_data.exists()) {
                            File[] listFiles = searchText_folder_data.listFiles();
                            for (int k = 0; k < listFiles.length; k++) {
                                File file = listFiles[k];
                                if (file.isFile() && file.getName().endsWith(".txt")) {
                                    // Takes the name after the last "/" without its extension:
                                    // "v1m@g+3m@g+slide-2.txt" becomes "v1m@g+3m@g+slide-2", which
                                    // splits into "v1", "3" and "slide-2". A file that matches a
                                    // vertical needs at least three parts, since parts 1 and 2 are
                                    // read below.
                                    String fileName = FilenameUtils.removeExtension(file.toString().substring(file.toString().lastIndexOf("/") + 1));
                                    // The name is split on the separator "m@g+". Part 1 and part 2
                                    // build the jump path as "<vertical path>/<part 2>/<part 1>".
                                    String[] split_names = fileName.split("m@g\\+");

                                    if (verticalListElement.link.equals(split_names[0])) {

                                        StringBuilder stringBuilder = new StringBuilder();
                                        try {
                                            // readLine drops line breaks, so lines are joined with
                                            // no separator, and a word split across lines such as
                                            // "sea" and "rch" is found as "search". On an
                                            // IOException the text read so far is still searched.
                                            BufferedReader br = new BufferedReader(new FileReader(file));
                                            String line = null;

                                            while ((line = br.readLine()) != null) {
                                                stringBuilder.append(line);
                                            }
                                            br.close();
                                        } catch (IOException e) {
                                        }
                                        int index = 0;
                                        // Matching is case-insensitive because both sides are
                                        // lowercased. The start index moves on by one after each
                                        // hit, so overlapping hits all count: "aa" in "aaaa" is
                                        // found at 0, 1 and 2.
                                        while ((index = stringBuilder.toString().toLowerCase().indexOf(searchWord.toLowerCase(), index)) != -1) {
                                            // The hit is cut from the original text, so the list
                                            // shows its real case.
                                            String zSearchedItem = stringBuilder.toString().substring(index, (searchWord.length() + index));
                                            String zSearchedPatternAt = "<font color='#FFFF00'><b>" + zSearchedItem + "</b></font>";
                                            String zSearchIndexPrev = stringBuilder.toString().substring(0, index);
                                            String zSearchIndexBefore = "";


                                            // Leading context is the last 20 characters before the
                                            // hit, prefixed with "...", and only when at least 20
                                            // precede it: a hit at index 10 gets none, while a hit
                                            // at index 25 gets characters 5 to 24.
                                            if (zSearchIndexPrev.length() >= 20) {
                                                zSearchIndexBefore = "..." + zSearchIndexPrev.substring(zSearchIndexPrev.length() - 20);

                                            }
                                            String finalZSearchIndex = "";

                                            // Trailing context is the next 20 characters when they
                                            // fit; otherwise the else branch takes an empty
                                            // substring and only "..." follows. With text of
                                            // length 30 and a 5-character word at index 10, 10 + 5
                                            // + 20 = 35 exceeds 30, so just "..." is added.
                                            if ((index + searchWord.length() + 20) <= stringBuilder.toString().length()) {
                                                finalZSearchIndex = stringBuilder.toString().substring(searchWord.length() + index, searchWord.length() + index + 20) + "...";

                                            } else {
                                                finalZSearchIndex = stringBuilder.toString().substring(searchWord.length() + index, searchWord.length() + index) + "...";

                                            }


                                            String zReplaceBefore = zSearchIndexBefore + zSearchedPatternAt + finalZSearchIndex;
                                            index += 1;
                                            // With a single vertical the position label counts
                                            // against the number of files in the folder; with
                                            // several, it is part 2 over the number of verticals.
                                            // For "slide-2" and 12 files the label is "2/12". A
                                            // part holding "slide" is split on "-" before the
                                            // colon test, a part with ":" gives its second
                                            // colon-separated piece, and any other part is used
                                            // whole.
                                            if (verticalList.size() == 1) {
                                                if (split_names[2].contains("slide")) {
                                                    String slides[] = split_names[2].split("-");
                                                    SearchText searchText = new SearchText(verticalListElement.name + "/" + split_names[2] + "/" + split_names[1], verticalListElement.name, zReplaceBefore,
                                                            slides[1] + "/" + listFiles.length);
                                                    searchResults.add(searchText);
                                                } else if (split_names[2].contains(":")) {
                                                    String slides[] = split_names[2].split(":");
                                                    SearchText searchText = new SearchText(verticalListElement.name + "/" + split_names[2] + "/" + split_names[1], verticalListElement.name, zReplaceBefore,
                                                            slides[1] + "/" + listFiles.length);
                                                    searchResults.add(searchText);
                                                } else {
                                                    SearchText searchText = new SearchText(verticalListElement.name + "/" + split_names[2] + "/" + split_names[1], verticalListElement.name, zReplaceBefore,
                                                            split_names[2] + "/" + listFiles.length);
                                                    searchResults.add(searchText);
                                                }
                                            } else {
                                                SearchText searchText = new SearchText(verticalListElement.name + "/" + split_names[2] + "/" + split_names[1], verticalListElement.name, zReplaceBefore,
                                                        split_names[2] + "/" + verticalList.size());
                                                searchResults.add(searchText);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // searchResults is always a fresh list here, so this reports a search that
                    // found nothing, and takes the last search's hits off the list.
                    if (searchResults != null && searchResults.size() == 0) {
                        resultList.setAdapter(null);
                        Toast.makeText(getActivity(), getResources().getString(AppResources.Strings.mib_search_message_no_data), Toast.LENGTH_SHORT).show();
                    }

                    // A new adapter is built over the fresh list, replacing the previous one.
                    if (searchResults != null && searchResults.size() > 0) {
                        resultAdapter = new SearchResultAdapter(getActivity(), AppResources.Layouts.searched_list_results, searchResults);
                        resultList.setAdapter(resultAdapter);
                    }
                } else {
                    if (searchResults != null && searchResults.size() > 0)
                        searchResults.clear();

                    resultList.setAdapter(null);
                    Toast.makeText(getActivity(), getResources().getString(AppResources.Strings.mib_search_message_no_data), Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the SearchView's own submit handling in place as well.
                return false;
            }
        });

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // Only a showing dialog reacts: the tapped hit's path is posted on the default
                // EventBus as a SearchJumpEvent, and the dialog then dismisses.
                if (getDialog() != null && getDialog().isShowing()) {

                    SearchText searchText = (SearchText) (parent.getItemAtPosition(position));

                    String path = searchText.path;

                    SearchJumpEvent jumpEvent = new SearchJumpEvent();

                    jumpEvent.mPath = path;
                    EventBus.getDefault().post(jumpEvent);
                    getDialog().dismiss();
                }
            }

        });

        // After recreation the list saved by onSaveInstanceState is shown again; a null or empty
        // saved list leaves the list view without an adapter.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("searched_list")) {

                searchResults = savedInstanceState.getParcelableArrayList("searched_list");
                if (searchResults != null && searchResults.size() > 0) {
                    resultAdapter = new SearchResultAdapter(getActivity(), AppResources.Layouts.searched_list_results, searchResults);
                    resultList.setAdapter(resultAdapter);

                }
            }

        }
        return view;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before any search this stores null under the key, which the restore path above checks
        // for.
        outState.putParcelableArrayList("searched_list", searchResults);
    }
}
