/*
 * Builds one banner fragment per page from a list of string maps, for a ViewPager with an icon
 * indicator. The constructor copies the "ban_img", "article_id", "comment_count" and "name" values
 * into four parallel arrays. getItem and getPageTitle read those arrays by position modulo the
 * entry count. setCount can change the reported page count independently of the data.
 */
package com.brivolio.android.blade;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;
import java.util.Map;

class NewsBannerAdapter extends FragmentPagerAdapter implements
        IconPagerAdapter {

    protected String[] BAN_IMG;
    private int mCount = 0;
    private String[] ARTICLE_ID;
    private String[] COMMENT_COUNT;
    private String[] TITLE;

    /**
     * The values are copied once at construction, so later changes to the passed list are not
     * seen. A new adapter is needed for new data.
     */
    public NewsBannerAdapter(FragmentManager fm,
                                List<Map<String, String>> list) {
        super(fm);
        this.mCount = list.size();
        BAN_IMG = new String[list.size()];
        ARTICLE_ID = new String[list.size()];
        COMMENT_COUNT = new String[list.size()];
        TITLE = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            BAN_IMG[i] = list.get(i).get("ban_img");
            ARTICLE_ID[i] = list.get(i).get("article_id");
            COMMENT_COUNT[i] = list.get(i).get("comment_count");
            TITLE[i] = list.get(i).get("name");
        }
    }

    public Fragment getItem(int position) {
        // Returns null when empty. position % BAN_IMG.length wraps, so with 3 entries and a count of
        // 5, position 4 maps to entry 1.
        return mCount == 0 ? null : NewsBannerFragment.newInstance(BAN_IMG[position
                % BAN_IMG.length], ARTICLE_ID[position % BAN_IMG.length],
                COMMENT_COUNT[position % BAN_IMG.length], TITLE[position % BAN_IMG.length]);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Returns the banner image string rather than a title, wrapped the same way getItem wraps
     * positions.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return BAN_IMG[position % BAN_IMG.length];
    }

    /**
     * Counts outside 1..10 are ignored. A count larger than the number of entries repeats entries
     * through the modulo in getItem.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    /**
     * No icons are supplied; 0 is returned for every index.
     */
    public int getIconResId(int index) {
        return 0;
    }
}
