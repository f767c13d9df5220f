package com.ss.android.socialbase.downloader.impls;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.utils.DownloadUtils;
import com.xiaomi.gamecenter.sdk.DownloadIdGenerator;

public class TaskKeyHasher implements DownloadIdGenerator {
    @Override
    public int generate(String first, String second) {
        String hashed;
        // Returns 0 when either part is empty or the digest is null. Callers treat id 0 as no
        // task.
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second) || (hashed = DownloadUtils.digest(String.format("%s_%s", first, second))) == null) {
            return 0;
        }
        // Pairs joined into the same "first_second" string get the same id. For example, ("a_b",
        // "c") and ("a", "b_c") both become "a_b_c".
        return hashed.hashCode();
    }
}
