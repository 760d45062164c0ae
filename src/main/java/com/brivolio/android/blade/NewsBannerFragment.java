/*
 * Shows one banner image, and a tap on it opens NewsDetailActivity for that banner's article.
 * newInstance sets the image URL, article id, comment count and title on a new fragment.
 * onSaveInstanceState writes those four fields into the Bundle, and onCreate reads them back, so
 * they survive recreation. onCreateView inflates the layout and keeps the image view in img.
 * onActivityCreated, which runs after it, loads the decoded URL into img and attaches the click
 * handler.
 */
package com.brivolio.android.blade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.image.SmartImageView;

import java.net.URLDecoder;

public final class NewsBannerFragment extends Fragment {
    /**
     * Bundle key for imgUrl. The other three fields are saved under their own names.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    /**
     * These defaults apply only when the fragment is created without newInstance.
     */
    private String imgUrl = "207", article_id = "a", comment_count = "count";
    private String title;
    SmartImageView img;

    /**
     * The values go straight into fields, not into fragment arguments, so after recreation they
     * come only from the state saved in onSaveInstanceState.
     */
    public static NewsBannerFragment newInstance(String url, String id,
                                            String commentCount, String title) {
        NewsBannerFragment fragment = new NewsBannerFragment();
        fragment.imgUrl = url;
        fragment.article_id = id;
        fragment.comment_count = commentCount;
        fragment.title = title;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_CONTENT)) {
            // The entry's fields are restored with imgUrl, so a recreated page opens its article.
            imgUrl = savedInstanceState.getString(KEY_CONTENT);
            article_id = savedInstanceState.getString("article_id");
            comment_count = savedInstanceState.getString("comment_count");
            title = savedInstanceState.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        View v = inflater.inflate(R.layout.child_image, container, false);
        // img is kept for onActivityCreated, which sets its URL and click listener.
        img = (SmartImageView) v
                .findViewById(R.id.child_tab_img);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The URL is kept encoded and decoded just before loading. The single-argument decode uses
        // the platform default charset.
        img.setImageUrl(URLDecoder.decode(imgUrl));
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                // article_id must parse as an int. Otherwise the click throws
                // NumberFormatException.
                intent.putExtra("id", Integer.parseInt(article_id));
                intent.putExtra("comment_count", comment_count);
                intent.putExtra("title", title);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads, or a recreated fragment falls back to the
        // defaults.
        outState.putString(KEY_CONTENT, imgUrl);
        outState.putString("article_id", article_id);
        outState.putString("comment_count", comment_count);
        outState.putString("title", title);
    }
}
