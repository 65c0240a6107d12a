/*
 * Stand-in: a small working replacement of the maker's multi-tenant infrastructure library
 * (com.jalrenor.commons.multitenantinfra), written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.ClientBuilder;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.options.GetOption;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;
import io.etcd.jetcd.watch.WatchResponse;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tenants of a cell, kept in etcd as {@code cells.<cell>.tenants.<tenant>.system.<key>}. A tenant exists while
 * its {@code shared.jfrogUrl} key exists and it has the mandatory keys. Tenants are read from etcd when asked for,
 * and an etcd watch tells the registered listeners of tenants added, changed and deleted. With multi-tenancy
 * disabled the registry has no tenants and sends no events.
 */
public class TenantRegistryService {

    private static final Logger log = LoggerFactory.getLogger(TenantRegistryService.class);
    private static final String TENANT_EXISTS_KEY = "shared.jfrogUrl";
    private static final String SYSTEM = ".system.";

    private enum EventType { ADDED, CHANGED, DELETED }

    private record Listener(String name, EventType type, Consumer<String> consumer, Set<String> keys, int priority) {
    }

    private final Set<String> mandatoryKeys;
    private final String tenantsPrefix;
    private final Client client;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Listeners run here, off the etcd client's event loop, since they may read the registry themselves.
     */
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tenant-registry-events");
        thread.setDaemon(true);
        return thread;
    });

    public TenantRegistryService(MultiTenantConfiguration configuration, String service, Set<String> mandatoryKeys) {
        this.mandatoryKeys = mandatoryKeys;
        this.tenantsPrefix = "cells." + configuration.getCell() + ".tenants.";
        if (!configuration.getEnabled()) {
            this.client = null;
            return;
        }
        ClientBuilder builder = Client.builder().endpoints(configuration.getEtcdEndpoints().toArray(new String[0]));
        if (configuration.getEtcdUsername() != null) {
            builder.user(bytes(configuration.getEtcdUsername())).password(bytes(configuration.getEtcdPassword()));
        }
        this.client = builder.build();
        client.getWatchClient().watch(bytes(tenantsPrefix),
                WatchOption.builder().isPrefix(true).withPrevKV(true).build(),
                response -> notifier.execute(() -> onEvents(response)));
    }

    /**
     * @throws TenantRegistryException when there is no such tenant
     */
    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        TenantContext tenant = readTenants(tenantsPrefix + tenantId + ".").get(tenantId);
        if (tenant == null) {
            throw new TenantRegistryException("Tenant not found: " + tenantId);
        }
        return tenant;
    }

    public Map<String, TenantContext> getAllTenantContexts() throws TenantRegistryException {
        return client == null ? Map.of() : readTenants(tenantsPrefix);
    }

    /**
     * The consumer gets the tenant id when a tenant key that starts with one of the prefixes is set or removed.
     */
    public void registerForTenantChanged(String name, Consumer<String> consumer, Set<String> keyPrefixes, int priority) {
        register(new Listener(name, EventType.CHANGED, consumer, keyPrefixes, priority));
    }

    public void registerForTenantDeleted(String name, Consumer<String> consumer, int priority) {
        register(new Listener(name, EventType.DELETED, consumer, Set.of(), priority));
    }

    /**
     * The consumer gets the id of a new tenant that has the required keys.
     */
    public void registerForTenantAdded(String name, Consumer<String> consumer, Set<String> requiredKeys, int priority) {
        register(new Listener(name, EventType.ADDED, consumer, requiredKeys, priority));
    }

    private void register(Listener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparingInt(Listener::priority));
    }

    private Map<String, TenantContext> readTenants(String prefix) throws TenantRegistryException {
        if (client == null) {
            throw new TenantRegistryException("Multi-tenancy is disabled");
        }
        List<KeyValue> keyValues;
        try {
            keyValues = client.getKVClient().get(bytes(prefix), GetOption.builder().isPrefix(true).build())
                    .get(30, TimeUnit.SECONDS).getKvs();
        } catch (ExecutionException | TimeoutException e) {
            throw new TenantRegistryException("Failed to read tenants from etcd", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TenantRegistryException("Interrupted while reading tenants from etcd", e);
        }
        Map<String, Map<String, String>> configs = new HashMap<>();
        for (KeyValue keyValue : keyValues) {
            String[] tenantAndKey = tenantAndKey(keyValue.getKey());
            if (tenantAndKey != null) {
                configs.computeIfAbsent(tenantAndKey[0], id -> new HashMap<>())
                        .put(tenantAndKey[1], keyValue.getValue().toString(StandardCharsets.UTF_8));
            }
        }
        Map<String, TenantContext> tenants = new HashMap<>();
        configs.forEach((id, config) -> {
            if (config.containsKey(TENANT_EXISTS_KEY) && config.keySet().containsAll(mandatoryKeys)) {
                tenants.put(id, new TenantContext(id, config));
            }
        });
        return tenants;
    }

    private void onEvents(WatchResponse response) {
        for (WatchEvent event : response.getEvents()) {
            String[] tenantAndKey = tenantAndKey(event.getKeyValue().getKey());
            if (tenantAndKey == null) {
                continue;
            }
            boolean put = event.getEventType() == WatchEvent.EventType.PUT;
            if (!TENANT_EXISTS_KEY.equals(tenantAndKey[1])) {
                notifyListeners(EventType.CHANGED, tenantAndKey[0], tenantAndKey[1]);
            } else if (!put) {
                notifyListeners(EventType.DELETED, tenantAndKey[0], tenantAndKey[1]);
            } else if (event.getPrevKV() == null || event.getPrevKV().getKey().isEmpty()) {
                notifyListeners(EventType.ADDED, tenantAndKey[0], tenantAndKey[1]);
            }
        }
    }

    private void notifyListeners(EventType type, String tenantId, String key) {
        for (Listener listener : listeners) {
            try {
                if (listener.type() == type && applies(listener, tenantId, key)) {
                    log.debug("Tenant {} {}: notifying {}", tenantId, type, listener.name());
                    listener.consumer().accept(tenantId);
                }
            } catch (Exception e) {
                log.error("Tenant listener {} failed for tenant {}", listener.name(), tenantId, e);
            }
        }
    }

    private boolean applies(Listener listener, String tenantId, String key) throws TenantRegistryException {
        switch (listener.type()) {
            case CHANGED:
                return listener.keys().stream().anyMatch(key::startsWith);
            case ADDED:
                return getTenantContext(tenantId).getConfig().keySet().containsAll(listener.keys());
            default:
                return true;
        }
    }

    /**
     * @return the tenant id and the tenant's key, or null for a key outside the tenants' system configuration
     */
    private String[] tenantAndKey(ByteSequence fullKey) {
        String key = fullKey.toString(StandardCharsets.UTF_8);
        int system = key.indexOf(SYSTEM, tenantsPrefix.length());
        if (!key.startsWith(tenantsPrefix) || system < 0) {
            return null;
        }
        return new String[]{key.substring(tenantsPrefix.length(), system), key.substring(system + SYSTEM.length())};
    }

    private static ByteSequence bytes(String value) {
        return ByteSequence.from(value, StandardCharsets.UTF_8);
    }
}
