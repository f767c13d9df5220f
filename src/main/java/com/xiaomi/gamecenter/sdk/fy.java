package com.xiaomi.gamecenter.sdk;

import java.util.UUID;

/**
 * This install's uuid: made on the first call and kept in gf, so it stays the same across runs.
 */
public class fy {
    public static String c() {
        if (!gf.a("sp_uuid")) {
            gf.f("sp_uuid", UUID.randomUUID().toString());
        }
        return (String) gf.g("sp_uuid", "");
    }
}
