/*
 * Shows a paged news list for one category id, with a banner ViewPager in the list header. getData
 * runs an HTTP GET on a new thread; the success callback parses the JSON, posts the news rows to
 * the UI thread, and sends the handler a message: 1 with banner entries, 2 with none, 3 when the
 * server reports no more items, 4 on any failure. The footer view is both the "loading" indicator
 * and a flag: onScroll adds it and clears loadfinish before fetching the next page, and the
 * handler removes it when the page ends. Becoming visible loads page 1; becoming hidden clears the
 * data and cancels requests.
 */
package com.brivolio.android.blade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.image.SmartImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内容的单位碎片
 * 非单例
 */
public final class NewsListFragment extends ListFragment {
    /**
     * Bundle key under which cid survives recreation.
     */
    private static final String KEY_CONTENT = "TestFragment:Content";
    /**
     * Row adapter over news, created in onCreate and reattached in each onActivityCreated.
     */
    MyAdapter adapter;
    /**
     * Inflated once in onCreate with no parent and reused by every list this fragment builds;
     * onDestroyView frees them.
     */
    private View header, footer;
    /**
     * page starts at 1. pageSize is used by the paging math in onScroll and asked of the server as
     * num, so the two stay equal.
     */
    private int page = 1, pageSize = 10;
    /**
     * False while a page request is outstanding, which stops onScroll from issuing a second one;
     * set back to true by the handler or when the footer is gone.
     */
    private boolean loadfinish = true;
    /**
     * Set by message 3 and cleared by the next successful page; while true, onScroll requests no
     * more pages.
     */
    private boolean isOver = false;
    /**
     * Rows shown by MyAdapter. Changed only on the UI thread, through handler.post or
     * setUserVisibleHint.
     */
    private List<Map<String, String>> news = new ArrayList<Map<String, String>>();
    /**
     * Banner entries. Replaced as a whole in message 1 before a new NewsBannerAdapter copies them.
     */
    private List<Map<String, String>> imgs = new ArrayList<Map<String, String>>();
    ViewPager mPager;
    NewsBannerAdapter imgAdapter;
    View progress;
    /**
     * Summary length before "..." is appended; 0 shows the whole summary. Chosen from the screen
     * width in onCreate.
     */
    int wordsLength = 23;
    ListView list;
    /**
     * One client for all requests of this fragment, so cancelRequests with the activity context
     * can stop them together.
     */
    AsyncHttpClient client = new AsyncHttpClient();

    /**
     * cid is appended to the list URL. Without this factory, cid stays "1046".
     */
    public static NewsListFragment newInstance(String cid) {
        NewsListFragment fragment = new NewsListFragment();
        fragment.cid = cid;
        return fragment;
    }

    private String cid = "1046";


