/*
 * Package-private string constants: the default base URL and SDK version that KiiClient uses, plus
 * a URI prefix, the cursor and next keys, and a build number.
 */
package com.brivelor.cloud.storage;

class ConstantValues {

    static final String DEFAULT_BASE_URL = "https://api.brivelor.com/app/api";
    static final String SDK_VERSION = "1.0";

    static final String URI_HEADER = "kiicloud://";

    static final String CURSOR = "cursor";
    static final String NEXT = "next";
    static final String BUILDNUMER = "22073";
}
