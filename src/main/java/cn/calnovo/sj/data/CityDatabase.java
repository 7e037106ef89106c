/*
 * Copies a bundled SQLite file of provinces, cities and areas from the app's assets into local
 * storage, and answers read-only lookups against that copy. initializeDatabase compares the app
 * version saved in preferences with the current version name, and copies the file again when they
 * differ. Every query method builds the same local path, opens the file read-only, runs one query
 * on one table, and closes the cursor and database in finally. Queries should run after
 * initializeDatabase has placed the file; if it is missing or unreadable, the SQLiteException is
 * logged and the caller gets an empty list or "".
 */
package cn.calnovo.sj.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cn.calnovo.sj.bean.ProvinceBean;
import cn.calnovo.sj.util.AppUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;
import cn.calnovo.sj.util.Utils;
import cn.calnovo.sj.util.XLog;

import java.io.File;
import java.util.ArrayList;

public class CityDatabase {
    /**
     * Used both as the asset name and as the local file name, so the copy keeps the asset's name.
     */
    private static final String DBNAME = "fdlm.db";

    /**
     * 初始化城市数据库
     */
    public static void initializeDatabase(Context ctx) {
        // Version name of the app that last copied the database successfully.
        String szDBVerison =  SharedPreferencesUtil.getString(ctx,"dbversion");

        // Only an exact match skips the copy, so any version change, upgrade or downgrade,
        // replaces the local file.
        if (szDBVerison.equals(AppUtil.getVersionName(ctx))) {
            return;
        }

        String szLoalDatabasePathName = Utils.getBasePath(ctx);
        // Avoids a doubled separator: a base "/x/" gives "/x/fdlm.db", and a base "/x" gets
        // File.separator inserted to give the same result.
        if (szLoalDatabasePathName.endsWith("/"))
            szLoalDatabasePathName += DBNAME;
        else
            szLoalDatabasePathName += File.separator + DBNAME;

        File fDBFile = new File(szLoalDatabasePathName);

        // The previous copy is deleted first, so an older app version's file is never kept.
        if (fDBFile.exists()) {
            fDBFile.delete();
        }

        // The version is saved only when the copy succeeds, so a failed copy is tried again on the
        // next call.
        if (Utils.copyAsetsToLocal(ctx,DBNAME,DBNAME)) {
            SharedPreferencesUtil.setString(ctx,"dbversion",AppUtil.getVersionName(ctx));
        }
    }

