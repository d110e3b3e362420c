/*
 * Encodes a bitmap as JPEG, requests an upload token from MainApi for the bucket and file name,
 * and passes the bucket, bytes and caller's callback to an UploadFileCallback that handles the
 * token reply. Empty names and encoding failures go to the caller's onFailure with a localized
 * message, and no request is made for them.
 */
package com.galtavex.sdk.tools.upload;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galtavex.http.ServiceProxy;
import com.galtavex.kwhttp.ResponseCallback;
import com.galtavex.kwhttp.error.ClientErrorException;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.tools.AppContext;
import com.galtavex.sdk.tools.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片上传工具类
 */
public final class ImageUploader {

    public static void upload(final String fileName, final String bucketName,
                              Bitmap bitmap, final ResponseCallback callback) {
        //图片转bytes
        byte[] fileDataBytes = new byte[0];
        try {
            // A null bitmap leaves the empty array, which passes the check below, so the token
            // request still goes out with zero bytes.
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                fileDataBytes = baos.toByteArray();
            }

            // Empty names fail here, before any network call.
            if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(bucketName) ||
                    fileDataBytes == null) {
                callback.onFailure(new ClientErrorException(ResourceUtils.getString(
                        AppContext.application, "kw_file_exception")));
                return;
            }

            //获取文件token
            MainApi mainApi = ServiceProxy.getInstance().createService(MainApi.class);
            mainApi.getOssToken(bucketName, fileName)
                    .enqueue(new UploadFileCallback(bucketName, fileDataBytes, callback));

        } catch (IOException e) {
            e.printStackTrace();
            //转换失败后
            callback.onFailure(new ClientErrorException(
                    ResourceUtils.getString(AppContext.application, "kw_bitmap_exception")));
        }
    }

}
