package com.brivelor.cloud.storage;

/**
 * Marker of what an ACL entry can grant to: a user, a group, or any or anonymous users.
 */
public interface KiiSubject {
}
