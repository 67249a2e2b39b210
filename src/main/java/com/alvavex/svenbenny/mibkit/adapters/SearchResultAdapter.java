/*
 * Fills a list with search hits, showing for each one the vertical name, the matched text rendered
 * from HTML, and the page.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.AppResources;
import com.alvavex.svenbenny.mibkit.model.SearchText;

import java.util.ArrayList;

public final class SearchResultAdapter extends ArrayAdapter<SearchText> {

	private Context context;

	/* Suche Ergebnisse Liste */
	private ArrayList<SearchText> items;

	/* Aktueller Einzelsuche Ergebnis */
	private SearchText searchText;

	/* Eine einzigen Suche Ergebnis ListView Element */
	private int layoutResId;

	/* Vertikal Name */
	private TextView titleView;

	/* Gesuchte Text */
	private TextView searchedTextView;

	/* Gesuchte Textseite */
	private TextView pageView;

	/**
	 * textViewResourceId is inflated as the layout of a whole row, not used as a text view id.
	 * objects is kept as the list that getView reads from.
	 */
	public SearchResultAdapter(Context context, int textViewResourceId,
			ArrayList<SearchText> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layoutResId = textViewResourceId;
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row view is inflated on every call and convertView is never reused. The shared
		// view fields and searchText hold values only for the row currently being built.
		View view = LayoutInflater.from(context).inflate(
				layoutResId, null, false);

		titleView = (TextView) view.findViewById(AppResources.Ids.name);
		searchedTextView = (TextView) view
				.findViewById(AppResources.Ids.searched_text);
		pageView = (TextView) view.findViewById(AppResources.Ids.searched_page);

		searchText = items.get(position);
		titleView.setText(searchText.name);
		// The hit text is parsed as HTML, so any markup in it is shown formatted rather than as
		// raw text.
		searchedTextView.setText(Html.fromHtml(searchText.text));
		pageView.setText(searchText.page);

		return view;
	}

}
