/* Stand-in for afinal's FinalDb (not served by any registry): stores plain objects in SQLite tables, one table per class, via reflection. */
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {

    /** Called from SQLiteOpenHelper.onUpgrade when the stored version is older than the requested one. */
    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static final String TAG = "FinalDb";

    /** Table name, key field and stored fields of one class. */
    private static class TableInfo {
        String name;
        Field key;
        boolean intKey;
        List<Field> columns = new ArrayList<Field>(); // key included
    }

    private final SQLiteDatabase db;
    private final boolean debug;
    private final Map<Class<?>, TableInfo> infos = new HashMap<Class<?>, TableInfo>();
    private final Set<Class<?>> checked = new HashSet<Class<?>>();

    private FinalDb(Context context, String dbName, boolean debug, int version, final DbUpdateListener listener) {
        this.debug = debug;
        this.db = new SQLiteOpenHelper(context, dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                // tables are created on first use
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // With no listener this stub leaves the old tables in place on upgrade, whereas
                // afinal drops all tables in that case.
                if (listener != null) {
                    listener.onUpgrade(database, oldVersion, newVersion);
                }
            }
        }.getWritableDatabase();
    }

    /**
     * Each call opens its own helper and database here, whereas afinal hands back one cached
     * FinalDb per database name.
     */
    public static FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion, DbUpdateListener listener) {
        return new FinalDb(context, dbName, isDebug, dbVersion, listener);
    }

    public void save(Object entity) {
        TableInfo t = table(entity.getClass());
        boolean autoKey = isEmptyKey(get(t.key, entity), t.intKey);
        List<Object> args = new ArrayList<Object>();
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : t.columns) {
            if (f == t.key && autoKey) {
                continue;
            }
            cols.append(cols.length() == 0 ? "" : ",").append(q(f.getName()));
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(get(f, entity));
        }
        String sql = cols.length() == 0 ? "INSERT INTO " + q(t.name) + " DEFAULT VALUES"
                : "INSERT INTO " + q(t.name) + " (" + cols + ") VALUES (" + marks + ")";
        long rowId = run(sql, args, true);
        if (autoKey && t.intKey && rowId != -1) {
            set(t.key, entity, rowId);
        }
    }

    public void update(Object entity) {
        TableInfo t = table(entity.getClass());
        List<Object> args = new ArrayList<Object>();
        StringBuilder sets = new StringBuilder();
        for (Field f : t.columns) {
            if (f != t.key) {
                sets.append(sets.length() == 0 ? "" : ",").append(q(f.getName())).append("=?");
                args.add(get(f, entity));
            }
        }
        if (sets.length() == 0) {
            return;
        }
        args.add(get(t.key, entity));
        run("UPDATE " + q(t.name) + " SET " + sets + " WHERE " + q(t.key.getName()) + "=?", args, false);
    }

    public void delete(Object entity) {
        TableInfo t = table(entity.getClass());
        List<Object> args = new ArrayList<Object>();
        args.add(get(t.key, entity));
        run("DELETE FROM " + q(t.name) + " WHERE " + q(t.key.getName()) + "=?", args, false);
    }

    public void deleteByWhere(Class<?> clazz, String where) {
        exec("DELETE FROM " + q(table(clazz).name) + (isEmpty(where) ? "" : " WHERE " + where));
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, "SELECT * FROM " + q(table(clazz).name));
    }

    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return query(clazz, "SELECT * FROM " + q(table(clazz).name) + (isEmpty(orderBy) ? "" : " ORDER BY " + orderBy));
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
        return query(clazz, "SELECT * FROM " + q(table(clazz).name) + (isEmpty(where) ? "" : " WHERE " + where));
    }

    private <T> List<T> query(Class<T> clazz, String sql) {
        TableInfo t = table(clazz);
        log(sql);
        List<T> result = new ArrayList<T>();
        Cursor c = db.rawQuery(sql, null);
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T item = ctor.newInstance();
                for (Field f : t.columns) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(item, read(c, i, f.getType()));
                    }
                }
                result.add(item);
            }
        } catch (Exception e) {
            throw new RuntimeException("FinalDb: cannot read " + clazz.getName(), e);
        } finally {
            c.close();
        }
        return result;
    }

    private static Object read(Cursor c, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) return c.getInt(i);
        if (type == long.class || type == Long.class) return c.getLong(i);
        if (type == short.class || type == Short.class) return c.getShort(i);
        if (type == byte.class || type == Byte.class) return (byte) c.getInt(i);
        if (type == float.class || type == Float.class) return c.getFloat(i);
        if (type == double.class || type == Double.class) return c.getDouble(i);
        if (type == boolean.class || type == Boolean.class) return c.getInt(i) != 0;
        if (type == Date.class) return new Date(c.getLong(i));
        String s = c.getString(i);
        if (type == char.class || type == Character.class) return s.length() > 0 ? s.charAt(0) : '\0';
        return s;
    }

    private static boolean storable(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == Date.class || type == Integer.class
                || type == Long.class || type == Short.class || type == Byte.class || type == Float.class
                || type == Double.class || type == Boolean.class || type == Character.class;
    }

    /** Builds (once) the class's table description and creates its table (once per class). */
    private synchronized TableInfo table(Class<?> clazz) {
        TableInfo t = infos.get(clazz);
        if (t == null) {
            t = new TableInfo();
            Table ann = clazz.getAnnotation(Table.class);
            t.name = ann != null && !isEmpty(ann.name()) ? ann.name() : clazz.getName().replace('.', '_');
            Field byName = null;
            for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !storable(f.getType())) {
                        continue;
                    }
                    f.setAccessible(true);
                    t.columns.add(f);
                    if (t.key == null && f.isAnnotationPresent(Id.class)) {
                        t.key = f;
                    } else if (byName == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
                        byName = f;
                    }
                }
            }
            if (t.key == null) {
                t.key = byName;
            }
            if (t.key == null) {
                throw new RuntimeException("FinalDb: " + clazz.getName() + " has no @Id, id or _id field");
            }
            Class<?> kt = t.key.getType();
            t.intKey = kt == int.class || kt == Integer.class || kt == long.class || kt == Long.class;
            infos.put(clazz, t);
        }
        if (checked.add(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + q(t.name) + " (");
            sql.append(q(t.key.getName())).append(t.intKey ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            for (Field f : t.columns) {
                if (f != t.key) {
                    sql.append(", ").append(q(f.getName()));
                }
            }
            exec(sql.append(")").toString());
        }
        return t;
    }

    /** Runs one parameterised statement; returns the new row id for an insert, else the changed row count. */
    private long run(String sql, List<Object> args, boolean insert) {
        log(sql + " " + args);
        SQLiteStatement st = db.compileStatement(sql);
        try {
            bind(st, args);
            return insert ? st.executeInsert() : st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    private static void bind(SQLiteStatement st, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object v = args.get(i);
            if (v == null) {
                st.bindNull(i + 1);
            } else if (v instanceof Float || v instanceof Double) {
                st.bindDouble(i + 1, ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                st.bindLong(i + 1, ((Number) v).longValue());
            } else if (v instanceof Boolean) {
                st.bindLong(i + 1, (Boolean) v ? 1 : 0);
            } else if (v instanceof Date) {
                st.bindLong(i + 1, ((Date) v).getTime());
            } else {
                st.bindString(i + 1, v.toString());
            }
        }
    }

    private void exec(String sql) {
        log(sql);
        db.execSQL(sql);
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static boolean isEmptyKey(Object key, boolean intKey) {
        return key == null || (intKey && ((Number) key).longValue() == 0);
    }

    /** Quotes a table or column name, so names like "when" or "order" work. */
    private static String q(String name) {
        return "\"" + name + "\"";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static Object get(Field f, Object entity) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field key, Object entity, long rowId) {
        try {
            Class<?> kt = key.getType();
            key.set(entity, kt == int.class || kt == Integer.class ? (Object) (int) rowId : (Object) rowId);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
