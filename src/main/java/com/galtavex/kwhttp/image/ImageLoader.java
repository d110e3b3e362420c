/*
 * Shows an image URL in an ImageView, looking first in a memory LruCache, then in a file under the
 * app's files directory, then on the network. Both caches key each URL by its MD5 hex string. The
 * view is tagged with its URL, and network callbacks touch the view only while that tag still
 * matches, so a reused view is not given an older image. A network result is kept in memory and
 * written to disk, as JPEG or PNG depending on the URL's ending.
 */
package com.galtavex.kwhttp.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;
import android.widget.ImageView;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.KwHttpClient;
import com.galtavex.kwhttp.Md5Utils;
import com.galtavex.kwhttp.ResponseCallback;
import com.galtavex.kwhttp.error.KwRequestException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 这个是每张图片请求请求之前以tag的形式命名请求
 */
public final class ImageLoader {
    /**
     * Sized in bytes through sizeOf. The limit is a sixteenth of the heap the runtime currently
     * holds, e.g. 64 MB gives about 4 MB.
     */
    private LruCache<String, Bitmap> memoryCache;
    private static ImageLoader instance;
    private Drawable placeholder;
    private boolean cacheInMemory = true;
    private boolean cacheOnDisk = true;

    private ImageLoader() {

    }

    //关于ImageLoader对象 第一次获取一并创建 第二次就从缓存之中获取
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
            int maxSize = (int) (Runtime.getRuntime().totalMemory() / 16);
            instance.memoryCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // From KitKat on, getAllocationByteCount counts the whole allocation behind a
                    // reused bitmap; earlier versions only offer getByteCount.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//使用这种方式计算Bitmap的大小
                        return value.getAllocationByteCount();
                    } else {
                        return value.getByteCount();
                    }
                }
            };
        }
        return instance;
    }

    /**
     * Creates kwsdk and then kwsdk/images one level at a time, since mkdir makes no parent
     * directories. It needs KwHttpClient to hold a context.
     */
    private static String getCachePath(String key) {
        if (!new File(KwHttpClient.getInstance().getContext().getFilesDir() + "/kwsdk").exists()) {
            new File(KwHttpClient.getInstance().getContext().getFilesDir() + "/kwsdk").mkdir();
        }
        if (!new File(KwHttpClient.getInstance().getContext().getFilesDir() + "/kwsdk/images").exists()) {
            new File(KwHttpClient.getInstance().getContext().getFilesDir() + "/kwsdk/images").mkdir();
        }
        return KwHttpClient.getInstance().getContext().getFilesDir() + "/kwsdk/images/" + key;
    }

    private static boolean isCached(String key) {
        return new File(getCachePath(key)).exists();
    }

    public final ImageLoader setPlaceholder(Drawable drawable) {
        placeholder = drawable;
        return this;
    }

    public final void loadInto(final String url, final ImageView imageView) {
        // The tag is set before anything loads, so a later loadInto on the same view makes this
        // call's callbacks ignore their results.
        imageView.setTag(url);
        final String key = Md5Utils.md5(url);
        Bitmap bitmap = instance.memoryCache.get(key);
        if (bitmap == null) {
            //磁盘缓存
            if (isCached(key)) {
                // A disk hit is shown straight from its file path and is not added to the memory
                // cache.
                imageView.setImageBitmap(null);
                imageView.setImageURI(Uri.parse(getCachePath(key)));
            } else {
                ImageRequest request = ImageRequest.create(url, new ResponseCallback<Bitmap>() {
                    @Override
                    public void onNext(ResponseEnvelope<Bitmap> response) {
                        // If the view now shows another URL, the result is dropped and cached
                        // nowhere.
                        if (imageView.getTag() != null && imageView.getTag().equals(url)) {
                            imageView.setImageBitmap(response.getResult());
                            //内存缓存
                            if (instance.cacheInMemory) {
                                instance.memoryCache.put(key, response.getResult());
                            }
                            //磁盘缓存
                            if (instance.cacheOnDisk) {
                                try {
                                    // Writing is skipped when the file already exists. Quality 100
                                    // matters only for JPEG, since PNG is lossless and ignores it.
                                    if (!isCached(key)) {
                                        FileOutputStream fos = new FileOutputStream(new File(getCachePath(key)));
                                        // Only lowercase ".jpg" or ".jpeg" endings pick JPEG.
                                        // ".JPG", or a URL ending in a query string, is saved as
                                        // PNG.
                                        if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
                                            response.getResult().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        } else {
                                            response.getResult().compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        }
                                        fos.close();
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(KwRequestException ex) {
                        // On failure, a view still tagged with this URL shows the placeholder,
                        // which is null if none was set.
                        if (imageView.getTag() != null && imageView.getTag().equals(url)) {
                            imageView.setImageBitmap(null);
                            imageView.setImageDrawable(placeholder);
                        }
                    }

                    @Override
                    public void onStart() {

                    }
                });
                // Nothing merges duplicates, so a second loadInto for the same URL before this one
                // finishes sends another request.
                KwHttpClient.getInstance().add(request);
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
