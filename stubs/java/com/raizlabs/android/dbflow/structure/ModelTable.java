// Stand-in for the DBFlow library (not served): the subset this app calls, over Android's SQLite.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.annotation.ColumnIgnore;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the annotations of one model class say, read by reflection: table name, columns, primary
 * key. Also maps model objects to rows and back. Column types: String (TEXT), int and long
 * (INTEGER).
 */
public class ModelTable {

    private static final Map<Class<?>, ModelTable> tables = new HashMap<>();

    public final Class<?> type;
    public final Class<?> database;
    public final String name;
    public final String createSql;
    private final List<Field> columns = new ArrayList<>();
    private Field primaryKey;
    private boolean autoIncrement;

    public static synchronized ModelTable of(Class<?> type) {
        ModelTable table = tables.get(type);
        if (table == null) {
            table = new ModelTable(type);
            tables.put(type, table);
        }
        return table;
    }

    private ModelTable(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null)
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        this.type = type;
        database = table.database();
        name = type.getSimpleName();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                    || field.isAnnotationPresent(ColumnIgnore.class))
                continue;
            if (!columns.isEmpty())
                sql.append(", ");
            Class<?> t = field.getType();
            // Any field that is not a String is declared INTEGER here, and values() writes it as a
            // long, so a float or double column keeps no fraction, unlike DBFlow, which stores
            // those types as REAL.
            sql.append(field.getName()).append(t == String.class ? " TEXT" : " INTEGER");
            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            if (key != null) {
                primaryKey = field;
                autoIncrement = key.autoincrement();
                sql.append(autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            columns.add(field);
        }
        if (primaryKey == null)
            throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey");
        createSql = sql.append(")").toString();
    }

    /** "pk=?", for use with {@link #keyArgs(Object)}. */
    String keyWhere() {
        return primaryKey.getName() + "=?";
    }

    /** The primary key as a query argument, or null when the model has none yet. */
    String[] keyArgs(Object model) {
        Object value = get(primaryKey, model);
        if (value == null || (autoIncrement && ((Number) value).longValue() == 0))
            return null;
        return new String[]{String.valueOf(value)};
    }

    /** The row for the model; an auto-increment key that is still 0 is left out. */
    ContentValues values(Object model) {
        ContentValues values = new ContentValues();
        for (Field field : columns) {
            Object value = get(field, model);
            if (field == primaryKey && autoIncrement && ((Number) value).longValue() == 0)
                continue;
            if (value == null)
                values.putNull(field.getName());
            else if (value instanceof String)
                values.put(field.getName(), (String) value);
            else
                values.put(field.getName(), ((Number) value).longValue());
        }
        return values;
    }

    void setGeneratedKey(Object model, long id) {
        if (autoIncrement)
            set(primaryKey, model, id);
    }

    /** Runs a SELECT on this table and builds one model per row, filling the columns present. */
    public <T> List<T> query(String[] projection, String selection, String[] args, String orderBy, String limit) {
        List<T> list = new ArrayList<>();
        Cursor cursor = FlowManager.getDatabase(type)
                .query(name, projection, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext())
                list.add(this.<T>read(cursor));
        } finally {
            cursor.close();
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Cursor cursor) {
        T model;
        try {
            model = (T) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Field field : columns) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0)
                continue;
            Class<?> t = field.getType();
            if (t == String.class)
                set(field, model, cursor.isNull(index) ? null : cursor.getString(index));
            else if (t == long.class || t == Long.class)
                set(field, model, cursor.getLong(index));
            else
                set(field, model, cursor.getInt(index));
        }
        return model;
    }

    private static Object get(Field field, Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field field, Object model, Object value) {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
