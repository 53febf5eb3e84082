/*
 * Each newLogic call returns a new KiiCloudUploaderLogic, so no two upload runs share one.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Factory class to provide KiiCloudUploaderLogic.
 * 
 */
public class KiiCloudUploaderLogicFactory implements UploaderLogicFactory<KiiCloudUploaderLogic> {

    public KiiCloudUploaderLogic newLogic() {
        return new KiiCloudUploaderLogic();
    }
}
