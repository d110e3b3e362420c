/*
 * Lists server openings page by page and marks each one as opened, opening today, opening
 * tomorrow, or later. Every page carries the server's current time, kept in serverTime and used as
 * "now" when rows are bound, so rows are compared against server time, not the device clock. Pages
 * are requested with the list length as offset and appended; load-more and resetPageCount both go
 * through loadServers. compareDays and isSameDay turn two millisecond times into calendar days in
 * the default time zone.
 */
package com.galtavex.sdk.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.data.OpenServer;
import com.galtavex.sdk.data.OpenServerPage;
import com.galtavex.sdk.net.ListCallback;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.widget.loadmore.KwLoadMoreListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OpenServerFragment extends BaseFragment{

    List<OpenServer> servers = new ArrayList<>();
    private KwLoadMoreListView listView;
    private BaseAdapter adapter;

    /**
     * Server's current time in milliseconds from the latest page; it is null until the first page
     * arrives, and getView reads it for every row.
     */
    Long serverTime;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(getContext(), "kw_fragment_open_server");
    }

    @Override
    protected void onViewCreated(View view) {
        listView = findViewByName(view, "listView");
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return servers.size();
            }

            @Override
            public Object getItem(int position) {
                return servers.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                OpenServer server = servers.get(position);
                // A fresh row is inflated without a parent on every call.
                View convertView = LayoutInflater.from(getContext()).inflate(ResourceUtils.getLayoutId(getContext(), "kw_item_open_server"), null);
                TextView name = convertView.findViewById(ResourceUtils.getViewId(getContext(), "name"));
                name.setText(server.getName());
                TextView tvDay = convertView.findViewById(ResourceUtils.getViewId(getContext(), "day"));
                TextView tvDate = convertView.findViewById(ResourceUtils.getViewId(getContext(), "date"));
                TextView tvTime = convertView.findViewById(ResourceUtils.getViewId(getContext(), "time"));
                View tvFlag = convertView.findViewById(ResourceUtils.getViewId(getContext(), "flag"));

                Long time = server.getOpenTime();
                // Negative when the opening time is already past server time; zero or positive
                // means not yet opened.
                long diff = time - serverTime;
                // Text colour for upcoming rows; past rows switch to the other colour below, and
                // name, date and time all share it.
                int color = 0xFF39B939;
                if (diff < 0) {
                    color = 0xFF666666;
                    // Past rows show the kw_ic_sdk_kaifu_yikaifu badge instead of a day label.
                    tvFlag.setBackgroundDrawable(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_kaifu_yikaifu"));
                    tvFlag.setVisibility(View.VISIBLE);
                    tvDay.setVisibility(View.GONE);
                }else {
                    // Upcoming rows on the server's current day or the next day get a today or
                    // tomorrow label; later days get the kw_ic_sdk_kaifu_weikaifu badge.
                    if (compareDays(serverTime, time) == 0) {
                        tvDay.setText(ResourceUtils.getString(getContext(), "kw_today"));
                        tvDay.setVisibility(View.VISIBLE);
                        tvFlag.setVisibility(View.GONE);
                    }else if (compareDays(serverTime, time) == 1){
                        tvDay.setText(ResourceUtils.getString(getContext(), "kw_tomorrow"));
                        tvDay.setVisibility(View.VISIBLE);
                        tvFlag.setVisibility(View.GONE);
                    }else {
                        tvFlag.setVisibility(View.VISIBLE);
                        tvFlag.setBackgroundDrawable(ResourceUtils.getDrawable(getContext(), "kw_ic_sdk_kaifu_weikaifu"));
                        tvDay.setVisibility(View.GONE);
                    }
                }
                tvDate.setTextColor(color);
                tvTime.setTextColor(color);
                name.setTextColor(color);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                // Calendar months start at 0, hence the +1: an opening on 5 March at 09:07 shows
                // "03-05" and "09:07".
                tvDate.setText(String.format("%02d-%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
                tvTime.setText(String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

                // Backgrounds alternate: even positions get the tinted colour, odd ones white.
                int background = position % 2 == 0 ? 0xFFF6F6F6 : Color.WHITE;
                convertView.setBackgroundColor(background);

                return convertView;
            }
        };
        listView.setLoadMoreListener(new KwLoadMoreListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadServers();
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean shouldShowEmptyOnLoaded() {
        return false;
    }

    @Override
    public int getContentLayoutId() {
        // Returns a view id looked up by name, not a layout id.
        return ResourceUtils.getViewId(getContext(), "statusContainerView");
    }

    @Override
    public void resetPageCount() {
        super.resetPageCount();
        // Reloads from the first page; the list starts no load of its own meanwhile.
        servers.clear();
        adapter.notifyDataSetChanged();
        listView.setIsLoading(true);
        loadServers();
    }

    final void loadServers() {
        // The offset is the number of servers already loaded.
        api().getOpenServerList(servers.size()).enqueue(getClass().getName(), new ListCallback(listView) {
            @Override
            protected void onSuccess(Object data) {
                OpenServerPage serverPage = (OpenServerPage) data;
                // serverTime is replaced by each page, so on their next bind all rows, including
                // earlier ones, are compared against the latest server time.
                serverTime = serverPage.getServerTime();
                servers.addAll(serverPage.getServers());

                // The empty view appears only when no server has been loaded at all.
                if (servers.size() == 0) {
                    showEmpty();
                } else {
                    showContent();
                }
                if (serverPage.getServers().size() != 0) {
                    adapter.notifyDataSetChanged();
                }
                // Passes true when this page held no servers.
                listView.finishLoading(serverPage.getServers().size() == 0);
            }
        });
    }


    /**
     * Compares year, month and day of month of two calendars in their time zone; the time of day
     * is ignored.
     */
    private static boolean isSameDay(Calendar c1, Calendar c2){
        int year1 = c1.get(Calendar.YEAR);
        int year2 = c2.get(Calendar.YEAR);
        int month1 = c1.get(Calendar.MONTH);
        int month2 = c2.get(Calendar.MONTH);
        int day1 = c1.get(Calendar.DAY_OF_MONTH);
        int day2 = c2.get(Calendar.DAY_OF_MONTH);

        return year1 == year2 && month1 == month2 && day1 == day2;
    }

    // 0: same day, 1: the next day, -1: any other day
    private static int compareDays(Long now, Long time){
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(now);
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTimeInMillis(time);

        if (isSameDay(nowCalendar, timeCalendar)) {
            return 0;
        }else{
            // Moves now forward one day; Calendar is lenient by default, so 31 January becomes 1
            // February and an opening on 1 February returns 1.
            nowCalendar.set(Calendar.DAY_OF_MONTH, nowCalendar.get(Calendar.DAY_OF_MONTH) + 1);
            if (isSameDay(nowCalendar, timeCalendar)) {
                return 1;
            }
            // Earlier days and days two or more ahead both give -1; getView only calls this for
            // times not before now.
            return -1;
        }
    }

    @Override
    protected String getPageName() {
        return "OpenServerFragment";
    }
}
