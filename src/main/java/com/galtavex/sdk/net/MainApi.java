/*
 * Declares the backend calls, each as a RequestCall of a data model: startup config, login and
 * account changes, roles, pay and orders, content lists with comments, anti-addiction, statistics
 * and upload tokens. Several calls chain: sendSms yields the smsId the phone-code calls send back,
 * and order returns the OrderInfo whose number orderQuery looks up. The list calls take an int
 * offset. Calls typed Object give back no model.
 */
package com.galtavex.sdk.net;

import com.galtavex.http.RequestCall;
import com.galtavex.http.annotation.Body;
import com.galtavex.http.annotation.FormField;
import com.galtavex.http.annotation.Get;
import com.galtavex.http.annotation.Name;
import com.galtavex.http.annotation.Post;
import com.galtavex.http.annotation.Query;
import com.galtavex.sdk.KwRoleInfo;
import com.galtavex.sdk.data.AntiAddictionInfo;
import com.galtavex.sdk.data.Comment;
import com.galtavex.sdk.data.CommentType;
import com.galtavex.sdk.data.ConfigData;
import com.galtavex.sdk.data.Coupon;
import com.galtavex.sdk.data.CouponCountResult;
import com.galtavex.sdk.data.GameActivityInfo;
import com.galtavex.sdk.data.GameInfo;
import com.galtavex.sdk.data.GiftPackage;
import com.galtavex.sdk.data.LoginResult;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.NewsItem;
import com.galtavex.sdk.data.NoticeInfo;
import com.galtavex.sdk.data.OpenServerPage;
import com.galtavex.sdk.data.OrderInfo;
import com.galtavex.sdk.data.OrderQueryResult;
import com.galtavex.sdk.data.OrderRecord;
import com.galtavex.sdk.data.OrderRequest;
import com.galtavex.sdk.data.PayMethodList;
import com.galtavex.sdk.data.PayRechargeInfo;
import com.galtavex.sdk.data.PriceResult;
import com.galtavex.sdk.data.RoleInfo;
import com.galtavex.sdk.data.ServiceInfo;
import com.galtavex.sdk.data.SmsCodeResponse;
import com.galtavex.sdk.stat.EventBatch;

import java.util.List;

/**
 * The backend's endpoints, each at "/api/" + its method name. GETs carry their arguments as query
 * parameters; POSTs send {"name": method name, "data": the body object or the form fields}. The
 * user's session travels in the "session" header.
 */
public interface MainApi {

    // ---- start and accounts

    @Get("/api/start")
    RequestCall<ConfigData> start();

    /**
     * A GET with no parameters; only the headers, session included, go with it, and a
     * LoginUserInfo comes back.
     */
    @Get("/api/getUserInfo")
    RequestCall<LoginUserInfo> getUserInfo();

    /**
     * No plain password field is sent; the password part travels only as userSign, and the reply
     * is the full LoginUserInfo.
     */
    @Post("/api/userNameLogin")
    @Name("userNameLogin")
    RequestCall<LoginUserInfo> userNameLogin(@FormField("userName") String userName,
                                             @FormField("userSign") String userSign);

    /**
     * smsId is the int that sendSms returns in SmsCodeResponse, sent beside the phone and the
     * code.
     */
    @Post("/api/phoneLogin")
    @Name("phoneLogin")
    RequestCall<LoginUserInfo> phoneLogin(@FormField("phone") String phone,
                                          @FormField("code") String code,
                                          @FormField("smsId") int smsId);

    /**
     * Takes no fields at all and still replies with a whole LoginUserInfo, the model the logins
     * return.
     */
    @Post("/api/fastRegister")
    @Name("fastRegister")
    RequestCall<LoginUserInfo> fastRegister();

    /**
     * page is a plain string field sent beside the phone; the reply carries the smsId the calls
     * below take.
     */
    @Post("/api/sendSms")
    @Name("sendSms")
    RequestCall<SmsCodeResponse> sendSms(@FormField("phone") String phone,
                                         @FormField("page") String page);

