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

    /**
     * Encodes the bitmap as JPEG at quality 100, then requests an upload token for the bucket and
     * file name. UploadFileCallback receives the bytes and the caller's callback. A null bitmap
     * passes on an empty byte array.
     */
    public static void upload(final String file_name, final String bucket_name,
                              Bitmap img_bitmap, final ResponseCallback callback) {
        //图片转bytes
        byte[] file_data_bytes = new byte[0];
        try {
            if (img_bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                img_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                file_data_bytes = baos.toByteArray();
            }

            // An empty file or bucket name is reported through the callback as kw_file_exception,
            // before any request is sent. The callback must be non-null on every failure path.
            if (TextUtils.isEmpty(file_name) || TextUtils.isEmpty(bucket_name) ||
                    file_data_bytes == null) {
                callback.onFailure(new ClientErrorException(ResourceUtils.getString(
                        AppContext.application, "kw_file_exception")));
                return;
            }

            final byte[] fileDataBytes = file_data_bytes;

            //获取文件token
            MainApi mainApi = ServiceProxy.getInstance().createService(MainApi.class);
            mainApi.getOssToken(bucket_name, file_name)
                    .enqueue(new UploadFileCallback(bucket_name, fileDataBytes, callback));

        } catch (IOException e) {
            // An encoding failure is reported as kw_bitmap_exception, and no token is requested.
            e.printStackTrace();
            //转换失败后
            callback.onFailure(new ClientErrorException(
                    ResourceUtils.getString(AppContext.application, "kw_bitmap_exception")));
        }
    }

}
