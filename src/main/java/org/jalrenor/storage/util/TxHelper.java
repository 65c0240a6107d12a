package org.jalrenor.storage.util;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Helper class for better transactional code
 */
public class TxHelper {

    /**
     * Test for active transactions
     *
     * @return true IFF current thread has active transaction synchronization
     */
    public static boolean isInTransaction() {
        // This tests whether transaction synchronization is active on the current thread. It is
        // not the same check as isActualTransactionActive.
        return TransactionSynchronizationManager.isSynchronizationActive();
    }

}
