/*
 * Keeps a single shared FinalDb handle on the store.db file and uses it to save and load AppInfo,
 * Category and SysInfo records. init must be called with a Context before any query method,
 * because db stays null until then. Lookups by package or category name build where clauses from
 * escaped input. Several readers prune rows as they read: extra rows for one package, extra
 * SysInfo rows and AppInfo rows with an empty package name are deleted. saveOrUpdateAppInfo uses
 * findAppInfo to choose between insert and update.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.Category;
import com.evrirel.stroe.model.SysInfo;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class AppDatabase {

    private static AppDatabase instance = null;
    private Context context = null;
    private FinalDb db = null;

    /**
     * Handed to FinalDb.create in init. When an existing file is opened at version 3, it adds the
     * lastTime column to appinfo.
     */
    private FinalDb.DbUpdateListener upgradeListener;

    private AppLog logger;

    private AppDatabase() {
        logger = AppLog.getInstance();
        upgradeListener = new FinalDb.DbUpdateListener() {
            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                logger.info("oldVersion=" + oldVersion + ", newVersion=" + newVersion);
                // Only old versions 1 and 2 get the new column; an upgrade from any other version
                // leaves the table as it is.
                if (oldVersion == 1 || oldVersion == 2) {
                    database.execSQL("alter table appinfo add column lastTime");
                }
            }
        };
    }

    /**
     * Creates the single instance on first call; synchronized so that concurrent first callers get
     * the same object. The instance cannot run queries until init has been called.
     */
    public synchronized static AppDatabase getInstance() {

        if (instance == null) {

            instance = new AppDatabase();

        }

        return instance;

    }

    // 转义单引号，防止SQL注入
    private static String escapeSql(String value) {
        // Doubling each single quote keeps the value inside the quoted SQL literal, so O'Brien
        // becomes O''Brien. String.valueOf turns a null argument into the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    public void deleteAppInfo(String pkgname) {

        db.deleteByWhere(AppInfo.class, " pkgname='" + escapeSql(pkgname) + "'");

    }

    public void deleteCategory(String name) {

        db.deleteByWhere(Category.class, " name='" + escapeSql(name) + "'");

    }

    /**
     * Returns the first row matching the package name, or null when there is none. Any further
     * matches are deleted from the table, so at most one row per package survives a lookup. With
     * three matches, the rows at index 1 and 2 are deleted and index 0 is returned.
     */
    public AppInfo findAppInfo(String pkgname) {

        List<AppInfo> list = db.findAllByWhere(AppInfo.class, " pkgname='" + escapeSql(pkgname) + "'");

        if (list != null && list.size() > 0) {

            if (list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    db.delete(list.get(i));
                }
            }

            return list.get(0);
        }

        return null;
    }

    public List<AppInfo> getAllAppInfos() {

        // Rows come back ordered by sequence, highest first.
        List<AppInfo> list = db.findAll(AppInfo.class, "sequence DESC");

        if (list != null && list.size() > 0) {
            // Loops over a copy so that removing from list inside the loop does not throw
            // ConcurrentModificationException. A row with an empty package name is deleted from
            // the table and also dropped from the returned list.
            for (AppInfo appInfo : new ArrayList<AppInfo>(list)) {
                if (TextUtils.isEmpty(appInfo.getPkgname())) {
                    db.delete(appInfo);
                    list.remove(appInfo);
                }
            }
            return list;
        } else {

            // Callers get an empty list instead of null when nothing is stored.
            return new ArrayList<AppInfo>();
        }
    }

    /**
     * Returns a new empty list instead of null when the table is empty. A category with an empty
     * name is deleted from the table while the loop walks the fetched list.
     */
    public List<Category> getAllCategories() {

        List<Category> list = db.findAll(Category.class);

        if (list != null && list.size() > 0) {
            for (Category category : list) {
                if (TextUtils.isEmpty(category.getName())) {
                    db.delete(category);
                }
            }

            return list;
        } else {

            return new ArrayList<Category>();
        }
    }

    public Context getContext() {

        return context;
    }


    public FinalDb getDb() {
        return this.db;
    }

    public String getEmptyString() {
        return "";
    }

    /**
     * Treats SysInfo as a single-row table. It returns the first row, deletes any others, and
     * returns null when the table is empty.
     */
    public SysInfo getSysInfo() {
        List<SysInfo> list = db.findAll(SysInfo.class);

        if (list != null && list.size() > 0) {


            if (list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    db.delete(list.get(i));
                }
            }

            return list.get(0);
        } else {
            return null;
        }
    }

    public void init(Context context) {

        this.context = context;

        // Opens or creates store.db at schema version 3, so upgradeListener runs when an older
        // file is found.
        this.db = FinalDb.create(context, "store.db", false, 3, upgradeListener);

    }

    public void saveOrUpdateAppInfo(AppInfo appInfo) {

        // An appid of zero or less means the record has no known id yet, so it is matched by
        // package name instead.
        if (appInfo.getAppid() <= 0) {

            AppInfo localApp = this.findAppInfo(appInfo.getPkgname());

            // If no stored row exists the record is inserted. Otherwise the stored appid is copied
            // in so that the update below hits the existing row.
            if (localApp == null) {
                db.save(appInfo);
                return;
            } else {
                appInfo.setAppid(localApp.getAppid());
            }

        }

        db.update(appInfo);
    }
}
