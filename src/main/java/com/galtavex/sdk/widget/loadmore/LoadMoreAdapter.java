package com.galtavex.sdk.widget.loadmore;

import android.widget.BaseAdapter;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.sdk.net.LoadStatusCallback;
import com.galtavex.sdk.net.ObservableLoadStatus;

import java.util.List;

/**
 * 列表适配器基类，数据保存在构造时传入的列表中
 */
public abstract class LoadMoreAdapter<T> extends BaseAdapter {
    protected final List<T> items;

    public LoadMoreAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A request callback that drives a load status. Its users override onSuccess without calling
     * super, so the status is set here before onSuccess runs.
     */
    public static class SimpleLoadStatus extends LoadStatusCallback<Object> {

        public SimpleLoadStatus(ObservableLoadStatus loadStatus) {
            super(loadStatus);
        }

        @Override
        public void onNext(ResponseEnvelope<Object> response) {
            if (response.isSuccess()) {
                super.onSuccess(response.getResult());
            }
            super.onNext(response);
        }
    }
}
