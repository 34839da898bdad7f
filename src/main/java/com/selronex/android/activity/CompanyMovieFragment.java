/*
 * Shows one movie card: the poster, the movie name and an optional IMDb rating, all read from the
 * fragment arguments. Tapping the poster opens SimpleWebviewCinemaActivity with the movie URL, the
 * action "webview" and the movie name as page title.
 */
package com.selronex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selronex.android.R;
import com.selronex.android.SimpleWebviewCinemaActivity;
import com.bumptech.glide.Glide;

public class CompanyMovieFragment extends Fragment {

    private Activity act;
    private String movie_name = "";
    private String poster = "";
    private String categories = "";
    private String movie_url = "";
    private String imdb_rate = "";
    private ImageView movie_poster;
    private TextView movie_name_tv,movie_rating_tv;

    /**
     * The framework recreates fragments through a public no-argument constructor, so all data
     * comes from the arguments bundle.
     */
    public CompanyMovieFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_company_profile_movie_item, null);
        act = getActivity();
        // The arguments must include imdb_rate, because getString returns null for a missing key
        // and the equals check below would then throw.
        movie_name = getArguments().getString("movie_name");
        poster = getArguments().getString("poster");
        categories = getArguments().getString("categories");
        movie_url = getArguments().getString("movie_url");
        imdb_rate = getArguments().getString("imdb_rate");

        movie_poster = view.findViewById(R.id.movie_poster);
        movie_name_tv = view.findViewById(R.id.movie_name_tv);
        movie_rating_tv = view.findViewById(R.id.movie_rating_tv);

        Glide.with(this).load(poster).into(movie_poster);
        movie_name_tv.setText(movie_name);
        // An empty rating uses INVISIBLE rather than GONE, so the text view keeps its space and
        // the card layout does not shift.
        if (!imdb_rate.equals("")) {
            movie_rating_tv.setVisibility(View.VISIBLE);
            movie_rating_tv.setText(imdb_rate);
        } else {
            movie_rating_tv.setVisibility(View.INVISIBLE);
        }

        movie_poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act, SimpleWebviewCinemaActivity.class);
                intent.putExtra("url", movie_url);
                intent.putExtra("action", "webview");
                intent.putExtra("page_title", movie_name);
                startActivity(intent);
            }
        });

        return view;
    }
}
