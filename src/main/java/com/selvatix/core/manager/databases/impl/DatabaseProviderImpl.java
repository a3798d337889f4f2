/*
 * Stores GameItem records through an ORMLite DAO, in a database file in the app's private database
 * directory. init resolves that file, creates its folder and builds the helper that every other
 * method reads DAOs from, so it must run first. Writes ignore null items, and every operation
 * prints and swallows its failure instead of throwing. queryAll returns all rows sorted by operate
 * time, and query returns the first row whose appid matches a key.
 */
package com.selvatix.core.manager.databases.impl;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selvatix.core.manager.databases.DatabaseProvider;
import com.selvatix.core.manager.databases.DownloadOpenHelper;
import com.selvatix.core.manager.domain.GameItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseProviderImpl implements DatabaseProvider<GameItem> {

    /**
     * Shared by all DAO calls and null until init runs; calls made before then fail inside their
     * try blocks and only print.
     */
    private DownloadOpenHelper<Long> internalHelper;
    private String internalPath;



    @Override
    public void init(Context context, String dbName, String outsideDBPath) {
        internalPath = context.getDatabasePath(dbName).getAbsolutePath();
        File logFile = new File(internalPath);
        File parentFile = logFile.getParentFile();

        // Makes any missing folders so the helper can create the database file there.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        internalHelper = new DownloadOpenHelper<Long>(internalPath, GameItem.class);

    }

    /**
     * Copies the file in 1 KB chunks, replacing the destination's contents, and returns false only
     * when opening, reading or writing throws.
     */
    private boolean copyData(String outsideDBPath, String internalDBPath) {
        FileOutputStream fos = null;
        FileInputStream ins = null;
        try {
            File externalDB = new File(outsideDBPath);

            // A missing source counts as nothing to copy
            if(!externalDB.exists()){
                return true;
            }

            fos = new FileOutputStream(internalDBPath);
            ins = new FileInputStream(externalDB);
            byte[] buff = new byte[1024];
            int len = 0;
            // read returns -1 at end of file, and only len bytes are written because the last
            // chunk can be short: a 2500-byte file is written as 1024, 1024 and 452.
            while((len = ins.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
        }catch(Throwable e){
            e.printStackTrace();
            return false;
        }finally {
            if(fos != null){
                try {
                    fos.close();
                }catch(Throwable throwable){
                    throwable.printStackTrace();
                }
            }
            if(ins != null){
                try {
                    ins.close();
                }catch(Throwable throwable){
                    throwable.printStackTrace();
                }
            }
        }

        return true;
    }

    @Override
    public void save(GameItem object) {
        if(object != null){
            try {
                Dao<GameItem, Long> resultDao = internalHelper.getDao(GameItem.class);
                // createOrUpdate inserts the item when no row has its id and updates that row
                // otherwise.
                resultDao.createOrUpdate(object);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public void close() {
        try {
            // A failed release is only printed, so callers never see it.
            internalHelper.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void delete(GameItem object) {
        if(object != null){
            try {
                Dao<GameItem, Long> resultDao = internalHelper.getDao(GameItem.class);
                resultDao.delete(object);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void update(GameItem object) {
        if(object != null){
            try {
                Dao<GameItem, Long> resultDao = internalHelper.getDao(GameItem.class);
                // update only changes an existing row with the item's id and adds nothing when
                // there is none.
                resultDao.update(object);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<GameItem> queryAll() {
        List<GameItem> gameItems = null;
        try {
            Dao<GameItem, Long> resultDao = internalHelper.getDao(GameItem.class);
            gameItems = resultDao.queryForAll();
            // Most recently operated items first
            Collections.sort(gameItems, new Comparator<GameItem>() {
                @Override
                public int compare(GameItem lhs, GameItem rhs) {
                    // Explicit comparisons avoid overflow from casting a long difference to int;
                    // with lhs 100 and rhs 200 it returns 1, placing rhs first.
                    return (rhs.getOperateTime() > lhs.getOperateTime()) ? 1 : (rhs.getOperateTime() == lhs.getOperateTime())  ? 0 : -1;
                }
            });

        }catch (Throwable e){
            e.printStackTrace();
            // A failure returns null instead of a partial list, so callers must check for null.
            gameItems = null;
        }

        return gameItems;
    }

    @Override
    public GameItem query(Object uniqueKey) {
        GameItem gameItem = null;
        try {
            Dao<GameItem, Long> resultDao = internalHelper.getDao(GameItem.class);
            // The key is parsed from its string form, so Integer 42 becomes 42L; a null or
            // non-numeric key throws NumberFormatException, which is caught and yields null.
            List<GameItem> itemList = resultDao.queryForEq("appid", Long.valueOf(String.valueOf(uniqueKey)));
            if(itemList != null && itemList.size() != 0){
                // When several rows share the appid, the first one the DAO returns is used.
                gameItem = itemList.get(0);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        return gameItem;
    }


}
