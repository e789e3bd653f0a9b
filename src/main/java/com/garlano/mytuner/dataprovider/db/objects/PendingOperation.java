/*
 * Keeps a queue of pending add and remove operations in the GDAOOperation table, each row holding
 * an operation type, a timestamp and a JSON-serialized map of element data. registerOperation
 * appends one row, getAll drains the table and wraps the rows, and saveAll writes wrapped
 * operations back in a single transaction. getElement and getAction turn a row back into the map
 * and the action text.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.database.sqlite.SQLiteDatabase;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOOperation;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOOperationDao;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PendingOperation {
    private final GDAOOperation mDbOperation;

    private PendingOperation(GDAOOperation dbOperation) {
        mDbOperation = dbOperation;
    }

    // region Getters & Setters

    public HashMap<String, Object> getElement() {
        // The TypeToken keeps the generic map type that erasure would drop; with Object values
        // Gson parses numbers as Double, so a stored 5 comes back as 5.0.
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
        return gson.fromJson(mDbOperation.getObject_id(), type);
    }

    public String getAction() {
        // Null for any type other than the two defined constants.
        return translateTypeToString(mDbOperation.getOperation_type());
    }
    //endregion

    //region Static
    private static List<PendingOperation> convertList(List<GDAOOperation> source) {
        List<PendingOperation> dest;
        // A null source yields null; null rows inside it are skipped.
        if (source == null) {
            dest = null;
        } else {
            dest = new ArrayList<>();

            for (GDAOOperation cur : source)
                if (cur != null)
                    dest.add(new PendingOperation(cur));
        }

        return dest;
    }

    public static void registerOperation(DaoSession dao_session, int operation_type, HashMap<String, Object> element) {
        Gson gson = new Gson();

        GDAOOperation operation = new GDAOOperation();
        // The element map is stored as JSON through the object_id field; getElement parses it
        // back.
        operation.setObject_id(gson.toJson(element));
        operation.setOperation_type(operation_type);
        operation.setTimestamp(System.currentTimeMillis());

        dao_session.getGDAOOperationDao().insertOrReplace(operation);
    }


    // Returns all pending operations and clears them from the database
    public static List<PendingOperation> getAll(DaoSession dao_session) {
        GDAOOperationDao dbDao = dao_session.getGDAOOperationDao();

        // Rows are read into memory before deleteAll, so they are still returned after the table
        // is emptied; swapping these two calls would return an empty list.
        List<GDAOOperation> ops = dbDao.loadAll();
        dbDao.deleteAll();

        return convertList(ops);
    }

    public static void saveAll(DaoSession dao_session, Collection<PendingOperation> operations) {
        SQLiteDatabase db = dao_session.getDatabase();

        // setTransactionSuccessful must come before endTransaction or every insert is rolled back;
        // the writes commit together or not at all.
        db.beginTransaction();

        for (PendingOperation op : operations) {
            dao_session.getGDAOOperationDao().insertOrReplace(op.mDbOperation);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    //endregion

    // region PendingOperations Operations Types
    public static final int OPERATION_FAVS_REMOVE = 1;
    public static final String OPERATION_FAVS_REMOVE_STRING = "remove";
    public static final int OPERATION_FAVS_ADD = 2;
    public static final String OPERATION_FAVS_ADD_STRING = "add";

    /**
     * Example: OPERATION_FAVS_ADD (2) maps to "add", OPERATION_FAVS_REMOVE (1) to "remove", and
     * any other value, such as 0, to null.
     */
    public static String translateTypeToString(int type) {
        String ret;
        switch (type) {
            case PendingOperation.OPERATION_FAVS_ADD:
                ret = OPERATION_FAVS_ADD_STRING;
                break;
            case PendingOperation.OPERATION_FAVS_REMOVE:
                ret = OPERATION_FAVS_REMOVE_STRING;
                break;
            default:
                ret = null;
                break;
        }

        return ret;
    }
    //endregion
}
