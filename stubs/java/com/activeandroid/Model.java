// Stand-in for ActiveAndroid (a small ORM on Android's SQLite): the library is not served by any registry here, so a small working one takes its place.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A row of its class's table. save() inserts while the model has no id and updates its row after.
 * A field holding another model is stored as that model's id and read back as the loaded row.
 */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.getFields()) {
                String column = TableInfo.getColumnName(field);
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Model) {
                    values.put(column, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    // Other values are stored as their toString() text with no serializer applied,
                    // unlike ActiveAndroid, which first converts types such as Date through its
                    // registered TypeSerializer classes.
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (mId == null) {
            mId = db.insert(info.getTableName(), null, values);
        } else {
            db.update(info.getTableName(), values, TableInfo.ID + " = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    @SuppressWarnings("unchecked")
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(TableInfo.ID));
        try {
            for (Field field : TableInfo.of(getClass()).getFields()) {
                int index = cursor.getColumnIndex(TableInfo.getColumnName(field));
                Class<?> type = field.getType();
                if (index < 0 || (cursor.isNull(index) && !type.isPrimitive())) {
                    continue;
                }
                Object value;
                if (Model.class.isAssignableFrom(type)) {
                    List<Model> rows = new Select().from((Class<? extends Model>) type)
                            .where(TableInfo.ID + " = ?", cursor.getLong(index)).limit(1).execute();
                    value = rows.isEmpty() ? null : rows.get(0);
                } else if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(index);
                } else if (type == long.class || type == Long.class) {
                    value = cursor.getLong(index);
                } else if (type == short.class || type == Short.class) {
                    value = cursor.getShort(index);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(index);
                } else if (type == float.class || type == Float.class) {
                    value = cursor.getFloat(index);
                } else {
                    value = cursor.getString(index);
                }
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