    //UI线程的句柄，子线程通过它发消息更新界面
    Handler handler = new Handler() {
        // msg.what codes: 1 = page done with banner list in msg.obj, 2 = page done without
        // banners, 3 = no more items, 4 = network or parse failure.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The news rows were queued with handler.post before this message was sent to the
                // same looper, so they are already added when this runs.
                case 1:
                    adapter.notifyDataSetChanged();
                    imgs.clear();
                    imgs.addAll((List<Map<String, String>>) msg.obj);
                    // A new adapter is built because NewsBannerAdapter copies imgs when it is
                    // constructed and never sees later changes.
                    imgAdapter = new NewsBannerAdapter(getChildFragmentManager(), imgs);
                    mPager.setAdapter(imgAdapter);
                    if (mPager.getAdapter() != null) {
                        imgAdapter.notifyDataSetChanged();
                    }
                    if (progress != null && list != null) {
                        progress.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                    }
                    loadfinish = true;
                    // Removing the footer ends the loading state; onScrollStateChanged will then
                    // also see no footer.
                    if (list.getFooterViewsCount() != 0) {
                        list.removeFooterView(footer);
                    }
                    break;
                case 2:
                    if (progress != null && list != null) {
                        progress.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                    }
                    loadfinish = true;
                    if (list.getFooterViewsCount() != 0) {
                        list.removeFooterView(footer);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                // Shows the end-of-list text in the footer. If the footer is attached, a thread
                // waits 2000 ms and then sends message 2, which removes it, so the text stays
                // visible for about two seconds.
                case 3:
                    if (progress != null && list != null) {
                        progress.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                    }
                    TextView tip = (TextView) footer.findViewById(R.id.footer_textView1);
                    tip.setText("没有了");
                    if (list.getFooterViewsCount() != 0) {
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler.sendEmptyMessage(2);
                            }
                        }).start();

                    }

                    loadfinish = true;
                    // Blocks further paging until a later successful response sets isOver back to
                    // false.
                    isOver = true;
                    adapter.notifyDataSetChanged();
                    break;

                // loadfinish is not set here; it becomes true once the footer is gone and the list
                // scroll state changes.
                case 4:
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    Toast.makeText(getActivity(), "网络连接失败", Toast.LENGTH_SHORT).show();
                    // The footer goes; the user's next scroll lets paging try again.
                    if (list != null && list.getFooterViewsCount() != 0) {
                        list.removeFooterView(footer);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the adapters and inflates the header and footer before any view exists, so they
     * outlive view recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MyAdapter();
        imgAdapter = new NewsBannerAdapter(getChildFragmentManager(), imgs);
        // A saved cid overrides the one given to newInstance.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            cid = savedInstanceState.getString(KEY_CONTENT);
        }
        header = LayoutInflater.from(getActivity()).inflate(R.layout.simple_circles, null);
        footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer, null);
        mPager = (ViewPager) header.findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(0);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 540 px wide screen falls in 481..639 and gets 28 characters; 480 px or less
        // gets 21; 640 px or more gets the full text.
        if (dm.widthPixels >= 640) {
            wordsLength = 0;
        } else if (dm.widthPixels > 480) {
            wordsLength = 28;
        } else {
            wordsLength = 21;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        list = getListView();

        // The header and indicator are set up only when the list has no adapter yet, since header
        // views must be added before setListAdapter on older ListView versions.
        if (getListView().getAdapter() == null) {
            getListView().addHeaderView(header);
            mPager.setAdapter(imgAdapter);
            CirclePageIndicator mIndicator = (CirclePageIndicator) header.findViewById(R.id.indicator);
            // 这是ViewPagerIndicator中使用 page与ViewPagerIndicator关联
            mIndicator.setViewPager(mPager);
        }
        // Adding the footer before setListAdapter and removing it right after makes the list wrap
        // the adapter for footer support, so addFooterView works later while paging.
        list.addFooterView(footer);
        footer.setClickable(false);
        setListAdapter(adapter);
        list.removeFooterView(footer);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            /**
             * 滚动状态改变时的回调方法 当屏幕处于触摸滚动状态时 会调用此方法 ListView处于惯性运动时 会调用此方法
             */
            public void onScrollStateChanged(final AbsListView view,
                                             final int scrollState) {
                // Without the footer no page is loading, so a failed page may be asked again.
                if (list.getFooterViewsCount() == 0) {
                    loadfinish = true;
                }
            }

            /**
             * 当滚动时
             */
            public void onScroll(final AbsListView view,
                                 final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {

                // Fires only when the last row, counting the header, is visible.
                int lastItemId = list.getLastVisiblePosition();
                if ((lastItemId + 1) == totalItemCount) {
                    // 开始数据加载
                    int currentPage = (totalItemCount - 1) % pageSize;
                    if (currentPage == 0) {
                        currentPage = (totalItemCount - 1) / pageSize;
                    } else {
                        currentPage = (totalItemCount - 1) / pageSize + 1;
                    }


                    System.out.println("当前页为：" + currentPage);
                    page = currentPage + 1;
                    // With no news rows, totalItemCount is 1 and page works out to 1, so page > 1
                    // leaves the first page to setUserVisibleHint.
                    if (totalItemCount > 0) {
                        if (page > 1 && loadfinish && !isOver) {
                            // The footer marks the request as in flight until the handler removes
                            // it.
                            list.addFooterView(footer);
                            footer.setClickable(false);
                            loadfinish = false;
                            getData(page);
                        }
                    }

                }
            }
        });


    }

    /**
     * Opens the detail screen with the row's id parsed to int, its title and its comment count.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // List positions are shifted by one for the header. A click on the header (position 0) or
        // on the footer (position - 1 == news.size()) is skipped.
        if (position > 0 && position - 1 < news.size()) {
            Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
            intent.putExtra("fromwhere", "资讯");
            // Integer.parseInt throws NumberFormatException if the stored id is not a decimal
            // integer.
            intent.putExtra("id", Integer.parseInt(news.get(position - 1).get("id")));
            intent.putExtra("title", news.get(position - 1).get("title"));
            intent.putExtra("comment_count", news.get(position - 1).get("comment_count"));
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // progress is the loading overlay that getData shows only for page 1.
        View v = inflater.inflate(R.layout.child_content, container, false);
        progress = v.findViewById(R.id.load_tip_layout);
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible fetches the first page again. Becoming hidden clears both lists and
        // cancels this fragment's requests, pending or in flight, so paging may start again.
        if (isVisibleToUser) {
            getData(1);
        } else {
            imgs.clear();
            news.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loadfinish = true;
            client.cancelRequests(getActivity(), true);//取消所有请求
        }
    }

    /**
     * Only page 1 hides the list and shows the overlay; later pages show only the footer. With no
     * network (checkNetworkInfo returns 0), message 4 is sent at once.
     */
    private void getData(final int page) {
        if (progress != null && list != null && page < 2) {
            progress.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
        if (UtilTools.checkNetworkInfo(getActivity()) != 0) {
            new Thread(new Runnable() {
                public void run() {//在子线程发起请求
                    // URL is the resolved news_list_url followed by cid, "&page=" and "&num="
                    // pageSize. For example, page 2 ends in "&page=2&num=10".
                    client.get(getActivity(), UtilTools.getRealAddr(getActivity().getString(R.string.news_list_url), getActivity()) + cid + "&page=" + page + "&num=" + pageSize, new AsyncHttpResponseHandler() {
                        public void onSuccess(String response) {
                            try {
                                JSONObject jobj = new JSONObject(response);
                                String code = jobj.getString("error_code");
                                // error_code "200" is treated as "no more items" and sends message
                                // 3; any other code reads "result" and "recomm".
                                if (code.equals("200")) {
                                    handler.sendEmptyMessage(3);
                                } else {
                                    isOver = false;
                                    JSONArray jarray = jobj.getJSONArray("result");
                                    final List<Map<String, String>> newsTemp = new ArrayList<Map<String, String>>();
                                    for (int i = 0; i < jarray.length(); i++) {
                                        JSONObject obj = jarray.getJSONObject(i);
                                        Map<String, String> m = new HashMap<String, String>();
                                        m.put("id", obj.getString("id"));
                                        m.put("title", obj.getString("title"));
                                        m.put("comment_count", obj.getString("comment_count"));
                                        m.put("source", obj.getString("source"));
                                        m.put("icon", obj.getString("icon"));
                                        m.put("short", obj.getString("short"));
                                        newsTemp.add(m);

                                    }
                                    // If any item lacks a field, the exception skips addAll, so
                                    // news gets either the whole page or nothing. The list and its
                                    // adapter change together on the UI thread.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            news.addAll(newsTemp);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                    // "recomm" is read after the news rows are posted, so if it is
                                    // missing the rows are still added and message 4 follows.
                                    JSONArray imgArray = jobj.getJSONArray("recomm");
                                    if (imgArray.length() > 0) {
                                        List<Map<String, String>> imgsTemp = new ArrayList<Map<String, String>>();
                                        for (int i = 0; i < imgArray.length(); i++) {
                                            JSONObject obj = imgArray.getJSONObject(i);
                                            Map<String, String> m = new HashMap<String, String>();
                                            m.put("article_id", obj.getString("article_id"));
                                            m.put("comment_count",
                                                    obj.getString("comment_count"));
                                            m.put("ban_img", new String(obj
                                                    .getString("ban_img").getBytes("utf-8")));
                                            m.put("name", obj.getString("name"));
                                            imgsTemp.add(m);
                                        }
                                        // The banner list travels in msg.obj to case 1, which
                                        // copies it into imgs.
                                        handler.obtainMessage(1, imgsTemp).sendToTarget();
                                    } else {
                                        // With an empty "recomm", the banner keeps its previous
                                        // entries.
                                        handler.sendEmptyMessage(2);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(4);
                            }
                        }

                        public void onFailure(Throwable error, String content) {
                            handler.sendEmptyMessage(4);
                        }
                    });
                }
            }).start();
        } else {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * cid is stored under KEY_CONTENT so onCreate can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, cid);
    }

    @Override
    public void onDestroyView() {
        // The adapters and the header outlive the view. Detaching them while ListFragment still holds
        // the old list frees the header and footer for the next view's list.
        setListAdapter(null);
        mPager.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Rows come straight from news; getItem and getItemId return the position itself.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return news.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder tag when given, otherwise inflates a row and
         * caches its views.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.list_item, null);
                holder.title = (TextView) convertView
                        .findViewById(R.id.list_item_title);
                holder.content = (TextView) convertView
                        .findViewById(R.id.list_item_content);
                holder.pingcount = (TextView) convertView
                        .findViewById(R.id.list_item_pinglunshu);
                holder.img = (SmartImageView) convertView
                        .findViewById(R.id.list_item_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // position is already offset past the header by ListView's wrapper, so it indexes news
            // directly.
            Map<String, String> map = news.get(position);

            holder.title.setText(map.get("title"));
            String temp = map.get("short");
            System.out.println(temp.length() + "----------=");
            // Example: wordsLength 21 and a 30-character summary shows the first 21 characters
            // followed by "...". A summary of 21 characters or fewer is shown unchanged.
            if (wordsLength == 0) {
                holder.content.setText(temp);
            } else {
                holder.content.setText(temp.length() > wordsLength ? temp.substring(0, wordsLength).concat("...") : temp);
            }
            System.out.println(wordsLength + "-------");
            holder.pingcount.setText(map.get("comment_count") + "评");
            holder.img.setImageUrl(map.get("icon"));
            return convertView;
        }
    }

    /**
     * Holds a row's four child views so getView avoids repeated findViewById calls.
     */
    class ViewHolder {
        private TextView title;
        private TextView content;
        private TextView pingcount;
        private SmartImageView img;
    }
}
