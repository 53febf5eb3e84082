package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;

public class RTransferCommonLogic {

	// Initiator URI used when no user is logged in.
    static final String ANONYMOUS_USER_URI = "kiicloud://users/__anonymous__";
    
    static Uri getUserUri(KiiUser user) {
        if (user == null) {
            return Uri.parse(ANONYMOUS_USER_URI);
        }
        return user.toUri();
    }
    
}
