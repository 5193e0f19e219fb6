/*
 * Searches tracks on the server by the text typed into a search box, filling the list of the base
 * remote-list fragment. The base asks this class for the URL, the HTTP method and a JSON body,
 * which carries the query and paging values. Pressing the keyboard's search key runs
 * performSearch, which clears the old results, captures the text and asks the base to refresh. The
 * soft keyboard is forced open when the views are set up and hidden again on pause or when a
 * search starts.
 */
package com.gartadex.app.djmix.vip.fragments.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.vip.R;
import com.gartadex.app.djmix.vip.adapters.SearchResultAdapter;
import com.gartadex.app.djmix.vip.fragments.RemoteTrackListFragment;
import com.gartadex.app.djmix.vip.utils.WebServiceUrls;
import com.google.gson.JsonObject;

public class SearchFragment extends RemoteTrackListFragment {
    private EditText searchEditText;
    private ImageView clearButton;

    /**
     * Set only in performSearch, so later pages reuse the text captured at the last search even if
     * the box was edited since.
     */
    private String query;

    /**
     * Created in onCreate rather than with the view, so it already exists when onCreateView
     * attaches it.
     */
    private SearchResultAdapter adapter;

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);

        searchEditText = (EditText) view.findViewById(R.id.edtSearch);
        clearButton = (ImageView) view.findViewById(R.id.imgSearchRemoveText);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a query; returning false for other actions leaves
                // them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the box only; the shown results and the stored query remain.
                searchEditText.setText("");
            }
        });

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open so typing can start at once; onPause hides it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    protected boolean isRefreshable() {
        // Returns false, so no refresh happens without a typed query.
        return false;
    }

    @Override
    protected String getRequestUrl() {
        return WebServiceUrls.getSearchTrackUrl(getActivity());
    }

    @Override
    protected String getHttpMethod() {
        return "POST";
    }

    @Override
    protected String getRequestParams() {
        JsonObject params = new JsonObject();
        params.addProperty("limit", pageSize);
        params.addProperty("skip", offset);
        // limit and skip come from the base's pageSize and offset, so each page request sends the
        // same query with a different skip.
        params.addProperty("query", query);

        return params.toString();
    }

    public void performSearch() {
        //Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        //Clear tracks
        tracks.clear();
        // Notifying now empties the list on screen even when the new query is empty and no request
        // follows.
        adapter.notifyDataSetChanged();

        query = searchEditText.getText().toString();
        // An empty box leaves the list cleared and sends nothing.
        if (!TextUtils.isEmpty(query)) {
            //Begin load
            refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SearchResultAdapter(tracks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        //Hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needed because setupViews forced the keyboard open and it would otherwise stay up after
        // leaving the screen.
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the base's own view setup, so this class's listeners and keyboard handling
        // are set up once the base views exist.
        setupViews(view);

        //Hide error layout
        getView().findViewById(R.id.layoutError).setVisibility(View.GONE);

    }
}
