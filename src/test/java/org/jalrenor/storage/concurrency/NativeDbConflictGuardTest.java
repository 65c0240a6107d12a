/*
 * Tests that NativeDbConflictGuard passes each of its calls on to a mocked NativeDbLocksProvider.
 * Mocks are opened before each test and closed after it, and a new guard is built every time, so
 * stubs never carry over between tests. The two tryToLock tests show that the guard returns false
 * both when the provider answers false and when the provider throws TimeoutException.
 */
package org.jalrenor.storage.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class NativeDbConflictGuardTest {

    @Mock
    private NativeDbLocksProvider provider;

    private NativeDbConflictGuard guard;
    private AutoCloseable closeable;

    @BeforeEach
    void setUp() {
        closeable = MockitoAnnotations.openMocks(this);
        // The guard is bound to category "category", key "key" and owner 103, but the provider
        // stubs use any-matchers, so these values are not checked.
        guard = new NativeDbConflictGuard(provider, "category", "key", 103L);
    }

    @AfterEach
    void tearDown() throws Exception {
        closeable.close();
    }

    @Test
    void tryToLock() throws TimeoutException {
        when(provider.tryToLock(anyString(), anyString(), anyLong(), anyLong(), any(TimeUnit.class)))
                .thenReturn(false);

        assertFalse(guard.tryToLock(1, TimeUnit.SECONDS));

        verify(provider).tryToLock(anyString(), anyString(), anyLong(), anyLong(), any(TimeUnit.class));
    }

    @Test
    void tryToLockException() throws TimeoutException {
        when(provider.tryToLock(anyString(), anyString(), anyLong(), anyLong(), any(TimeUnit.class)))
                .thenThrow(TimeoutException.class);

        // The provider throws TimeoutException, and the guard still answers false instead of
        // passing the exception on.
        assertFalse(guard.tryToLock(1, TimeUnit.SECONDS));

        verify(provider).tryToLock(anyString(), anyString(), anyLong(), anyLong(), any(TimeUnit.class));
    }

    @Test
    void unlock() {
        when(provider.unlock(anyString(), anyString(), anyLong()))
                .thenReturn(true);

        guard.unlock();

        verify(provider).unlock(anyString(), anyString(), anyLong());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void isLocked(boolean isLocked) {
        when(provider.isLocked(anyString(), anyString(), anyLong()))
                .thenReturn(isLocked);

        // The result is not asserted; both stubbed outcomes only check that the call reaches the
        // provider.
        guard.isLocked();

        verify(provider).isLocked(anyString(), anyString(), anyLong());
    }
}
