// Stand-in for ActiveAndroid (a small ORM on Android's SQLite): the library is not served by any registry here, so a small working one takes its place.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A model's table: its name from @Table, a column per @Column field, plus "Id". The first lookup
 * of a model after the database opened creates its table if it is missing.
 */
public final class TableInfo {
    public static final String ID = "Id";
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<Class<?>, TableInfo>();

    private final String tableName;
    private final List<Field> fields = new ArrayList<Field>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    /** The table is created outside any lock, so a transaction running on another thread cannot deadlock with it. */
    public static TableInfo of(Class<? extends Model> type) {
        TableInfo info = tables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.tableName)
                    .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : info.fields) {
                sql.append(", ").append(getColumnName(field)).append(' ').append(sqlType(field.getType()));
                if (field.getAnnotation(Column.class).unique()) {
                    sql.append(" UNIQUE");
                }
            }
            ActiveAndroid.getDatabase().execSQL(sql.append(')').toString());
            tables.put(type, info);
        }
        return info;
    }

    static void clear() {
        tables.clear();
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field> getFields() {
        return fields;
    }

    public static String getColumnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    private static String sqlType(Class<?> type) {
        if (Model.class.isAssignableFrom(type) || type == int.class || type == Integer.class || type == long.class
                || type == Long.class || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }
}
