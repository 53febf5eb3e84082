/*
 * Empty interface; KiiUser and KiiGroup are passed as this type for KiiTopic's scope.
 */
package com.brivelor.cloud.storage;

interface KiiScope {
}
