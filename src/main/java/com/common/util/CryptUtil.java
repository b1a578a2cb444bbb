package com.common.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The store protocol's encoding of request and response content: UTF-8 text as Base64 without
 * line breaks. ifc_decrypt gives "" for null or text that is not Base64.
 */
public class CryptUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String ifc_encrypt(String plain) {
        if (plain == null) {
            return "";
        }
        return Base64.encodeToString(plain.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public String ifc_decrypt(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return "";
        }
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
