/*
 * Keeps the app's bookmarks as an ordered set in memory, loaded once as JSON from default shared
 * preferences under KEY_BOOKMARKS. Each add, insert, create or remove that changes the set ends in
 * saveBookmarks, which snapshots the set and queues the JSON write on one background thread. Each
 * Bookmark stores its icon as Base64 PNG text through BitmapCodec and decodes it again on every
 * getIcon call.
 */
package com.sylazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookmarkStore {

    static private BookmarkStore instance=null;
    static private final ExecutorService saver=Executors.newSingleThreadExecutor();

    LinkedHashSet<Bookmark> bookmarks;
    private SharedPreferences preferences;

    private BookmarkStore(Context context){
        preferences= PreferenceManager.getDefaultSharedPreferences(context);
        loadBookmarks();
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static BookmarkStore getInstance(Context context){
        if(instance==null){
            instance=new BookmarkStore(context);
        }
        return instance;
    }

    synchronized private void loadBookmarks(){
        Gson gson=new Gson();
        String jsonString=preferences.getString("KEY_BOOKMARKS","");
        // Gson returns null for the empty default string, which the next check turns into an empty
        // set.
        bookmarks= gson.fromJson(jsonString,new com.google.gson.reflect.TypeToken<LinkedHashSet<Bookmark>>(){}.getType());
        if(bookmarks==null){
            bookmarks=new LinkedHashSet<>();
        };
    }

    public LinkedHashSet<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void addBookmark(Bookmark b){
        bookmarks.add(b);
        saveBookmarks();
    }
    /**
     * Appends when index equals the size, otherwise rebuilds the set with b placed before the
     * element at index; e.g. [A,B,C] with index 1 gives [A,b,B,C]. An index above the size changes
     * nothing and saves nothing.
     */
    public void insertBookmark(Bookmark b,int index){
        if(bookmarks.size()==0||index==bookmarks.size()){
            addBookmark(b);
        }else if(index<=bookmarks.size()){
            int i=0;
            LinkedHashSet<Bookmark> newBookmarks=new LinkedHashSet<>();
            for(Bookmark continuingBookmark:bookmarks){
                if(i==index){
                    newBookmarks.add(b);
                }
                newBookmarks.add(continuingBookmark);
                i++;
            }
            this.bookmarks=newBookmarks;
            saveBookmarks();
        }
    }

    public void removeBookmark(String url){
        Bookmark b=findBookmark(url);
        if(b!=null) {
            bookmarks.remove(b);
            saveBookmarks();
        }
    }

    public void createBookmark(String title,String url,Bitmap icon){
        bookmarks.add(new Bookmark(title,url,icon));
        saveBookmarks();
    }

    /**
     * Bookmark defines no equals, so the set tells entries apart by identity; two bookmarks with
     * the same url can coexist and this returns the first in order.
     */
    public Bookmark findBookmark(String url){
        for(Bookmark bookmark:bookmarks) {
            if (TextUtils.equals(bookmark.url, url)) {
                return bookmark;
            }
        }
        return null;
    }

    synchronized public void saveBookmarks(){
        // The copy is taken on the calling thread so the queued write serializes the set as it is
        // now, unaffected by later edits.
        final LinkedHashSet<Bookmark>copy=new LinkedHashSet<>();
        copy.addAll(bookmarks);

        Runnable t= new Runnable(){
            @Override
            public void run() {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                Gson gson=new Gson();
                String str=gson.toJson(copy);
                prefsEditor.putString("KEY_BOOKMARKS",str);
                // commit blocks, which is why it runs off the calling thread; the single saver
                // thread finishes several saves in the order they were made.
                prefsEditor.commit();

            }
        };
        saver.execute(t);

    }

    public boolean hasBookmark(String url){
        return findBookmark(url)!=null;
    }
    public class Bookmark {
        public String title;
        public String url;
        private String encodedIcon;

        public Bookmark(String title,String url,Bitmap icon){
            this.title=title;
            this.url=url;
            this.encodedIcon= BitmapCodec.encodeBitmap(icon);
        }


        public Bitmap getIcon() {
            return BitmapCodec.decodeBitmap(encodedIcon);
        }
    }
}
