package com.brivelor.cloud.storage;

/**
 * {@link KiiSubject} for Anonymous user.
 */
public final class KiiAnonymousUser implements KiiSubject {

}
