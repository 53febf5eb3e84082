package com.brivelor.cloud.storage;

/**
 * {@link KiiSubject} for any authenticated user.
 */
public final class KiiAnyAuthenticatedUser implements KiiSubject {

}
