/*
 * Storage contract of the device's account list, keyed by uid. The type filters take any number of
 * types, and AccountEntityDaoImpl treats none as all rows.
 */
package com.dalvivex.sdk.platform.common.db.dao;

import com.dalvivex.sdk.platform.entity.AccountEntity;

import java.util.List;

/** The accounts logged in on this device, most recent first. */
public interface AccountEntityDao {
    AccountEntity getFirstAccountEntity();

    AccountEntity getFirstAccountEntityByUid(String uid);

    List<AccountEntity> getAccountEntitiesByTypes(int... types);

    int countByTypes(int... types);

    void deleteByUid(String uid);

    void saveOrUpdate(AccountEntity accountEntity);
}