    /**
     * 查询省份列表
     */
    public static ArrayList<ProvinceBean> queryProv(Context ctx) {
        // Declared outside try so finally can close whatever was opened before an exception.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String szLocalDatabasePathName = Utils.getBasePath(ctx);

        if (szLocalDatabasePathName.endsWith("/"))
            szLocalDatabasePathName += DBNAME;
        else
            szLocalDatabasePathName += File.separator + DBNAME;

        ArrayList<ProvinceBean> list = new ArrayList<ProvinceBean>();
        try {
            String[] szColumns;
            // Column order fixes the indices read below: 0 is the id and 1 is the name.
            szColumns = new String[]{"provinceid", "province"};

            // NO_LOCALIZED_COLLATORS skips setting up the locale collator, which a read-only open
            // has no need for.
            db = SQLiteDatabase.openDatabase(szLocalDatabasePathName, null, SQLiteDatabase.OPEN_READONLY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // No selection or ordering, so every province row comes back in the order SQLite
            // returns them.
            cursor = db.query("t_provinces", szColumns, null, null, null, null,
                    null);
            // moveToFirst is false on an empty result, which leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // In a do-while, continue jumps to the moveToNext test, so a row with a null
                    // id or name is skipped and the loop still advances.
                    if (cursor.isNull(0) || cursor.isNull(1))
                       continue;

                    // ProvinceBean holds a trimmed id and name pair, and the city and area queries
                    // reuse it.
                    ProvinceBean item = new ProvinceBean(
                            cursor.getString(0).trim(),
                            cursor.getString(1).trim()
                            );
                    list.add(item);

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            // Errors are logged, not thrown; the caller gets the rows collected before the
            // failure, possibly none.
            XLog.d("queryProv :" + ex.getMessage());
        } finally {
            // Runs on both success and failure, so no handle stays open.
            if (db != null)
                db.close();
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * 查询城市列表
     */
    public static ArrayList<ProvinceBean> queryCity(Context ctx, String provinceid) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String szLocalDatabasePathName = Utils.getBasePath(ctx);

        if (szLocalDatabasePathName.endsWith("/"))
            szLocalDatabasePathName += DBNAME;
        else
            szLocalDatabasePathName += File.separator + DBNAME;

        ArrayList<ProvinceBean> list = new ArrayList<ProvinceBean>();
        try {
            String[] szColumns;
            szColumns = new String[]{"cityid", "city"};

            db = SQLiteDatabase.openDatabase(szLocalDatabasePathName, null, SQLiteDatabase.OPEN_READONLY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // A null or empty provinceid drops the filter, returning cities of all provinces.
            if (provinceid != null && !"".equals(provinceid))
                cursor = db.query("t_cities", szColumns, "provinceid=?", new String[]{provinceid}, null, null, null);
            else
                cursor = db.query("t_cities", szColumns, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.isNull(0) || cursor.isNull(1))
                        continue;

                    ProvinceBean item = new ProvinceBean(
                            cursor.getString(0).trim(),
                            cursor.getString(1).trim()
                    );
                    list.add(item);

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            XLog.d("queryCity :" + ex.getMessage());
        } finally {
            if (db != null)
                db.close();
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * 查询地区列表
     */
    public static ArrayList<ProvinceBean> queryAreas(Context ctx, String cityid) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String szLocalDatabasePathName = Utils.getBasePath(ctx);

        if (szLocalDatabasePathName.endsWith("/"))
            szLocalDatabasePathName += DBNAME;
        else
            szLocalDatabasePathName += File.separator + DBNAME;

        ArrayList<ProvinceBean> list = new ArrayList<ProvinceBean>();
        try {
            String[] szColumns;
            szColumns = new String[]{"areaid", "area"};

            db = SQLiteDatabase.openDatabase(szLocalDatabasePathName, null, SQLiteDatabase.OPEN_READONLY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // A null or empty cityid drops the filter, returning areas of all cities.
            if (cityid != null && !"".equals(cityid))
                cursor = db.query("t_areas", szColumns, "cityid=?", new String[]{cityid}, null, null, null);
            else
                cursor = db.query("t_areas", szColumns, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.isNull(0) || cursor.isNull(1))
                        continue;

                    ProvinceBean item = new ProvinceBean(
                            cursor.getString(0).trim(),
                            cursor.getString(1).trim()
                    );
                    list.add(item);

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            XLog.d("queryAreas :" + ex.getMessage());
        } finally {
            if (db != null)
                db.close();
            if (cursor != null)
                cursor.close();
        }
        return list;
    }


    /**
     * Returns the province name for one id, or "" when no row matches, the matching row has a null
     * column, or SQLite fails.
     */
    public static String queryProvById(Context ctx, String provinceid) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String szLocalDatabasePathName = Utils.getBasePath(ctx);

        if (szLocalDatabasePathName.endsWith("/"))
            szLocalDatabasePathName += DBNAME;
        else
            szLocalDatabasePathName += File.separator + DBNAME;

        String prov = "";
        try {
            String[] szColumns;
            szColumns = new String[]{"provinceid", "province"};

            db = SQLiteDatabase.openDatabase(szLocalDatabasePathName, null, SQLiteDatabase.OPEN_READONLY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            cursor = db.query("t_provinces", szColumns, "provinceid=?", new String[]{provinceid}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // If several rows share the id, each overwrites prov, so the last non-null row
                    // wins.
                    if (cursor.isNull(0) || cursor.isNull(1))
                        continue;

                    prov = cursor.getString(1).trim();

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            XLog.d("queryProvById :" + ex.getMessage());
        } finally {
            if (db != null)
                db.close();
            if (cursor != null)
                cursor.close();
        }
        return prov;
    }

    /**
     * Works like queryProvById against t_cities: returns the trimmed city name or "".
     */
    public static String queryCityById(Context ctx, String cityid) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String szLocalDatabasePathName = Utils.getBasePath(ctx);

        if (szLocalDatabasePathName.endsWith("/"))
            szLocalDatabasePathName += DBNAME;
        else
            szLocalDatabasePathName += File.separator + DBNAME;

        String city = "";
        try {
            String[] szColumns;
            szColumns = new String[]{"cityid", "city"};

            db = SQLiteDatabase.openDatabase(szLocalDatabasePathName, null, SQLiteDatabase.OPEN_READONLY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            cursor = db.query("t_cities", szColumns, "cityid=?", new String[]{cityid}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {

                    if (cursor.isNull(0) || cursor.isNull(1))
                        continue;

                    city = cursor.getString(1).trim();

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            XLog.d("queryCityById :" + ex.getMessage());
        } finally {
            if (db != null)
                db.close();
            if (cursor != null)
                cursor.close();
        }
        return city;
    }

    /**
     * Works like queryProvById against t_areas: returns the trimmed area name or "".
     */
    public static String queryAreaById(Context ctx, String areaid) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String szLocalDatabasePathName = Utils.getBasePath(ctx);

        if (szLocalDatabasePathName.endsWith("/"))
            szLocalDatabasePathName += DBNAME;
        else
            szLocalDatabasePathName += File.separator + DBNAME;

        String area = "";
        try {
            String[] szColumns;
            szColumns = new String[]{"areaid", "area"};

            db = SQLiteDatabase.openDatabase(szLocalDatabasePathName, null, SQLiteDatabase.OPEN_READONLY
                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            cursor = db.query("t_areas", szColumns, "areaid=?", new String[]{areaid}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.isNull(0) || cursor.isNull(1))
                    continue;

                    area = cursor.getString(1).trim();

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException ex) {
            XLog.d("queryAreaById :" + ex.getMessage());
        } finally {
            if (db != null)
                db.close();
            if (cursor != null)
                cursor.close();
        }
        return area;
    }
}
