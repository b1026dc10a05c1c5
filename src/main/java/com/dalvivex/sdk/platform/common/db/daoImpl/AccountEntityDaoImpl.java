/*
 * Keeps the device's account list in one SQLite table. Every read funnels into query, which
 * returns rows in ORDER, so the first row is the latest login. saveOrUpdate stamps last_login with
 * the current time, so the saved account moves to the front. The database helper is static, shared
 * by all instances, and rebuilt when the application context changes. Type filters become IN lists
 * with bound arguments.
 */
package com.dalvivex.sdk.platform.common.db.daoImpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivex.sdk.platform.common.db.dao.AccountEntityDao;
import com.dalvivex.sdk.platform.entity.AccountEntity;
import com.torvinor.openapi.ComboApplication;

import java.util.ArrayList;
import java.util.List;

/** The local account list in SQLite; the most recently saved account comes first. */
public class AccountEntityDaoImpl implements AccountEntityDao {
    private static final String TABLE = "account";
    /**
     * Ties within the same millisecond fall back to the higher id, which is the later insert.
     */
    private static final String ORDER = "last_login DESC, id DESC";

    private static DbHelper helper;
    private static Context helperContext;

    private static synchronized SQLiteDatabase db() {
        Context context = ComboApplication.getContext();
        // The first call, or a different context, builds a new helper; the lock keeps two threads
        // from building two.
        if (helper == null || helperContext != context) {
            helper = new DbHelper(context);
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    @Override
    public AccountEntity getFirstAccountEntity() {
        // Limit 1 with ORDER gives the latest login; an empty table gives null.
        List<AccountEntity> list = query(null, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public AccountEntity getFirstAccountEntityByUid(String uid) {
        if (uid == null) return null;
        List<AccountEntity> list = query("uid = ?", new String[]{uid}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<AccountEntity> getAccountEntitiesByTypes(int... types) {
        // No types gives a null selection, which returns every account.
        return query(typeSelection(types), typeArgs(types), null);
    }

    @Override
    public int countByTypes(int... types) {
        // Counts by loading all matching rows, so it costs a full read of them.
        return getAccountEntitiesByTypes(types).size();
    }

    @Override
    public void deleteByUid(String uid) {
        if (uid == null) return;
        db().delete(TABLE, "uid = ?", new String[]{uid});
    }

    @Override
    public void saveOrUpdate(AccountEntity entity) {
        // Rows are keyed by uid, so an entity without one is ignored.
        if (entity == null || entity.getUid() == null) return;
        ContentValues values = new ContentValues();
        values.put("uid", entity.getUid());
        values.put("name", entity.getName());
        values.put("token", entity.getToken());
        values.put("type", entity.getType());
        values.put("country", entity.getCountry());
        values.put("email", entity.getEmail());
        values.put("mobile", entity.getMobile());
        values.put("identity_card", entity.getIdentityCard());
        values.put("email_verify", entity.getEmailVerify());
        values.put("login_account", entity.getLoginAccount());
        values.put("third_party_token", entity.getThirdPartyToken());
        // Stamped on every save, which is what moves this account to the front of ORDER.
        values.put("last_login", System.currentTimeMillis());
        SQLiteDatabase db = db();
        // uid is UNIQUE in the table, so at most one stored row matches. It is updated in place,
        // and its id is copied back to the entity.
        AccountEntity stored = getFirstAccountEntityByUid(entity.getUid());
        if (stored != null) {
            db.update(TABLE, values, "id = ?", new String[]{String.valueOf(stored.getId())});
            entity.setId(stored.getId());
        } else {
            // insert returns the new row id, or -1 when the insert fails.
            entity.setId(db.insert(TABLE, null, values));
        }
    }

    private List<AccountEntity> query(String selection, String[] args, String limit) {
        List<AccountEntity> list = new ArrayList<>();
        // Columns are read by name below, so the table's column order doesn't matter.
        Cursor c = db().query(TABLE, null, selection, args, null, null, ORDER, limit);
        try {
            while (c.moveToNext()) {
                AccountEntity e = new AccountEntity();
                e.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                e.setUid(c.getString(c.getColumnIndexOrThrow("uid")));
                e.setName(c.getString(c.getColumnIndexOrThrow("name")));
                e.setToken(c.getString(c.getColumnIndexOrThrow("token")));
                e.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                e.setCountry(c.getString(c.getColumnIndexOrThrow("country")));
                e.setEmail(c.getString(c.getColumnIndexOrThrow("email")));
                e.setMobile(c.getString(c.getColumnIndexOrThrow("mobile")));
                e.setIdentityCard(c.getString(c.getColumnIndexOrThrow("identity_card")));
                e.setEmailVerify(c.getString(c.getColumnIndexOrThrow("email_verify")));
                e.setLoginAccount(c.getString(c.getColumnIndexOrThrow("login_account")));
                e.setThirdPartyToken(c.getString(c.getColumnIndexOrThrow("third_party_token")));
                list.add(e);
            }
        } finally {
            // Closed even when getColumnIndexOrThrow throws for a missing column.
            c.close();
        }
        return list;
    }

    /**
     * For types {1, 3} this gives "type IN (?,?)", and typeArgs gives ["1", "3"].
     */
    private static String typeSelection(int[] types) {
        if (types == null || types.length == 0) return null;
        StringBuilder sb = new StringBuilder("type IN (");
        for (int i = 0; i < types.length; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    private static String[] typeArgs(int[] types) {
        if (types == null || types.length == 0) return null;
        String[] args = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = String.valueOf(types[i]);
        }
        return args;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Version 1; onCreate builds the table on the first open of the file.
            super(context, "dx_game_accounts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE, name TEXT,"
                    + " token TEXT, type INTEGER, country TEXT, email TEXT, mobile TEXT, identity_card TEXT,"
                    + " email_verify TEXT, login_account TEXT, third_party_token TEXT, last_login INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
