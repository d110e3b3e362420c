/*
 * Shows a paged list of game activities, each row with a title, a status badge and a date range,
 * and opens an activity's detail screen when its row is tapped. loadActivities drives all loading:
 * it asks for 10 items at an offset equal to the number already held and appends what comes back.
 * It then tells the load-more list whether more pages remain. The list's load-more callback and
 * resetPageCount both call it, and the adapter reads the same activities list that each successful
 * load grows.
 */
package com.galtavex.sdk.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtavex.sdk.base.BaseFragment;
import com.galtavex.sdk.data.GameActivityInfo;
import com.galtavex.sdk.net.ListCallback;
import com.galtavex.sdk.tools.ResourceUtils;
import com.galtavex.sdk.widget.loadmore.KwLoadMoreListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public final class ActivityListFragment extends BaseFragment {

	private KwLoadMoreListView listView;
	private BaseAdapter adapter;
	/**
	 * Backing store for the adapter. Its size is also the offset of the next page request, so
	 * between resets it may only grow by whole appended pages.
	 */
	List<GameActivityInfo> activities = new ArrayList<GameActivityInfo>();

	@Override
	public final void resetPageCount() {
		super.resetPageCount();
		// Reloads from the first page; the list starts no load of its own meanwhile.
		activities.clear();
		// Notify straight after clearing so the list view stops asking the adapter for positions
		// that no longer exist.
		adapter.notifyDataSetChanged();
		listView.setIsLoading(true);
		loadActivities();
	}

	@Override
	protected final int getLayoutId() {
		return ResourceUtils.getLayoutId(getContext(),
				"kw_fragment_activity_list");
	}

	@Override
	protected final boolean shouldShowEmptyOnLoaded() {
		return false;
	}

	@Override
	protected final String getPageName() {
		return "ActivityListFragment";
	}

	@Override
	protected final void onViewCreated(View v) {
		listView = findViewByName(v, "activityList");
		adapter = new BaseAdapter() {

			@Override
			public final int getCount() {
				return activities.size();
			}

			@Override
			public final Object getItem(int position) {
				return activities.get(position);
			}

			@Override
			public final long getItemId(int position) {
				return position;
			}

			@Override
			public final View getView(int position, View convertView,
					ViewGroup parent) {
				GameActivityInfo info = activities.get(position);
				// A fresh row is inflated on every call; the recycled convertView passed in is
				// replaced, not reused.
				convertView = LayoutInflater.from(getContext()).inflate(
						ResourceUtils.getLayoutId(getContext(),
								"kw_item_activity"), parent, false);

				((TextView) findViewByName(convertView, "activityTitle"))
						.setText(info.getTitle());
				// One clock reading per row, in epoch milliseconds, compared against the start and
				// end times below, which are treated as milliseconds too.
				long time = System.currentTimeMillis();

				TextView state = findViewByName(convertView,
						"activityState");
				// If either bound is missing the row shows the ongoing badge and the no-time text
				// instead of a date range.
				if (info.getStartTime() == null || info.getEndTime() == null) {
					state.setText(ResourceUtils.getString(getContext(),
							"kw_activity_state_ing"));
					state.setBackgroundResource(ResourceUtils.getDrawableId(
							getContext(), "kw_activity_state_bg_ff583d"));
					((TextView) findViewByName(convertView, "activityDate"))
							.setText(ResourceUtils.getString(getContext(),
									"kw_activity_time_no"));
				} else {
					// Example: start 1000, end 2000. Now 500 gives not started, now 1500 gives
					// ongoing, and now 2000 or later gives finished, because the end bound is
					// exclusive.
					if (time < info.getStartTime()) {
						state.setText(ResourceUtils.getString(getContext(),
								"kw_activity_unstart"));
						state.setBackgroundResource(ResourceUtils
								.getDrawableId(getContext(),
										"kw_activity_state_bg_39b939"));
					} else if (time < info.getEndTime()) {
						state.setText(ResourceUtils.getString(getContext(),
								"kw_activity_state_ing"));
						state.setBackgroundResource(ResourceUtils
								.getDrawableId(getContext(),
										"kw_activity_state_bg_ff583d"));
					} else {
						state.setText(ResourceUtils.getString(getContext(),
								"kw_activity_state_finish"));
						state.setBackgroundResource(ResourceUtils
								.getDrawableId(getContext(),
										"kw_activity_state_bg_7c808d"));
					}
					// Formats only the day part, using the device's default time zone, so the same
					// timestamps can show different dates on different devices.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					((TextView) findViewByName(convertView, "activityDate"))
							.setText(ResourceUtils.getString(getContext(),
									"kw_activity_time")
									+ sdf.format(info.getStartTime())
									+ ResourceUtils.getString(getContext(),
											"kw_activity_to")
									+ sdf.format(info.getEndTime()));
				}

				return convertView;
			}

		};
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position indexes activities directly, so the adapter's rows must match
				// the list one to one.
				ActivityDetailFragment.show(getActivity(), activities
						.get(position).getId());

			}
		});
		listView.setLoadMoreListener(new KwLoadMoreListView.LoadMoreListener() {

			@Override
			public void onLoadMore() {
				loadActivities();
			}
		});
		listView.setAdapter(adapter);
	}

	final void loadActivities() {
		// Example: with 20 activities held this requests offset 20, count 10. The tag is the class
		// name, and a reset while a request is in flight can append an old page.
		api().getGameActivityList(activities.size(), 10).enqueue(getClass().getName(), new ListCallback(listView){
			@Override
			protected final void onSuccess(Object object) {
				List<GameActivityInfo> moreActivities = (List<GameActivityInfo>) object;
				activities.addAll(moreActivities);

				// Empty is shown only when nothing has loaded at all; an empty later page keeps
				// the existing content visible.
				if(activities.size() == 0){
					showEmpty();
				}else{
					showContent();
				}
				// An empty page marks the end of the data and stops further load-more calls.
				// Otherwise the adapter is refreshed and the list may ask again.
				if (moreActivities.size() == 0) {
					listView.finishLoading(true);
				} else {
					adapter.notifyDataSetChanged();
					listView.finishLoading(false);
				}
			}
		});
	}

}