    /**
     * Same four fields as forgetPwd, but the reply is untyped Object instead of a LoginResult.
     */
    @Post("/api/modfifyPwd")
    @Name("modfifyPwd")
    RequestCall<Object> modfifyPwd(@FormField("phone") String phone,
                                   @FormField("code") String code,
                                   @FormField("smsId") int smsId,
                                   @FormField("userSign") String userSign);

    /**
     * Replies with LoginResult, whose only field is a user name.
     */
    @Post("/api/forgetPwd")
    @Name("forgetPwd")
    RequestCall<LoginResult> forgetPwd(@FormField("phone") String phone,
                                       @FormField("code") String code,
                                       @FormField("smsId") int smsId,
                                       @FormField("userSign") String userSign);

    /**
     * Phone, code and smsId as in phoneLogin, with no user field; only the headers, session
     * included, go beside them.
     */
    @Post("/api/bindPhone")
    @Name("bindPhone")
    RequestCall<Object> bindPhone(@FormField("phone") String phone,
                                  @FormField("code") String code,
                                  @FormField("smsId") int smsId);

    /**
     * Two string form fields and an untyped reply.
     */
    @Post("/api/bindRealName")
    @Name("bindRealName")
    RequestCall<Object> bindRealName(@FormField("realName") String realName,
                                     @FormField("idCardNo") String idCardNo);

    /**
     * Posts the entire LoginUserInfo as data, so edits made through its setters travel with every
     * other field it holds.
     */
    @Post("/api/updateUserInfo")
    @Name("updateUserInfo")
    RequestCall<Object> updateUserInfo(@Body LoginUserInfo userInfo);

    /**
     * No fields; the request goes out with the session header like the other calls.
     */
    @Post("/api/logout")
    @Name("logout")
    RequestCall<Object> logout();

    // ---- roles

    @Post("/api/createRole")
    @Name("createRole")
    RequestCall<RoleInfo> createRole();

    /**
     * Posts a KwRoleInfo and gets back RoleInfo, the type LoginUserInfo.updateSubAccount takes.
     */
    @Post("/api/submitRole")
    @Name("submitRole")
    RequestCall<RoleInfo> submitRole(@Body KwRoleInfo roleInfo);

    // ---- pay

    @Get("/api/getPayMethod")
    RequestCall<PayMethodList> getPayMethod(@Query("gameType") String gameType);

    /**
     * The body is the OrderRequest built through its setters; the reply's OrderInfo carries the
     * orderNo for orderQuery and the pay parameters.
     */
    @Post("/api/order")
    @Name("order")
    RequestCall<OrderInfo> order(@Body OrderRequest request);

    /**
     * A GET with the order number as query; the reply holds only a status string.
     */
    @Get("/api/orderQuery")
    RequestCall<OrderQueryResult> orderQuery(@Query("orderNo") String orderNo);

    /**
     * This call and the next two post the same OrderRequest body and differ only in name and reply
     * type.
     */
    @Post("/api/getPayCouponCount")
    @Name("getPayCouponCount")
    RequestCall<CouponCountResult> getPayCouponCount(@Body OrderRequest request);

    /**
     * Returns PriceResult with one realAmount, a long like OrderRequest.setRealAmount takes.
     */
    @Post("/api/getCalculationOrderPriceSubmit")
    @Name("getCalculationOrderPriceSubmit")
    RequestCall<PriceResult> getCalculationOrderPriceSubmit(@Body OrderRequest request);

    /**
     * Same body again; the reply is a list of Coupon models.
     */
    @Post("/api/getPaySelectCouponList")
    @Name("getPaySelectCouponList")
    RequestCall<List<Coupon>> getPaySelectCouponList(@Body OrderRequest request);

    /**
     * No parameters; the reply lists recharge options with prices in cents and an exchange rate.
     */
    @Get("/api/payRechargeInfo")
    RequestCall<PayRechargeInfo> payRechargeInfo();

    /**
     * Only offset is sent, with no limit; each OrderRecord can feed OrderItem's record
     * constructor.
     */
    @Get("/api/getOrderList")
    RequestCall<List<OrderRecord>> getOrderList(@Query("offset") int offset);

    // ---- content

