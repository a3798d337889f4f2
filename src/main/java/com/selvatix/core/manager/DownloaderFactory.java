/*
 * A lazily created singleton that maps integer keys to Downloader implementation classes and
 * builds instances by reflection. The constructor registers one class under key 7, makes it the
 * fallback, and loads each registered class with Class.forName. getDownloader calls the first
 * public constructor of the chosen class with the given object and Context. Any failure is printed
 * and leaves null as the result.
 */
package com.selvatix.core.manager;

import android.content.Context;
import android.util.SparseArray;

import com.selvatix.core.download.Downloader;
import com.selvatix.core.download.impl.DownloadServerControlImpl;

import java.lang.reflect.Constructor;

public class DownloaderFactory {

    private static DownloaderFactory INSTANCE = null;

    private SparseArray<Class<? extends Downloader>> downloadClazz = new SparseArray<>();

    /**
     * It is static but assigned in the private constructor, so it is set once getInstance has run.
     */
    private static Class<? extends Downloader> DEFAULT = null;

    private DownloaderFactory(){
        downloadClazz.put(7, DownloadServerControlImpl.class);
        DEFAULT = DownloadServerControlImpl.class;
        for (int i = 0; i < downloadClazz.size(); i++) {
            int key = downloadClazz.keyAt(i);
            Class<? extends Downloader> ctor = downloadClazz.get(key);
            try {
                Class.forName(ctor.getName());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Because the method is synchronized, concurrent first calls create only one instance.
     */
    public static synchronized DownloaderFactory getInstance(){
        if(INSTANCE == null){
            INSTANCE = new DownloaderFactory();
        }
        return INSTANCE;
    }

    public <T> Downloader<T> getDownloader(int key, T clazz, Context context){
        Downloader<T> instance = null;
        try {
            Class<? extends Downloader> ctorTmp = downloadClazz.get(key);
            // An unregistered key, such as 3, resolves to DEFAULT rather than null.
            if(ctorTmp == null){
                ctorTmp = DEFAULT;
            }
            Class<? extends Downloader<T>> ctor = (Class<? extends Downloader<T>>) ctorTmp;
            // The order of getConstructors is unspecified, so this relies on the class having
            // exactly one public constructor that accepts (T, Context).
            Constructor<?> constructor = ctor.getConstructors()[0];
            instance = (Downloader<T>) constructor.newInstance(clazz, context);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return instance;
    }

}
