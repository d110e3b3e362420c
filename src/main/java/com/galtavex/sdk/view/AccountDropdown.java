package com.galtavex.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galtavex.sdk.data.AccountStore;

import java.util.List;

/**
 * 已保存账号的下拉列表，显示在账号输入框下方，点选一项后关闭
 */
public class AccountDropdown extends PopupWindow {

    public interface OnItemSelectListener {
        void onItemSelected(AccountStore.Account account);
    }

    public AccountDropdown(Context context, int width, final List<AccountStore.Account> accounts,
                           final OnItemSelectListener listener) {
        super(context);
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        for (AccountStore.Account account : accounts) {
            adapter.add(account.getUserName());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                listener.onItemSelected(accounts.get(position));
            }
        });

        setContentView(listView);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for touches outside to close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setFocusable(true);
    }
}