    @Get("/api/getNotice")
    RequestCall<NoticeInfo> getNotice();

    /**
     * The reply holds API and CDN URLs, a service time text and the contact list.
     */
    @Get("/api/getCustomerService")
    RequestCall<ServiceInfo> getCustomerService();

    @Get("/api/getGameDetail")
    RequestCall<GameInfo> getGameDetail();

    /**
     * Sends both offset and limit, unlike the gift, order and open-server lists, which send only
     * offset.
     */
    @Get("/api/getGameNewsList")
    RequestCall<List<NewsItem>> getGameNewsList(@Query("offset") int offset,
                                                @Query("limit") int limit);

    /**
     * Offset only, as in getOrderList.
     */
    @Get("/api/getGameGiftList")
    RequestCall<List<GiftPackage>> getGameGiftList(@Query("offset") int offset);

    /**
     * giftId and userId are boxed Longs sent as form fields; the reply is untyped.
     */
    @Post("/api/receiveGift")
    @Name("receiveGift")
    RequestCall<Object> receiveGift(@FormField("giftId") Long giftId,
                                    @FormField("userId") Long userId);

    /**
     * Offset and limit, like the news list.
     */
    @Get("/api/getGameActivityList")
    RequestCall<List<GameActivityInfo>> getGameActivityList(@Query("offset") int offset,
                                                            @Query("limit") int limit);

    /**
     * Offset only; the reply wraps the list in OpenServerPage together with serverTime.
     */
    @Get("/api/getOpenServerList")
    RequestCall<OpenServerPage> getOpenServerList(@Query("offset") int offset);

    @Get("/api/getCommentTypeList")
    RequestCall<List<CommentType>> getCommentTypeList();

    /**
     * sort is free text and commentId a boxed Long, both sent as query parameters beside the int
     * offset.
     */
    @Get("/api/getCommentCommentList")
    RequestCall<List<Comment>> getCommentCommentList(@Query("sort") String sort,
                                                     @Query("commentId") Long commentId,
                                                     @Query("offset") int offset);

    /**
     * Besides content and type, model and osRelease go as separate string fields along with a
     * boxed userId.
     */
    @Post("/api/publishComment")
    @Name("publishComment")
    RequestCall<Object> publishComment(@FormField("content") String content,
                                       @FormField("type") String type,
                                       @FormField("model") String model,
                                       @FormField("osRelease") String osRelease,
                                       @FormField("userId") Long userId);

    /**
     * originId and replyId are both boxed Longs; unlike publishComment there is no type or userId
     * field.
     */
    @Post("/api/publishCommentComment")
    @Name("publishCommentComment")
    RequestCall<Object> publishCommentComment(@FormField("originId") Long originId,
                                              @FormField("replyId") Long replyId,
                                              @FormField("content") String content,
                                              @FormField("model") String model,
                                              @FormField("osRelease") String osRelease);

    /**
     * One boxed Long commentId; the reply is untyped.
     */
    @Post("/api/supportComment")
    @Name("supportComment")
    RequestCall<Object> supportComment(@FormField("commentId") Long commentId);

    /**
     * No parameters; replies with AntiAddictionInfo, the same model gitCodeVerify returns.
     */
    @Get("/api/getAntiAddiction")
    RequestCall<AntiAddictionInfo> getAntiAddiction();

    /**
     * Sends the form field named gifCode with a boxed userId and gets back AntiAddictionInfo.
     */
    @Post("/api/gitCodeVerify")
    @Name("gitCodeVerify")
    RequestCall<AntiAddictionInfo> gitCodeVerify(@FormField("gifCode") String gifCode,
                                                 @FormField("userId") Long userId);

    // ---- statistics and upload

    @Post("/api/statistics")
    @Name("statistics")
    RequestCall<Object> statistics(@Body EventBatch batch);

    /**
     * bucket and fileName are strings; the reply is untyped Object, so the caller reads the token
     * without a model.
     */
    @Post("/api/getOssToken")
    @Name("getOssToken")
    RequestCall<Object> getOssToken(@FormField("bucket") String bucket,
                                    @FormField("fileName") String fileName);
}
