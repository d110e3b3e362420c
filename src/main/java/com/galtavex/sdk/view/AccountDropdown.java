/*
 * Popup list of saved accounts, one row each with the user name and a delete button. Tapping a row
 * closes the popup and hands that account to onItemSelected. The delete button takes the row out
 * of the adapter, removes the account from AccountStore and then calls onAccountRemove. The
 * adapter and the item-click handler both work on the caller's accounts list.
 */
package com.galtavex.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galtavex.sdk.data.AccountStore;
import com.galtavex.sdk.tools.ResourceUtils;

import java.util.List;

/**
 * 已保存账号的下拉列表，显示在账号输入框下方，点选一项后关闭
 */
public class AccountDropdown extends PopupWindow {

    /**
     * Owner callbacks; only onItemSelected must be implemented, since onAccountRemove has an empty
     * default.
     */
    public interface OnItemSelectListener {
        void onItemSelected(AccountStore.Account account);

        /** After a row's delete took the account out of AccountStore. */
        default void onAccountRemove(AccountStore.Account account) {
        }
    }

    public AccountDropdown(final Context context, int width, final List<AccountStore.Account> accounts,
                           final OnItemSelectListener listener) {
        super(context);
        ListView listView = new ListView(context);
        listView.setBackgroundColor(Color.WHITE);
        // Rows stand on the list AccountStore handed out (its own copy), so a deleted row leaves it too.
        ArrayAdapter<AccountStore.Account> adapter = new ArrayAdapter<AccountStore.Account>(context, 0, accounts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a new row on every call without reusing convertView, so each row's
                // delete listener is bound to its own account.
                View row = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "kw_item_account_dropdown"), parent, false);
                final AccountStore.Account account = getItem(position);
                ((TextView) row.findViewById(ResourceUtils.getViewId(context, "tvUserName"))).setText(account.getUserName());
                row.findViewById(ResourceUtils.getViewId(context, "ivDelete")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ArrayAdapter.remove takes the account out of the list it was given and
                        // refreshes the rows; the store and then the listener are told after that.
                        remove(account);
                        AccountStore.getInstance().removeAccount(account);
                        listener.onAccountRemove(account);
                    }
                });
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // Reads the same list the adapter edits, so after a delete the positions still
                // match the rows shown.
                listener.onItemSelected(accounts.get(position));
            }
        });

        setContentView(listView);
        setWidth(width);
        // The height follows the rows, and the width is set by the caller.
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for touches outside to close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        // Focusable, so the popup takes key input and back closes it.
        setFocusable(true);
    }
}
