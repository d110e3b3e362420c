/*
 * Turns the raw payData of a successful order response into the typed field that matches its pay
 * type. onSuccess casts the response to OrderInfo and passes it to dispatchResult, which changes
 * that same object in place.
 */
package com.galtavex.sdk.view.pay;

import com.google.gson.Gson;
import com.galtavex.sdk.data.OrderInfo;
import com.galtavex.sdk.data.PayOrderInfo;
import com.galtavex.sdk.net.BaseCallback;

@SuppressWarnings("WeakerAccess")
public class PayChannelCallback<T> extends BaseCallback {

    @Override
    protected void onSuccess(Object datas) {
        OrderInfo result = (OrderInfo) datas;
        dispatchResult(result);
    }

    protected void dispatchResult(OrderInfo result) {
        Gson gson = new Gson();
        Object payData = result.getPayData();
        // getPayType() must be non-null, because a switch on a null String throws
        // NullPointerException. "KWCoin" and any unlisted type leave the order unchanged.
        switch (result.getPayType()) {
            case "KWCoin":
                break;
            case "YiJieAlipayH5":
            case "YiJieWechatH5":
                result.setH5PayParams(String.valueOf(payData));
                break;
            case "KWAlipayNative":
                result.setAlipayOrderInfo(String.valueOf(payData));
                break;
            case "HuiFuBaoWechatH5":
                result.setHuiFuBaoPayParams(String.valueOf(payData));
                break;
            case "PayCenterAlipayNative":
            case "PayCenterWechatNative": {
                // Writing payData back to JSON and parsing that as PayOrderInfo turns whatever
                // structure Gson decoded into the typed class.
                PayOrderInfo payOrderInfo = gson.fromJson(gson.toJson(payData), PayOrderInfo.class);
                result.setPayOrderInfo(payOrderInfo);
            }
        }
    }
}
