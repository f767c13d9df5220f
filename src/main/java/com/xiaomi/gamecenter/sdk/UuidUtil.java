/*
 * Returns a random UUID made once and stored under sp_uuid, so every later call, even after a
 * restart, reads the same value.
 */
package com.xiaomi.gamecenter.sdk;

import java.util.UUID;

/**
 * This install's uuid: made on the first call and kept in SpUtil, so it stays the same across runs.
 */
public class UuidUtil {
    public static String getUuid() {
        if (!SpUtil.contains("sp_uuid")) {
            SpUtil.put("sp_uuid", UUID.randomUUID().toString());
        }
        return (String) SpUtil.get("sp_uuid", "");
    }
}
